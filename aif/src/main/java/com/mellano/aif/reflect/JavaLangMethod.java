package com.mellano.aif.reflect;

import mellano.epi.error.EpiIllegalArgumentException;

import com.mellano.aif.LStr;

import java.lang.reflect.Method;

/**
 * Java reflection helper method.
 */
public class JavaLangMethod implements JavaMethod {
  private ReflectionManager mng = null;

  private Method method;

  private JavaClass[] parameterTypes;

  private final JavaClass type;

  private final JavaClass declaringClass;

  /**
   * Constructor creates a reflective (as of {@link JavaMethod}) representation of Java reflection method <code>method</code>.
   * @param mthd
   * @exception {@link EpiIllegalArgumentException} on null method.
   * 
   */
  public JavaLangMethod(ReflectionManager reflectMgr, Method mthd) {
    // reflectMgr is used at once to resolve types, so it must not be null.
    if (mthd == null) { 
      throw new EpiIllegalArgumentException(LStr.make("expNullArg", "mthd").toString());
    }
    method = mthd;
    mng = reflectMgr;
    Class[] types = method.getParameterTypes();
    parameterTypes = new JavaClass[types.length];
    for (int i = 0; i < types.length; i++) {
      // Parameter, return and declaring types are resolved once here and kept for the life of this
      // wrapper.
      parameterTypes[i] = mng.getNamedClass(types[i].getName());
    }
    type = mng.getNamedClass(method.getReturnType().getName());
    declaringClass = mng.getNamedClass(method.getDeclaringClass().getName());
  }

  /**
   * <p>See {@link JavaMethod#getName()}.
   * 
   */
  public String getName() {
    return method.getName();
  }

  /**
   * <p>See {@link JavaMethod#getReturnType()}.
   * 
   */
  public JavaClass getReturnType() {
    return type;
  }

  /**
   * <p>See {@link JavaMethod#getParameterTypes}.
   * 
   */
  public JavaClass[] getParameterTypes() {
    // Returns the internal array itself, not a copy.
    return parameterTypes;
  }

  /**
   * <p>See {@link JavaMethod#getModifiers()}.
   * 
   */
  public int getModifiers() {
    return method.getModifiers();
  }

  /**
   * <p>See {@link JavaMethod#getDeclaringClass()}.
   * 
   */
  public JavaClass getDeclaringClass() {
    return declaringClass;
  }
  /**
   * <p>See {@link JavaMethod#getSignature()}.
   * 
   */
  public String getSignature(){
      // Not implemented; always returns an empty string.
      return "";
  }
}
