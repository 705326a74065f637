/*
 * Turns one operation Parameter into the values a generation template reads: its name, declared
 * type, whether that type is primitive, the wrapper class name for primitives, accessor names and
 * an optional description. The constructor derives everything except the description, which
 * setDescription fills afterwards.
 */
package com.mellano.aif.tools;

import mellano.core.util.CodeGenUtil;

import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.repository.Util;

/**
 * Class: ParamInfo
 *
 *  A simple container bean for holding information about a single input or output
 *  parameter of an AIF operation, for the use of the parameter class generation tool.
 *
 */
public class ParamInfo
{
  private String   m_strName = "";
  private String   m_strDataType = "";
  private boolean  m_bIsPrimitive;
  /**
   * Stays empty for non-primitive types, and also for a primitive that none of the eight branches
   * below matches.
   */
  private String   m_strWrapperType = "";
  private String   m_strGetterName = "";
  private String   m_strSetterName = "";
  private String   m_strDescription = "";
  private Parameter m_parm;

  /**
   * The Parameter is kept so that getIsRequired reads the current required flag on each call
   * instead of a copy.
   */
  public ParamInfo(Parameter parm)
  {
    m_parm = parm;

    m_strName = parm.getName();
    m_strDataType = parm.getDataType();
    m_bIsPrimitive = CodeGenUtil.isJavaPrimitiveType(m_strDataType);

    if (m_bIsPrimitive){
    if (m_strDataType.equalsIgnoreCase("byte"))
    {
      m_strWrapperType = "Byte";
    }
    else if (m_strDataType.equalsIgnoreCase("short"))
    {
      m_strWrapperType = "Short";
    }
    else if (m_strDataType.equalsIgnoreCase("int"))
    {
      m_strWrapperType = "Integer";
    }
    else if (m_strDataType.equalsIgnoreCase("long"))
    {
      m_strWrapperType = "Long";
    }
    else if (m_strDataType.equalsIgnoreCase("float"))
    {
      m_strWrapperType = "Float";
    }
    else if (m_strDataType.equalsIgnoreCase("double"))
    {
      m_strWrapperType = "Double";
    }
    else if (m_strDataType.equalsIgnoreCase("char"))
    {
      m_strWrapperType = "Character";
    }
    else if (m_strDataType.equalsIgnoreCase("boolean"))
    {
      m_strWrapperType = "Boolean";
    }
  
    }
    // An "is" getter is chosen when the type equals "boolean" ignoring case, which also covers
    // "Boolean", or exactly "java.lang.Boolean". Any other type gets "get", and the setter always
    // uses "set".
    m_strSetterName = "set" + Util.toAccessorName(m_strName);
    if (m_strDataType.equalsIgnoreCase("boolean") || m_strDataType.equals("java.lang.Boolean") )
    {
      m_strGetterName = "is" + Util.toAccessorName(m_strName);
    }
    else
    {
      m_strGetterName = "get" + Util.toAccessorName(m_strName);
    }
  }

  /**
   * Null or all-blank input leaves the description as "", which makes getHasDescr false. Otherwise
   * the trimmed text is kept, so "  Count  " is stored as "Count".
   */
  public void setDescription(String description)
{
  if (description != null && description.trim().length() > 0)
  {
    m_strDescription = description.trim();
  }
}

  // boilerplate getters
  public String getName() { return m_strName; }
  public String getDataType() { return m_strDataType; }
  public Boolean getIsPrimitive() { return m_bIsPrimitive; }
  public String getWrapperType() { return m_strWrapperType; }
  public String getGetterName() { return m_strGetterName; }
  public String getSetterName() { return m_strSetterName; }
  public String getDescription() {return m_strDescription;}
  public Boolean getIsRequired() {return m_parm.isRequired();}
  public Boolean getHasDescr() {return (m_strDescription.length()>0);}
}
