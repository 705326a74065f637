/*
 * Base for a named attribute paired with an expression text, both kept as null rather than empty.
 */
package com.mellano.aif.datamodel;

/**
 * Base class for the attribute=expression mapping.
 */
public abstract class AttributeExpression extends OmdObject
	{
  private String attrName = null;
  public String getName()
  {
    return attrName;
  }
  public void setName(String name)
  {
    if(name != null && name.length() == 0)
      name = null;
    // The old value has to be passed before the assignment below, so the dirty check compares old
    // against new; for example, setName("") stores null.
    setDirtyIfDiff(attrName, name);
    attrName = name;
  }
  private String expr = null;
  public String getExpr()
  {
    return expr;
  }
  public void setExpr(String expr)
  {
    if(expr != null && expr.length() == 0)
      expr = null;
    setDirtyIfDiff(this.expr, expr);
    this.expr = expr;
  }
}
