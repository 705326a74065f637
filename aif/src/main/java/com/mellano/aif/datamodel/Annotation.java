package com.mellano.aif.datamodel;

import java.io.Serializable;

/**
 * Annotation allows the definition of a Java annotation
 * on different levels and types of an ModelObject, such as ServiceSpec and Operation.
 * There are four levels of Annotation: INSTANCE_LEVEL(applied on
 * all instances), SET_METHOD_LEVEL(applied to the parameters set method),
 * CLASS_LEVEL(applied to constant types) and GET_METHOD_LEVEL.
 */
public class Annotation
		extends ModelObject
		implements Serializable, Cloneable
{
  /**
   * Level numbers start at 1 and LEVELS holds their names in the same order, so CLASS_LEVEL 3 is
   * LEVELS[2].
   */
  static public final int INSTANCE_LEVEL = 1;
  static public final int SET_METHOD_LEVEL = 2;
  static public final int CLASS_LEVEL = 3;
  /*
   * Level for annotations on the bean getter.
   */
  static public final int GET_METHOD_LEVEL = 4;

  private static final long serialVersionUID = 1L;

  /**
   * Annotation.Parameter allows the definition
   * of the parameters of an annotation on different levels and types of an ModelObject
   */
  public static class Parameter
  {
    private String name;
    private String type;
    private String value;

    /**
     * Only the exact short name "String" is widened to "java.lang.String". Any other type,
     * including null, is stored as given.
     */
    public Parameter( String name, String type, String value )
    {
      this.name = name;

      //replace the deprecated short type to a longer one
      if ( type != null && type.equals("String"))
      {
    	  type = "java.lang.String";
      }
      this.type = type;
      this.value = value;
    }


    public String getName()
    {
      return name;
    }

    public String getType()
    {
      return type;
    }

    public void setType( String typ )
    {
    	//replace the deprecated short type to a longer one
    	if (typ != null && typ.equals("String"))
    	{
    		typ = "java.lang.String";
    	}
    	this.type = typ;
    }

    public String getValue()
    {
      return value;
    }

    public void setValue( String val )
    {
      this.value = val;
    }
  }

  public static final String[] LEVELS =
      {
      "INSTANCE_LEVEL",
      "SET_METHOD_LEVEL",
      "CLASS_LEVEL",
      "GET_METHOD_LEVEL"};

  /**
   * Shared zero-length array. Passing it to toArray makes the result typed Annotation[].
   */
  public static final Annotation[] EMPTY_ARRAY = new Annotation[0];

  private String m_Name = "";
  private String m_Value = "";
  /**
   * A new annotation defaults to SET_METHOD_LEVEL.
   */
  private int m_Level = SET_METHOD_LEVEL;
  private String m_DataType = "";
  private String m_Release = "";
  /**
   * Starts empty rather than null.
   */
  private Parameter[] m_Params = new Parameter[ 0 ];

  public Annotation()
  {
  }

  /**
   * Makes a copy of this Annotation.
   */
  public Object clone()
  {
    return super.clone();
  }

  /**
   * @return the argument value that will be assigned to an annotation parameter (attribute) on
   * generation level.
   */
  public String getValue()
  {
    return m_Value;
  }

  /**
   * @param value The argument value that will be assigned to an annotation parameter (attribute) on
   * generation level.
   */
  public void setValue(String value)
  {
    // Null is stored as "", so getValue never returns null.
    if (value == null)
      value = "";
    m_Value = value;
    change();
  }

  /**
   * @return The annotation's parameter (attribute) that will be assigned with argument value on
   * generation level.
   */
  public String getName()
  {
    return m_Name;
  }

  /**
   * @param name The annotation's parameter (attribute) that will be assigned with argument value on
   * generation level.
   */
  public void setName(String name)
  {
    // Null is stored as "", so getName never returns null.
    if (name == null)
      name = "";
    m_Name = name;
    change();
  }

  /**
   * @param level has one of the predefined levels (INSTANCE_LEVEL, SET_METHOD_LEVEL,
   * CLASS_LEVEL, GET_METHOD_LEVEL) that marks on which level (access method or data type)
   * the annotation will be defined on generation level.
   */
  public void setLevel(int level)
  {
    // Any int is accepted; the value is not checked against the four levels.
    m_Level = level;
    change();
  }

  /**
   * @return has one of the predefined levels (INSTANCE_LEVEL, SET_METHOD_LEVEL,
   * CLASS_LEVEL, GET_METHOD_LEVEL) that marks on which level (access method or data type)
   * the annotation will be defined on generation level.
   */
  public int getLevel()
  {
    return m_Level;
  }

  /**
   * @param release sets the Annotation's release The name of the release under which an annotation
   * has been added/modified
   * The name of the release under which an annotation has been added/modified
   * this name will be used to determine the connection between an annotation (or attribute)
   * that is not valid in the current release due to its deletion in an earlier or later release than
   * the current one.
   */
  public void setRelease( String release )
  {
    m_Release = Str.safe( release );
    change();
  }

  /**
   * @return the Annotation's "release" The name of the release under which an annotation
   * has been added/modified
   * The name of the release under which an annotation has been added/modified
   * this name will be used to determine the connection between an annotation (or attribute)
   * that is not valid in the current release due to its deletion in an earlier or later release than
   * the current one.
   */
  public String getRelease()
  {
    return m_Release;
  }

  public String _getDataType()
  {
    return m_DataType;
  }

  /**
   * Unlike the other setters, this does not call change() and stores null as given.
   */
  public void _setDataType( String dt )
  {
    m_DataType = dt;
  }


  /**
   * @return the list of Parameters (attributes) defined inside this Annotation object.
   * every Parameter contains a name, type and value which defining this annotation argument value
   */
   public Annotation.Parameter[] getParameters()
  {
    return m_Params;
  }

  /**
   * @param params the list of parameters (attributes) of this Annotation
   */
  public void setParameters( Annotation.Parameter[] params )
  {
    m_Params = params;
  }

}
