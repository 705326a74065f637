package com.mellano.aif.consumer;

/**
 * This interface is used for setting objects/properties into results objects,
 * when the specific type is not known
 */
public interface OutputsWrapper
{
    /**
     * Set a property in results object
     * 
     * @param property property name
     * @param value property value
     */
    public void set(String property, Object value);
    
    /**
     * Retrieve a property from results object
     * 
     * @param property name
     * @return property object
     */
    public Object get(String property);
}
