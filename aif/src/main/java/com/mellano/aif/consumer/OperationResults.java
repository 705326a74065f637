package com.mellano.aif.consumer;

import java.util.Map;

/**
 * This interface needs to be implemented by the AIF consumer to convert
 * between the results class and the Map representation to be used by the framework.
 */

public interface OperationResults
{
    /**
     * Fill this object with results from a Map
     *     
     * @param results
     */
    public void fromMap(Map results);

    /**
     * Return the results as a Map
     *     
     * @return the results
     */
    public Map toMap();
}
