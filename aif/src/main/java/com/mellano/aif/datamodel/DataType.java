package com.mellano.aif.datamodel;

import com.mellano.aif.repository.FileRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Datatype represents a Datatype definiton.
 */
public class DataType extends PrimaryModelObject implements Identifiable
{
  private static final long serialVersionUID = -427708700337075283L;
  final static String LOGGER_NAME = "com.mellano.datatypes.plugin.datamodel";
  public final static DataType[] EMPTY_ARRAY = new DataType[0];

    private String m_Id;
    private String m_BaseType = "";
    private boolean m_Final = false;
    private boolean m_Mutable = true;
    private boolean m_Deprecated = false;
    private boolean m_OldAVo = false; 
    private String  m_DeprecatedDesc="";

    private List m_Fields = new ArrayList();
    private List m_Constants = new ArrayList();
    
    private Package m_Package =null;
    private String m_Release ="";
  
    /**
     * WARNING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
     * 
     * This object must have a File repository in order to be valid!
     * Therefor, using this constructor can create inconsistent data,
     * and inconsistent data is unaccaptable!
     * 
     * In order to initialize the DataType please use the following
     * constructor: 
     * public DataType(String id, FileRepository p_rep)
     * 
     * @param id
     * 
     * @see DataType(String, FileRepository)
     * 
     */
    public DataType(String id) {
      // Delegates with a null repository, so an instance built here has no repository, and the
      // warning is printed on every such construction.
      this(id, null);
      System.out.println("WARNING! In order to initialize the DataType please use the following constructor: " +
      		"public DataType(String id, FileRepository p_rep)");
    }
  
    /**
     * Creates a new DataType assigned to its repository.
     * 
     * @param id Id of the DataType to be created
     * @param p_rep repository containing the created DataType 
     */
    public DataType(String id,FileRepository p_rep)
    {
      // The id is stored as given, so getId() and getName() can return null here, unlike after
      // setId().
      m_Id = id;
      m_repository = p_rep;
    }
    
    /** 
     * This method set BaseType
     * @param java.lang.String
     */
    public void setBaseType(java.lang.String baseType) 
    {
      // Null is stored as "", so getBaseType() never returns null.
      if (baseType == null) baseType = "";
      m_BaseType = baseType;
      change();
    }
    
    /** 
     * This method get BaseType
     * @return java.lang.String
     */
    public java.lang.String getBaseType() 
    {
      return m_BaseType;
    }    

    /**
     * This method returns the release Name.
     * @return String
     */
    public String getRelease() {
        return m_Release;
    }

    /**
     * This method set the release Name
     * @param String
     */
    public void setRelease(String rel)
    {
      if (rel == null) rel = "";
      m_Release = rel;
      change();
    }
    
    /** 
     * This method returns true if this dataType is final & returns false otherwise
     * @return boolean
     */
    public boolean isFinal() 
    {
      return m_Final;
    }

    /** 
     * This method sets the Final property of this dataType
     * @param boolean fnl
     */
    public void setFinal(boolean fnl) 
    {
      m_Final = fnl;
      change();
    }
    
    /** 
     * The "mutable" attribute is used for immutable data types.
     * Immutable data types cannot associate an AB into any of its fields.
     * Default is "true".
     * @return true if mutable, false otherwise.
     */
    public boolean isMutable() 
    {
      return m_Mutable;
    }

    /** 
     * This method sets the Mutable property of this dataType
     * @param boolean
     */
    public void setMutable(boolean mutable) 
    {
      m_Mutable = mutable;
      change();
    }

    /** 
     * This method returns true if this dataType is deprecated & returns false otherwise
     * @return boolean
     */
    public boolean isDeprecated() 
    {
      return m_Deprecated;
    }

    /** 
     * This method sets the deprecated property of this dataType
     * @param boolean dep
     */
    public void setDeprecated(boolean dep) 
    {
      m_Deprecated = dep;
      change();
    }

    /** 
     * This method returns true if this dataType is oldAvo & returns false otherwise
     * @return boolean
     */
    public boolean isOldAVo() 
    {
      return m_OldAVo;
    }

    /** 
     * This method sets the oldAVo property of this dataType
     * @param boolean oldAVo
     */
    public void setOldAvo(boolean oldAVo) 
    {
      m_OldAVo = oldAVo;
      change();
    }

