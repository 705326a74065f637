/*
 * Describes a conversion between two class names, with flags parsed from those names and from the
 * expression. setFrom and setTo remove a leading '[' and set the matching array flag, and setExpr
 * sets toIsAbstract when the expression contains the abstractExprCN marker. The resolved JavaClass
 * objects are kept apart from the names and are set on their own.
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.reflect.JavaClass;

/**
 * Describes an automatic conversion from one class to another.
 */
public class AutoConversion
    extends OmdObject
{

  private static final long serialVersionUID = 1L;

  public static final String primitiveCN = "primitive";
  protected static final String abstractExprCN = "%2";
  protected static final char arrayTagCN = '[';

  protected String from = null;
  protected String to = null;
  protected JavaClass fromCls = null;
  protected JavaClass toCls = null;
  protected String expr = null;
  protected boolean fromIsArray = false;
  protected boolean toIsArray = false;
  protected boolean toIsAbstract = false;


  public void setFrom(String clsName)
  {
    // clsName must be non-null and non-empty, because charAt(0) is read first; for example,
    // "[java.lang.String" stores "java.lang.String" with fromIsArray set to true.
    if(clsName.charAt(0) == arrayTagCN)
    {
      clsName = clsName.substring(1);
      fromIsArray = true;
    }
    if(primitiveCN.equals(clsName))
    ;
    from = clsName;
  }
  public String getFrom()
  {
    return from;
  }

  public void setFromCls(JavaClass value)
  {
    fromCls = value;
  }
  public JavaClass getFromCls()
  {
    return fromCls;
  }

  public void setTo(String clsName)
  {
    if(clsName.charAt(0) == arrayTagCN)
    {
      clsName = clsName.substring(1);
      toIsArray = true;
    }
    if(primitiveCN.equals(clsName))
    ;
    to = clsName;
  }
  public String getTo()
  {
    return to;
  }

  public void setToCls(JavaClass value)
  {
    toCls = value;
  }
  public JavaClass getToCls()
  {
    return toCls;
  }

  /**
   * value must not be null. The flag is only ever set to true here, so a later expression without
   * the marker leaves an earlier true in place.
   */
  public void setExpr(String value)
  {
    if(value.indexOf(abstractExprCN) > -1)
      toIsAbstract = true;
    expr = value;
  }
  public String getExpr()
  {
    return expr;
  }

  public boolean getFromIsArray()
  {
    return fromIsArray;
  }

  public boolean getToIsAbstract()
  {
    return toIsAbstract;
  }

  public boolean getToIsArray()
  {
    return toIsArray;
  }
}
