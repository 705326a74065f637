package com.mellano.aif.configuration.refresh;

/**
 * A generic facility which is able to create instances of some type
 * of given generic type.
 *  
 * This type may find uses in places such alternative
 * management of resources, or enforcement of 
 * some policy management and so on.
 */
public interface InstanceFactory<T> {
    
    /**
     * Creates an instance of type <code>T</code>.
     */
    T create() throws Exception;
    
};