    /** 
     * This method returns the deprecaed Description assosiated with this dataType
     * @return String
     */
    public String getDeprecatedDescription() 
    {
      return m_DeprecatedDesc;
    }

    /** 
     * This method sets the deprecated Description property of this dataType
     * @param String dep
     */
    public void setDeprecatedDescription(String dep) 
    {
      if (dep == null) dep = "";
      m_DeprecatedDesc = dep;
      change();
    }

    /**
     * Sets Fields array.
     * @param Field[]
     */
    public void setFields(Field[] fields) 
    {
      // The old fields are dropped before anything is added. A null element then throws
      // NullPointerException inside addField, leaving only the fields added before it.
      m_Fields.clear();
      if (fields != null)
      {
        for (int i = 0; i < fields.length ; i++) addField(fields[i]);
      }
      // Fires a single change for the whole replacement, even when the array is null and the list
      // is simply emptied.
      change();
    }

    /**
     * Adds a field to this DataType
     * @param field
     */
    public void add(Field field) 
    {
      // Null is ignored, and no change is fired for it.
      if (field != null)
      {
        addField(field);
        change();
      }
    }
    
    /**
     * Removes a field from m_Fields field
     * @param field
     */
    public void remove(Field field) 
    {
      // List.remove matches by equals(), and a change fires only if something was actually
      // removed.
      if (m_Fields.remove(field))
        change();
    }

 
    private void addField(Field field) 
    {
      m_Fields.add(field);

      // The field takes this type's state as it is at insertion. Later state changes of this type
      // are not pushed to it from here.
      field.setState(getState());
      field.addListener(this);
    }    
    
    /**
     * Gets the DataType Fields
     * @return Field[] Returns the Field array.
     */
    public Field[] getFields() 
    {
      // For an empty list, toArray hands back the shared Field.EMPTY_ARRAY. Otherwise it returns a
      // new array, so editing the result leaves the list unchanged.
      return (Field[])m_Fields.toArray(Field.EMPTY_ARRAY);
    }

    /* (non-Javadoc)
     * @see Identifiable#getId()
     */
    public String getId() 
    {
        return m_Id;
    }
    
    
    /** 
     * This method set DataType id to a specified id
     * @param java.lang.String
     */
    public void setId(java.lang.String id) 
    {
      if (id == null) id = "";
      m_Id = id;
      change();
    }
     
    /**
     * This method sets the enclosing package of this DataType
     * @param Package pckg package to be set
     */
    public void setPackage(Package pckg){
      // Unlike the other setters, this does not call change().
      this.m_Package = pckg;
    }
    
    /**
     * This method gets the enclosing package of this DataType
     * @return pkg
     */
    public Package getPackage(){
        return m_Package;
    }
    
    /**
     * Returns the DataType name
     * @return String Name
     */
    public String getName(){
      // The name is the id itself. There is no separate name field.
      return m_Id;
    }
    
    /**
     * This method sets the DataType Constants
     * @param Constant[] constants array of Constant
     */
    public void setConstants(Constant[] constants)
    {
      m_Constants.clear();
      if (constants != null)
      {
        // A null element throws NullPointerException in addConstant, after the earlier constants
        // are already added.
        for (int i = 0; i < constants.length; i++)
         addConstant(constants[i]);
      }
      change();
    }

    /**
     * This method adds a DataType constant
     * @param Constant constant
     */
    public void add(Constant constant) 
    {
      if (constant != null)
      {
        addConstant(constant);
        change();
      }
    }

    /**
     * This method removes a DataType constant from its collection of constants
     * @param Constant constant
     */
    public void remove(Constant constant) 
    {
      // A change fires only when the constant was present, matched by equals().
      if (m_Constants.remove(constant))
        change();
    }

    /**
     * This method adds the input constant to this DataType, and sets its State
     * @param Constant Constant to be added
     * @see Constant
     */
    private void addConstant(Constant constant) 
    {
      m_Constants.add(constant);

      constant.setState(getState());
      constant.addListener(this);
    }    
    

    /**
     * This method returns the DataType Constants values in an array
     * @return Constant[] array of Constants
     */
    public Constant[] getConstants() 
    {
      return (Constant[])m_Constants.toArray(Constant.EMPTY_ARRAY);
    }
    
    
}
