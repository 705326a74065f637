/*
 * Turns one DataType model object into a view whose precomputed strings, flags and field groupings
 * are read when generating a Java class for it. The constructor runs prepareView once, which
 * copies the model's properties and resolves package, class and base names. In versioned mode
 * those names come from the configured VersioningHelper; otherwise they come from the qualified
 * name. It then sorts the fields into role-specific arrays and builds the keyword fragments.
 * getVersionMap walks from this type through its field types and base types, building a view for
 * each one it reaches, and records the version of every package it meets.
 */
package com.mellano.aif.tools;

import mellano.core.CoreRuntimeException;
import mellano.core.util.CodeGenUtil;
import mellano.core.util.ConvertType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.Constant;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.genmodel.GenerationMode;
import com.mellano.aif.repository.VersionedDataType;
import com.mellano.aif.repository.VersioningHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataTypeView extends ClassLevelAnnotateableModelObjectView {
   /**
    * Everything is computed here, so a view reflects the DataType and config as they were when it
    * was built.
    */
   public DataTypeView( DataType dtp, Config config ) {
      super( dtp, config );
      prepareView( dtp );
   }

   /**
    * Steps must keep this order: m_base must be resolved before buildFieldLists, because hasBase()
    * reads it. buildFieldLists must run before m_bCustom and prepMutableClsRequired, which read
    * its arrays. prepareStrs needs the final m_base and m_bCustom.
    */
   private void prepareView( DataType dtp ) {
      m_dtp = dtp;
      m_name = dtp.getId();
      m_javadoc = dtp.getDescription();
      m_bDeprecated = dtp.isDeprecated();
      m_deprDesc = dtp.getDeprecatedDescription();

      // A mutable model type still generates as immutable when the config forces BC ADTs to be
      // immutable.
      m_bMutable = dtp.isMutable() && !m_config.isBCADTImmutable();
      m_bBC_ADT_DirtyField = m_config.isBCADTDirtyField();
      m_bFinal = dtp.isFinal();
      m_releaseName = dtp.getRelease();
      m_base = dtp.getBaseType();
      m_OldAVo = dtp.isOldAVo();
      if ( m_OldAVo ) {
         try {
            m_VoFromDirectVoBase = AdtGenUtil.isVoBaseDerivative( m_base );
         } catch ( Exception ex ) {
         }
      }
      // Both flags are true exactly when a non-blank base type is named; they reflect the base
      // name as it stands before versioned resolution below.
      m_bIsEqualsOverriden = !m_base.trim().equals( "" );
      m_bIsHashCodeOverriden = !m_base.trim().equals( "" );
      // The main class and its custom-properties class get serial IDs from different input
      // strings, for example "a.Order" and "a.Order.CustomProperties".
      m_SerialId = CodeGenUtil.generateSerialVerUidString( m_name );
      m_CustFieldsSerialId =
            CodeGenUtil.generateSerialVerUidString( m_name +
               ".CustomProperties" );

      m_GenerationMode = m_config.getGenerationMode();

      m_VersioningHelper = m_config.getVersioningHelper();

      if ( m_VersioningHelper != null ) {
         // Old AVo types never take a version, even when the helper reports them as versioned.
         if ( !m_OldAVo && m_VersioningHelper.isVersioned( dtp ) ) {
            m_version = m_VersioningHelper.getVersion( dtp );
         }
      }

      // Versioned generation cannot proceed without a helper, so it fails fast with
      // IllegalStateException instead of producing unversioned names.
      if ( m_GenerationMode == GenerationMode.VERSIONED ) {
         if ( m_VersioningHelper == null ) {
            throw new IllegalStateException();
         }
         // In this mode the package name is the version string itself, not a package derived from
         // the qualified name.
         m_pckgName = m_VersioningHelper.getVersion( dtp );
         m_className = m_VersioningHelper.getVersionedClassName( dtp );
         m_genericClassName = dtp.getId();

         if ( !m_base.isEmpty() ) {
            // A named base that the helper cannot resolve is a model error and is reported with
            // the type and base names.
            DataType baseDtp = m_VersioningHelper.getBaseDataType( dtp );
            if ( baseDtp == null ) {
               throw new CoreRuntimeException( LStr.make( "expInvalidBaseType",
                  m_name, m_base ).toString() );
            }

            if ( m_VersioningHelper.isVersioned( baseDtp ) ) {
               // A versioned base is referred to by its versioned class name from here on, so the
               // extends string and getBase() use that name.
               m_base = m_VersioningHelper.getVersionedClassName( baseDtp );
               m_baseIsVersioned = true;
            } else {
               m_baseIsVersioned = false;
            }
         }
      } else {
         m_pckgName = CodeGenUtil.getPackageName( m_name );
         m_className = dtp.getId();
      }

      // The version is copied for javadoc output only when the description does not already
      // contain a version tag, so the tag is not emitted twice.
      if ( isVersioned() && !VersioningHelper.containsVersionTag( getJavaDoc() ) ) {
         m_javadocVersion = m_version;
      }

      // The short type is the simple name of m_name, and the mutable class name adds a suffix:
      // "a.b.Order" gives "Order" and "OrderMutable".
      m_shortType = CodeGenUtil.getClassName( m_name );
      m_mutableClsName = m_shortType + "Mutable";

      buildFieldLists();

      m_bCustom = getCustomFields().length > 0;
      prepMutableClsRequired();
      prepareStrs();

      // Each model annotation is wrapped in its own AnnotationView, keeping the model's order.
      Annotation[] annotations = m_dtp.getAnnotations();
      m_annotations = new AnnotationView[annotations.length];
      for ( int i = 0; i < annotations.length; i++ ) {
         m_annotations[i] = new AnnotationView( annotations[i], m_config );
      }
   }

   /**
    * Each field is classified once into several overlapping groups, and every group is then copied
    * to a FieldView array. A non-custom, writable, dirty field, for example, lands in all,
    * allNonCustom, mutable and dirtyable. It also lands in exactly one of the four equals groups.
    */
   void buildFieldLists() {
      Field[] fields = m_dtp.getFields();
      ArrayList mutableList = new ArrayList();
      ArrayList immutableList = new ArrayList();
      ArrayList dirtyableList = new ArrayList();
      ArrayList allList = new ArrayList();
      ArrayList customList = new ArrayList();
      ArrayList allNonCustomList = new ArrayList();

      ArrayList cloneableArrayList = new ArrayList();
      ArrayList cloneableNonArrayList = new ArrayList();
      ArrayList equalsNonReferenceArrayList = new ArrayList();
      ArrayList equalsNonReferenceNonArrayList = new ArrayList();
      ArrayList equalsReferenceArrayList = new ArrayList();
      ArrayList equalsReferenceNonArrayList = new ArrayList();

      for ( int i = 0; i < fields.length; i++ ) {
         // In versioned mode deprecated fields are dropped entirely; in other modes they are kept
         // like any other field.
         if ( !isVersionedMode() || !fields[i].isDeprecated() ) {
            FieldView fieldView = new FieldView( fields[i], m_config );
            // The field view is given a back-reference to this view, which is still being built at
            // this point.
            fieldView._setDataTypeView( this );
            allList.add( fieldView );

            // Custom fields are kept apart and never enter the mutable, immutable, dirtyable or
            // cloneable groups.
            if ( fieldView.isCustom() ) {
               customList.add( fieldView );
            } else {
               allNonCustomList.add( fieldView );
               if ( fieldView.isReadOnly() ) {
                  immutableList.add( fieldView );
               } else {
                  mutableList.add( fieldView );
                  if ( fieldView.isDirty() ) {
                     dirtyableList.add( fieldView );
                  }
                  // Only writable, non-custom reference fields other than strings that report
                  // themselves cloneable are grouped for cloning, split by array versus non-array.
                  if ( !fieldView.isJavaPrimitive()
                     && !fieldView.isAString()
                     && fieldView.isCloneable() ) {
                     if ( fieldView.isArray() )
                        cloneableArrayList.add( fieldView );
                     else
                        cloneableNonArrayList.add( fieldView );
                  }
               }
            }

            // Every kept field, custom or not, falls into exactly one of four groups: it either
            // has an equals or does not, and it is either an array or not.
            if ( fieldView.hasEquals() ) {
               if ( fieldView.isArray() )
                  equalsReferenceArrayList.add( fieldView );
               else
                  equalsReferenceNonArrayList.add( fieldView );
            } else {
               if ( fieldView.isArray() )
                  equalsNonReferenceArrayList.add( fieldView );
               else
                  equalsNonReferenceNonArrayList.add( fieldView );
            }
         }
      }

      m_allFields = new FieldView[allList.size()];
      for ( int i = 0; i < allList.size(); i++ ) {
         m_allFields[i] = ( FieldView )allList.get( i );
      }

      m_mutableFields = new FieldView[mutableList.size()];
      for ( int i = 0; i < mutableList.size(); i++ ) {
         m_mutableFields[i] = ( FieldView )mutableList.get( i );
      }

      m_immutableFields = new FieldView[immutableList.size()];
      for ( int i = 0; i < immutableList.size(); i++ ) {
         m_immutableFields[i] = ( FieldView )immutableList.get( i );
      }

      m_dirtyableFields = new FieldView[dirtyableList.size()];
      for ( int i = 0; i < dirtyableList.size(); i++ ) {
         m_dirtyableFields[i] = ( FieldView )dirtyableList.get( i );
      }

      m_customFields = new FieldView[customList.size()];
      for ( int i = 0; i < customList.size(); i++ ) {
         m_customFields[i] = ( FieldView )customList.get( i );
      }

      m_allNonCustomFields = new FieldView[allNonCustomList.size()];
      for ( int i = 0; i < allNonCustomList.size(); i++ ) {
         m_allNonCustomFields[i] = ( FieldView )allNonCustomList.get( i );
      }
      m_cloneableArrayFields = new FieldView[cloneableArrayList.size()];
      for ( int i = 0; i < cloneableArrayList.size(); i++ ) {
         m_cloneableArrayFields[i] = ( FieldView )cloneableArrayList.get( i );
      }
      m_cloneableNonArrayFields = new FieldView[cloneableNonArrayList.size()];
      for ( int i = 0; i < cloneableNonArrayList.size(); i++ ) {
         m_cloneableNonArrayFields[i] =
               ( FieldView )cloneableNonArrayList.get( i );
      }
      m_equalNonReferenceArrayFields =
            new FieldView[equalsNonReferenceArrayList.size()];
      for ( int i = 0; i < equalsNonReferenceArrayList.size(); i++ ) {
         m_equalNonReferenceArrayFields[i] =
               ( FieldView )equalsNonReferenceArrayList.get( i );
      }
      m_equalNonReferenceNonArrayFields =
            new FieldView[equalsNonReferenceNonArrayList.size()];
      for ( int i = 0; i < equalsNonReferenceNonArrayList.size(); i++ ) {
         m_equalNonReferenceNonArrayFields[i] =
               ( FieldView )equalsNonReferenceNonArrayList.get( i );
      }
      m_equalsReferenceArrayFields =
            new FieldView[equalsReferenceArrayList.size()];
      for ( int i = 0; i < equalsReferenceArrayList.size(); i++ ) {
         m_equalsReferenceArrayFields[i] =
               ( FieldView )equalsReferenceArrayList.get( i );
      }
      m_equalsReferenceNonArrayFields =
            new FieldView[equalsReferenceNonArrayList.size()];
      for ( int i = 0; i < equalsReferenceNonArrayList.size(); i++ ) {
         m_equalsReferenceNonArrayFields[i] =
               ( FieldView )equalsReferenceNonArrayList.get( i );
      }

      // m_versionTranslatedFields is set only in versioned mode and stays null otherwise.
      if ( isVersionedMode() ) {
         if ( hasBase() && !isBaseVersioned() ) {
            // an unversioned base contributes its own fields ahead of ours
            ArrayList<FieldView> versionTranslatedList =
               new ArrayList<FieldView>();
            // Non-deprecated base fields are wrapped as FieldViews without the _setDataTypeView
            // back-reference that this type's own fields receive.
            List<Field> baseFields = m_VersioningHelper.getBaseFields( m_dtp );
            for ( Field f : baseFields ) {
               if ( !f.isDeprecated() ) {
                  FieldView fieldView = new FieldView( f, m_config );
                  versionTranslatedList.add( fieldView );
               }
            }
            versionTranslatedList.addAll( allList );

            m_versionTranslatedFields =
               versionTranslatedList
                  .toArray( new FieldView[versionTranslatedList.size()] );
         } else {
            // With a versioned base or no base, the translated list is the very same array as
            // m_allFields.
            m_versionTranslatedFields = m_allFields;
         }
      }
   }

   /**
    * Writes each field group's names and short types to standard output, one line per field, under
    * a heading per group.
    */
   void printFields() {
      System.out.println( "print mutable fields" );
      for ( int i = 0; i < m_mutableFields.length; i++ )
         System.out.println( " <Field name=" + m_mutableFields[i].getName() +
               " type=" + m_mutableFields[i].getShortType() );
      System.out.println( "print dirtyable fields" );
      for ( int i = 0; i < m_dirtyableFields.length; i++ )
         System.out.println( " <Field name=" + m_dirtyableFields[i].getName() +
               " type=" + m_dirtyableFields[i].getShortType() );
      System.out.println( "print m_customFields fields" );
      for ( int i = 0; i < m_customFields.length; i++ )
         System.out.println( " <Field name=" + m_customFields[i].getName() +
               " type=" + m_customFields[i].getShortType() );
      System.out.println( "print m_allNonCustomFields fields" );
      for ( int i = 0; i < m_allNonCustomFields.length; i++ )
         System.out.println( " <Field name=" + m_allNonCustomFields[i].getName() +
               " type=" + m_allNonCustomFields[i].getShortType() );
      System.out.println( "print Array fields" );
      System.out.println( "print m_cloneableArrayFields fields" );
      for ( int i = 0; i < m_cloneableArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_cloneableArrayFields[i].getName() +
               " type=" + m_cloneableArrayFields[i].getShortType() );
      System.out.println( "print m_cloneableNonArrayFields fields" );
      for ( int i = 0; i < m_cloneableNonArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_cloneableNonArrayFields[i].getName() +
               " type=" + m_cloneableNonArrayFields[i].getShortType() );
      System.out.println( "print m_equalNonReferenceArrayFields fields" );
      for ( int i = 0; i < m_equalNonReferenceArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_equalNonReferenceArrayFields[i].getName() +
               " type=" + m_equalNonReferenceArrayFields[i].getShortType() );
      System.out.println( "print m_equalNonReferenceNonArrayFields fields" );
      for ( int i = 0; i < m_equalNonReferenceNonArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_equalNonReferenceNonArrayFields[i].getName() +
               " type=" + m_equalNonReferenceNonArrayFields[i].getShortType() );
      System.out.println( "print m_equalsReferenceArrayFields fields" );
      for ( int i = 0; i < m_equalsReferenceArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_equalsReferenceArrayFields[i].getName() +
               " type=" + m_equalsReferenceArrayFields[i].getShortType() );
      System.out.println( "print m_equalsReferenceNonArrayFields fields" );
      for ( int i = 0; i < m_equalsReferenceNonArrayFields.length; i++ )
         System.out.println( " <Field name=" + m_equalsReferenceNonArrayFields[i].getName() +
               " type=" + m_equalsReferenceNonArrayFields[i].getShortType() );
   }

   /**
    * Returns the physical type to import for a declared type, or null when no import line is
    * needed. That covers restricted types, primitives, anything starting with "java.lang", and
    * plain "String".
    */
   String getValidTypeToImport( String type ) {
      type = AdtGenUtil.stripArray( type );
      type =
            AdtGenUtil.getPhysicalType( m_config.getValidTypes(), type.trim() );
      // stripArray runs again after the physical-type lookup, so the lookup result is normalised
      // the same way as the input.
      type = AdtGenUtil.stripArray( type );
      if ( AdtGenUtil.isRestrictedType( type ) ||
            ConvertType.isPrimitiveType( type ) ||
            CodeGenUtil.isJavaPrimitiveType( type ) ||
            type.startsWith( "java.lang" ) || type.equals( "String" ) )
         type = null;
      return type;
   }

   /**
    * The flag is set exactly when at least one non-custom field is read-only.
    */
   void prepMutableClsRequired() {
      m_bMutableClassRequired = m_immutableFields.length > 0;
   }

   /**
    * Builds fragments meant to be pasted straight into the class header: base "a.Base" gives
    * "extends a.Base", and a final type gives "final ". The custom string for short type "Order"
    * is "getOrderCustom().", used only when custom fields exist.
    */
   void prepareStrs() {
      if ( !m_base.equals( "" ) ) {
         m_extendsStr = EXTENDS_STR + m_base;
      } else {
         m_extendsStr = "";
      }
      m_finalStr = m_bFinal ? FINAL_STR : "";
      m_customStr = m_bCustom ? "get" + m_shortType + "Custom()." : "";
   }

   // ===================================================================
   // Public methods
   // ===================================================================
   public String getHeaderFilePath() {
      // Delegates to the config, so all data types in one run share the same header file path.
      return m_config.getheaderFilepath();
   }

   public String getName() {
      return m_name;
   }

   public String getSerialId() {
      return m_SerialId;
   }

   public String getCustFieldsSerialId() {
      return m_CustFieldsSerialId;
   }

   public String[] getImports() {
      return m_importStrs;
   }

   public String getShortType() {
      return m_shortType;
   }

   public String getMutableClsName() {
      return m_mutableClsName;
   }

   public String getJavaDoc() {
      return m_javadoc;
   }

   public String getDeprDesc() {
      return m_deprDesc;
   }

   /**
    * In versioned mode with a versioned base this returns the versioned class name set in
    * prepareView, not the model's base id.
    */
   public String getBase() {
      return m_base;
   }

   /**
    * Holds the version string in versioned mode and the package derived from the qualified name
    * otherwise.
    */
   public String getPckgName() {
      return m_pckgName;
   }

   public String getClassName() {
      return m_className;
   }

   public String getReleasename() {
      return m_releaseName;
   }

   public boolean isFinal() {
      return m_bFinal;
   }

   public boolean isMutable() {
      return m_bMutable;
   }

   public boolean isMutableClsRequired() {
      return m_bMutableClassRequired;
   }

   public boolean isDeprecated() {
      return m_bDeprecated;
   }

   public boolean isReleased() {
      return m_bReleased;
   }

   public boolean isCustomClsRequired() {
      return m_bCustom;
   }

   public boolean isBC_ADT_DirtyField() {
      return m_bBC_ADT_DirtyField;
   }

   public String getCustomStr() {
      return m_customStr;
   }

   /**
    * The field-group getters return the internal arrays directly, so callers share them and any
    * change shows through to every later reader.
    */
   public FieldView[] getMutableFields() {
      return m_mutableFields;
   }

   public FieldView[] getImmutableFields() {
      return m_immutableFields;
   }

   public FieldView[] getDirtyableFields() {
      return m_dirtyableFields;
   }

   public FieldView[] getCustomFields() {
      return m_customFields;
   }

   public FieldView[] getAllFields() {
      return m_allFields;
   }

   //non custom fields
   public FieldView[] getAllNonCustomFields() {
      return m_allNonCustomFields;
   }

   public FieldView[] getCloneableArrayFields() {
      return m_cloneableArrayFields;
   }

   public FieldView[] getEqualsNonReferenceArrayFields() {
      return m_equalNonReferenceArrayFields;
   }

   public FieldView[] getEqualsReferenceArrayFields() {
      return m_equalsReferenceArrayFields;
   }

   public FieldView[] getCloneableNonArrayFields() {
      return m_cloneableNonArrayFields;
   }

   public FieldView[] getEqualsNonReferenceNonArrayFields() {
      return m_equalNonReferenceNonArrayFields;
   }

   public FieldView[] getEqualsReferenceNonArrayFields() {
      return m_equalsReferenceNonArrayFields;
   }

   public String getFinalStr() {
      return m_finalStr;
   }

   public String getExtendsStr() {
      return m_extendsStr;
   }

   public boolean isOldAVo() {
      return m_OldAVo;
   }

   public void setOldAvo( boolean oldAVo ) {
      m_OldAVo = oldAVo;
   }

   public boolean isVoFromDirectVoBase() {
      return m_VoFromDirectVoBase;
   }

   public void setVoFromDirectVoBase( boolean bVoBase ) {
      m_VoFromDirectVoBase = bVoBase;
   }

   //TODO check this
   public boolean isCustomFields() {
      return m_mutableFields.length > 0;
   }

   public boolean isEqualsOverriden() {
      return m_bIsEqualsOverriden;
   }

   public boolean isHashCodeOverriden() {
      return m_bIsHashCodeOverriden;
   }

   public Constant[] getConstants() {
      return m_dtp.getConstants();
   }

   /**
    * A constant is valid only when its name, type and value are all non-null and non-blank; a
    * value of "   " makes it invalid.
    */
   public boolean isValidConstant( Constant cons ) {
      boolean ret = false;
      if ( cons != null ) {

         if ( cons.getName() != null && cons.getName().trim().length() > 0 &&
               cons.getType() != null && cons.getType().trim().length() > 0 &&
               cons.getValue() != null &&
               cons.getValue().trim().length() > 0 ) {
            ret = true;
         }
      }
      return ret;
   }

   /**
    * The type is mapped through the config's valid types first. If it resolves to long, name MAX
    * and value 10 give "long MAX = 10". A null constant or an unresolved type gives "".
    */
   public String getConstTypeNameValueStr( Constant constant ) {
      String ret = "";
      if ( constant != null ) {
         String type =
               AdtGenUtil.getPhysicalType( m_config.getValidTypes(),
                  constant.getType() );
         if ( type != null && type.trim().length() > 0 ) {
            ret = type + " " + constant.getName() + " = " + constant.getValue();
         }
      }
      return ret;
   }

   /**
    * The leading comma and newline let this be appended after another entry in a generated list;
    * outside versioned mode it adds nothing.
    */
   public String getVersionedDataTypeImpl() {
      if ( isVersionedMode() ) {
         return ",\n      " + VersionedDataType.class.getName() + " ";
      } else {
         return "";
      }
   }

   public FieldView[] getVersionTranslatedFields() {
      return m_versionTranslatedFields;
   }
   
   /**
    * False both outside versioned mode, where the array is null, and when no field survived
    * filtering.
    */
   public boolean hasVersionTranslatedFields() {
      return ( m_versionTranslatedFields != null && m_versionTranslatedFields.length > 0 );
   }

   /**
    * Unlike the equals and hashCode flags, this test does not trim, and it sees the base name
    * after versioned resolution.
    */
   public boolean hasBase() {
      return !m_base.isEmpty();
   }

   /**
    * Needs a versioning helper and throws IllegalStateException without one. It returns a fresh
    * map from package name to version for this type and every type reachable from it.
    */
   public Map<String,String> getVersionMap() {
      if ( m_VersioningHelper == null ) {
         throw new IllegalStateException();
      }

      Map<String,String> ret = new HashMap<String,String>();
      getVersionMap( ret, new HashSet<DataType>() );

      return ret;
   }

   /**
    * Marks this type visited before recursing, so cyclic references between types end instead of
    * looping.
    */
   public void getVersionMap( Map<String,String> versionMap,
                              Set<DataType> visited ) {
      visited.add( m_dtp );

      com.mellano.aif.datamodel.Package pckg = m_dtp.getPackage();
      String packageName = pckg.getName();
      // The first version recorded for a package wins, and later types in the same package do not
      // overwrite it.
      if ( !versionMap.containsKey( packageName ) ) {
         versionMap.put( packageName, m_VersioningHelper.getVersion( pckg ) );
      }

      // Collects every data type named by the version-translated field types, plus the resolved
      // base. The set collapses duplicates.
      Set<DataType> toVisit = new HashSet<DataType>();
      for ( FieldView fView : getVersionTranslatedFields() ) {
         VersioningHelper.VersionedTypeInfo typeInfo = fView.getVersionedTypeInfo();
         typeInfo.getAllDataTypes( toVisit );
      }

      DataType baseDtp = m_VersioningHelper.getBaseDataType( m_dtp );
      if ( baseDtp != null ) {
         toVisit.add( baseDtp );
      }

      for ( DataType dtp : toVisit ) {
         // The visited check happens per iteration after earlier recursive calls have run, so a
         // type reachable from two siblings is expanded only once.
         if ( !visited.contains( dtp ) ) {
            // Each reached type gets a full new view, so its prepareView runs and can throw on an
            // unresolvable base just as this one can.
            DataTypeView dtpView = new DataTypeView( dtp, m_config );
            dtpView.getVersionMap( versionMap, visited );
         }
      }
   }

   //==================================================
   // Member variables
   //==================================================
   private boolean m_bFinal = false;
   /**
    * This default is always overwritten in prepareView by the model flag combined with the config.
    */
   private boolean m_bMutable = true;
   private boolean m_bMutableClassRequired = false;
   private boolean m_bDeprecated = false;
   private boolean m_bReleased = false;
   private boolean m_bCustom = false;
   private boolean m_OldAVo = false;
   private boolean m_VoFromDirectVoBase = false;
   private boolean m_bIsEqualsOverriden = false;
   private boolean m_bIsHashCodeOverriden = false;
   private boolean m_bBC_ADT_DirtyField = false;

   private String m_name = "";
   private String m_javadoc = "";
   private String m_deprDesc = "";
   /**
    * After versioned resolution this can hold a versioned class name rather than the model's base
    * id.
    */
   private String m_base = "";
   private String m_pckgName = "";
   private String m_releaseName = "";
   private String m_SerialId = "";
   private String m_CustFieldsSerialId = "";

   private String m_shortType = "";
   private String m_mutableClsName = "";
   private String m_importStrs[] = null;

   private FieldView[] m_mutableFields;
   private FieldView[] m_immutableFields;
   private FieldView[] m_dirtyableFields;
   private FieldView[] m_allFields;
   private FieldView[] m_customFields;
   private FieldView[] m_allNonCustomFields;
   private FieldView[] m_cloneableArrayFields;
   private FieldView[] m_cloneableNonArrayFields;
   private FieldView[] m_equalNonReferenceArrayFields;
   private FieldView[] m_equalNonReferenceNonArrayFields;
   private FieldView[] m_equalsReferenceArrayFields;
   private FieldView[] m_equalsReferenceNonArrayFields;
   private DataType m_dtp;
   private String m_finalStr = "";
   private String m_extendsStr = "";
   private String m_customStr = "";

   /**
    * Trailing spaces let these be concatenated directly ahead of the next token in a generated
    * declaration.
    */
   static String FINAL_STR = "final ";
   static String EXTENDS_STR = "extends ";
   private String m_className = "";

   /**
    * Base fields ahead of this type's own fields, set only in versioned mode; null in every other
    * mode.
    */
   private FieldView[] m_versionTranslatedFields;
}
