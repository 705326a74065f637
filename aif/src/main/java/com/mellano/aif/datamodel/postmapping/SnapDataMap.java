package com.mellano.aif.datamodel.postmapping;

import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.DoNotSave;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
* <P>
* Snap Object for the datamap dataMap object
* </P>
*/
public class SnapDataMap extends DataMap
    implements SnapReflector {


  private static final long serialVersionUID = 1L;

  /**
   * Base names left out of every data map. The list from Arrays.asList has a fixed size, so
   * getTransientAttributes copies it before adding to it; adding directly would throw
   * UnsupportedOperationException.
   */
  protected static final java.util.List<String> transientAttrs = Arrays.asList("ObjName",
    "GroupedValueMaps", "ClsNamePadded", "ValueMaps", "IsResultSetMap",
    "IntermediateDefaults", "Contexts", "RelDMapRef", "DomainDefaults",
    "DomainValidations", "IntermediateValidations","PkMapRequired", "ClassMapRequired",
    "DomainDataPaths", "IntermediateDataPaths", "Parent", "Substitute", "ExcludedMaps", "DataStore",
    "BizClass", "IntClass", "DomInstFactory", "IntInstFactory", "IntPageCondition",
    "IntPageSize", "IntPageNumber", "DomPageCondition", "DomPageSize", "DomPageNumber",
    "RelationMap", "Id", "Description", "DateModified","State","BaseCustomizationLevel","CustomizationLevel","FromSdk");    
    
  /**
   * Transient, so it is null after deserialization until setReflectionManager is called. While it
   * is null, the name setters store only the name.
   */
  private transient ReflectionManager reflectMgr = null;

  private static final String javaNameCN = "mellano.epi.datamanager.DataMap";

  private String applierClassName = null;


  /**
   * Any value other than -2, including -1, is treated as set and is not added to the transient
   * list.
   */
  private int bizValidAtrsIndex = -2;  // -2 means unset; unset indexes are treated as transient
  private int bizValidObjIndex = -2;
  private int intValidAtrsIndex = -2;
  private int intValidObjIndex = -2;
  private int bizDefValueIndex = -2;
  private int intDefValueIndex = -2;

  private SnapDataMap replacement = null;

  private SnapDataStore dataStore = null;

  //transient
  private transient JavaClass domainClass = null;
  /**
   * Holds the name even when the class cannot be resolved.
   */
  private String domainClassName = null;

  //trans
  private transient JavaClass intermediateClass = null;
  private String intermediateClassName = null;

  private SnapRelationalDataMap relDMapRef = null;

  private boolean clsNamePadded = false;
  
  private SnapDataMap parentDataMap = null;


  /** Set the transient attributes */
  @DoNotSave
  public Collection<String> getTransientAttributes() {
    // A new list is built on every call, so the extra names follow the current index values and
    // the caller may change the result. For example, if only bizDefValueIndex is set to 0, the
    // five other index names are added.
    List<String> transAtrs = new ArrayList<>(transientAttrs);
    if(getBizDefValueIndex() == -2)
        transAtrs.add("BizDefValueIndex");
    if(getBizValidAtrsIndex() == -2)
        transAtrs.add("BizValidAtrsIndex");
    if(getBizValidObjIndex() == -2)
        transAtrs.add("BizValidObjIndex");
    if(getIntDefValueIndex() == -2)
        transAtrs.add("IntDefValueIndex");
    if(getIntValidAtrsIndex() == -2)
        transAtrs.add("IntValidAtrsIndex");
    if(getIntValidObjIndex() == -2)
        transAtrs.add("IntValidObjIndex");
        
    return transAtrs;
  }


  /** Return the XML id */
  @DoNotSave
  public final String getXmlId() {
    return getObjName();
  }


  @DoNotSave
  public String getClassName() {
    return javaNameCN;
  }


  //  -----------------------------OPERATIONAL ATTRIBUTES------------------------------------------------------


  /**
  * Returns the name of a Operator class that will operate on a Datamodel object using
  * this datamap.
  */
  @DoNotSave
  public String getApplierClassName() {
    return applierClassName;
  }

  public void setApplierClassName(String applierClassName) {
    this.applierClassName = applierClassName;
  }


  /**
  * Return the index of the AttributeList that initializes a newly instantiated
  * Datamodel object
  */
  @DoNotSave
  public int getBizDefValueIndex() {
    return bizDefValueIndex;
  }


  public void setDataStoreObj(SnapDataStore value) {
    dataStore = value;
  }


  @DoNotSave
  public SnapDataStore getDataStoreObj() {
    return dataStore;
  }


  public void setBizDefValueIndex(int bizDefValueIndex) {
    this.bizDefValueIndex = bizDefValueIndex;
  }


  /**
  * Return index of AttributeList validations done on Data of this class
  *                                                            (such as from DataViews)
  */
  @DoNotSave
  public int getBizValidAtrsIndex() {
    return bizValidAtrsIndex;
  }

  public void setBizValidAtrsIndex(int bizValidAtrsIndex) {
    this.bizValidAtrsIndex = bizValidAtrsIndex;
  }

  /**
  * Return the index of a public object which contains validation methods for
  * this class.  The class must be on CLASSPATH and must have a no-args default
  * constructor.
  */
  @DoNotSave
  public int getBizValidObjIndex() {
    return bizValidObjIndex;
  }

  public void setBizValidObjIndex(int bizValidObjIndex) {
    this.bizValidObjIndex = bizValidObjIndex;
  }

  /**
  * Return index of AttributeList that validates an instance of this class
  * as an Intermediate Data source
  */
  @DoNotSave
  public int getIntValidAtrsIndex() {
    return intValidAtrsIndex;
  }

  public void setIntValidAtrsIndex(int intValidAtrsIndex) {
    this.intValidAtrsIndex = intValidAtrsIndex;
  }

  /**
  * Return index of public object that validates this class as an
  * Intermediate Data source.
  */
  @DoNotSave
  public int getIntValidObjIndex() {
    return intValidObjIndex;
  }

  public void setIntValidObjIndex(int intValidObjIndex) {
    this.intValidObjIndex = intValidObjIndex;
  }

  /**
  * Return index of an AttributeList with defaults
  * which initializes a newly instantiated Intermediate Data object
  */
  @DoNotSave
  public int getIntDefValueIndex() {
    return intDefValueIndex;
  }


  public void setIntDefValueIndex(int intDefValueIndex) {
    this.intDefValueIndex = intDefValueIndex;
  }


  //  -----------------------------OPERATIONAL ATTRIBUTES------------------------------------------------------


  /** EPI DataManager instance class name */
  @Override
  public void setDomainClass(String name) {
    this.domainClassName = name;
    if (reflectMgr != null) {
      // If the lookup returns null, the previous domainClass is kept, so the name and the class
      // can differ until a later lookup succeeds.
      JavaClass cls = reflectMgr.getNamedClass(domainClassName);
      if (cls != null) {
        this.domainClass = cls;
      }
    }
  }


  /** EPI DataManager instance class name */
  @Override
  public String getDomainClass() {
    return domainClassName;
  }


  /** Get the java class object */
  @DoNotSave
  public JavaClass getBizClass() {
    return domainClass;
  }


  /** Set the java class object */
  public void setBizClass(JavaClass domainClass) {
    this.domainClass = domainClass;
    // The argument must not be null, because the name is taken from it. This keeps the name and
    // the class in step.
    this.domainClassName = this.domainClass.getName();
  }


  /** EPI DataManager instance class name */
  @Override
  public void setIntermediateClass(String name) {
    this.intermediateClassName = name;
    if (reflectMgr != null) {
      // If the lookup returns null, the previous intermediateClass is kept, so the name and the
      // class can differ.
      JavaClass cls = reflectMgr.getNamedClass(intermediateClassName);
      if (cls != null) {
        this.intermediateClass = cls;
      }
    }
  }


  /** EPI DataManager instance class name */
  @Override
  public String getIntermediateClass() {
    return intermediateClassName;
  }


  /** Get the java class object */
  @DoNotSave
  public JavaClass getIntClass() {
    return intermediateClass;
  }


  /** Set the java class object */
  public void setIntClass(JavaClass intermediateClass) {
    this.intermediateClass = intermediateClass;
    // The argument must not be null, because the name is taken from it.
    this.intermediateClassName = this.intermediateClass.getName();
  }


  /**
  * Return linked relational datamapping object
  */
  @DoNotSave
  public SnapRelationalDataMap getRelDMapRef() {
    return relDMapRef;
  }

  /**
  * Set linked relational datamapping object
  */
  public void setRelDMapRef(SnapRelationalDataMap relDMapRef) {
    this.relDMapRef = relDMapRef;
  }


  @DoNotSave
  public boolean isClsNamePadded() {
    return clsNamePadded;
  }


  public void setClsNamePadded(boolean clsNamePadded) {
    this.clsNamePadded = clsNamePadded;
  }


  /** Reference to the same class mapped in another DataStore */
  @DoNotSave
  public SnapDataMap getReplacement() {
    return replacement;
  }


  /** Reference to the same class mapped in another DataStore */
  public void setReplacement(SnapDataMap value) {
    this.replacement = value;
  }


  public SnapDataMap getParentDataMap() {
	return parentDataMap;
  }

  public void setParentDataMap(SnapDataMap parentDataMap) {
	this.parentDataMap = parentDataMap;
  }


  /** Set the manager used to resolve class names */
  public void setReflectionManager(ReflectionManager reflectMgr) {
    // Set this before calling setDomainClass or setIntermediateClass if names should resolve to
    // classes. Names stored earlier are not resolved again here.
    this.reflectMgr = reflectMgr;
  }


  /** Implement SnapReflector */
  @Override
  @DoNotSave
  public String getName() {
    return getObjName();
  }

  public void setName(String value) {
    setObjName(value);
  }


  @DoNotSave
  public ValueMap[] getValueMapGroup() {
    // GroupedValueMaps is in transientAttrs; this pair exposes the same array under the name
    // ValueMapGroup.
    return getGroupedValueMaps();
  }

  public void setValueMapGroup(ValueMap[] value) {
    setGroupedValueMaps(value);
  }


  @Override
  @DoNotSave
  public ValueMap[] getAllValueMaps() {
    // ValueMaps is in transientAttrs; this pair exposes the same array under the name
    // AllValueMaps.
    return getValueMaps();
  }

  public void setAllValueMaps(ValueMap[] value) {
    setValueMaps(value);
  }


  @DoNotSave
  public String getIntInstFactoryCls() {
    // IntInstFactory is in transientAttrs; this pair exposes it as IntInstFactoryCls.
    return getIntInstFactory();
  }

  public void setIntInstFactoryCls(String value) {
    setIntInstFactory(value);
  }


  @DoNotSave
  public String getDomInstFactoryCls() {
    // DomInstFactory is in transientAttrs; this pair exposes it as DomInstFactoryCls.
    return getDomInstFactory();
  }

  public void setDomInstFactoryCls(String value) {
    setDomInstFactory(value);
  }


  @DoNotSave
  public SnapDataMap getRelationDataMap() {
    // Throws ClassCastException if the base relation map was set to a DataMap that is not a
    // SnapDataMap.
    return (SnapDataMap) getRelationMap();
  }

  public void setRelationDataMap(SnapDataMap value) {
    setRelationMap(value);
  }


  /** Get the tostring */
  @Override
  public String toString() {
    // These locals hide the fields of the same name and are filled only from resolved classes. An
    // unresolved class therefore prints as null, even if a class name string was stored.
    String domainClassName = null;
    String intermediateClassName = null;

    if (domainClass != null) {
      domainClassName = domainClass.getName();
    }
    if (intermediateClass != null) {
      intermediateClassName = intermediateClass.getName();
    }

    return "DataMap " + getObjName() + ": " + domainClassName + " - " + intermediateClassName;
  }


} // end SnapDataMap class
