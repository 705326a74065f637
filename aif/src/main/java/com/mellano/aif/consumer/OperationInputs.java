package com.mellano.aif.consumer;

import java.util.Map;

/**
 * This interface needs to be implemented by the AIF consumer to convert
 * between the inputs class and the Map representation to be used by the framework.
 */
public interface OperationInputs
{
    /**
     * Fill this object with inputs from a Map
     *    
     * @param inputs
     */
    public void fromMap(Map inputs);

    /**
     * Return the inputs as a Map
     *     
     * @return the inputs
     */
    public Map toMap();
}
