package com.mellano.aif.consumer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container annotation for identifying the OperationParamNames for this method and its signature, when the same method is overloaded. 
 */
@Target(value =
{ ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ParameterNames
{
    // Kept at runtime so the names can be read by reflection; it applies to methods only.
    String[] value();
}
