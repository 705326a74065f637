package com.mellano.aif.datamodel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation used to determine if a getter method
 * creates a model variable.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DoNotSave
{
  
}
