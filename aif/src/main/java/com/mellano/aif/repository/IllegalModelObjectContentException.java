package com.mellano.aif.repository;

/**
 * An exception representing that a model object is contrained with illegal
 * contents.
 * 
 */
public class IllegalModelObjectContentException extends RuntimeException
{
    static final long serialVersionUID = 7423448627098588719L;

    /**
     * Unchecked, so builders can throw it without declaring it.
     */
    public IllegalModelObjectContentException(String message)
    {
        super(message);
    }
}
