/*
 * Searches the interface, package and data-map definitions of a FileRepository for text matching a
 * wildcard pattern, and returns a reference to each matching field. A static table lists a model
 * class's simple name, a field reachable through a getter, and a search type. doSearch turns the
 * wildcard into a regex and filters that table by the chosen type into m_CurSearchList. It then
 * walks interfaces (with their operations, bindings, parameters, faults, services and generated
 * artifacts), packages (with their data, enum and exception types, fields and values) and data
 * maps (with context info and value maps). At each object runSearchMethod invokes the listed
 * getters by reflection, checkStr tests the result, and m_CurId supplies the enclosing primary
 * object for every ModelReference. Callers set the type, case sensitivity and class limits before
 * doSearch, and all of this is instance state kept across calls.
 */
package com.mellano.aif.repository;

import mellano.core.CoreRuntimeException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.ContextInfo;
import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.EnumTypeValue;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Identifiable;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.Str;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.Version;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.GenerationData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search is an AIF utility which searches the definition model of a repository.
 * s_SearchTable holds one entry per searchable field; the main search method
 * <code> doSearch </code> calls the matching getter of each model object by reflection.
 */
public class Search
{
   /* Search types, for example:
   *
   *  1. Text - when matching text should be searched in regular string fields
   *  2. Class - when matching text should be searched in class name fields
   *  3. Name - when matching text should be searched in name fields
   */
   private static final String[][] s_SearchTable =
   {
      // ClassName, FieldToLookIn, TypeOfSearch
      {"Operation", "OperationInputsClassName", SearchType.CLASS.getKey()},
      {"Operation", "OperationResultsClassName", SearchType.CLASS.getKey()},
      {"AppFrameworkBinding", "ClassName", SearchType.CLASS.getKey()},
      {"CustomAdapterBinding", "ClassName", SearchType.CLASS.getKey()},
      {"EjbService", "RemoteClassName", SearchType.CLASS.getKey()},
      {"EjbService", "HomeClassName", SearchType.CLASS.getKey()},
      {"Fault", "ExceptionClassName", SearchType.CLASS.getKey()},
      {"Parameter", "DataType", SearchType.CLASS.getKey()},
      {"DataType", "BaseType", SearchType.CLASS.getKey()},
      {"Field", "Type", SearchType.CLASS.getKey()},
      {"Constant", "Type", SearchType.CLASS.getKey()},
      {"DataMap", "IntermediateClass", SearchType.CLASS.getKey()},
      {"DataMap", "DomainClass", SearchType.CLASS.getKey()},
      {"DataMap", "DomInstFactory", SearchType.CLASS.getKey()},
      {"DataMap", "IntInstFactory", SearchType.CLASS.getKey()},
      {"ContextInfo", "Type", SearchType.CLASS.getKey()},
      {"AdapterBinding", "FaultMappingClassName", SearchType.CLASS.getKey()},
      {"EnumType", "BaseType", SearchType.CLASS.getKey()},
      {"ExceptionType", "BaseType", SearchType.CLASS.getKey()},
      //NAME

      {"Interface", "Id", SearchType.NAME.getKey()},
      {"Interface", "DefaultServiceName", SearchType.NAME.getKey()},
      {"Interface", "BusinessInterfaceName", SearchType.NAME.getKey()},
      {"Operation", "Id", SearchType.NAME.getKey()},
      {"Operation", "ExecutionPolicyName", SearchType.NAME.getKey()},
      {"AdapterBinding", "InputMapName", SearchType.NAME.getKey()},
      {"AdapterBinding", "OutputMapName", SearchType.NAME.getKey()},
      {"AdapterBinding", "TargetServiceName", SearchType.NAME.getKey()},
      {"AdapterBinding", "TargetOperationName", SearchType.NAME.getKey()},
      {"Binding", "Name", SearchType.NAME.getKey()},
      {"EjbBinding", "MethodName", SearchType.NAME.getKey()},
      {"TuxedoBinding", "SvcName", SearchType.NAME.getKey()},
      {"TuxedoBinding", "IndirectSvcName", SearchType.NAME.getKey()},
      {"TuxedoBinding", "IndirectFmlField", SearchType.NAME.getKey()},
      {"WebServiceBinding", "MethodName", SearchType.NAME.getKey()},
      {"CompositeBinding", "ProcessName", SearchType.NAME.getKey()},
      {"CompositeBinding", "ExecutionServiceName", SearchType.NAME.getKey()},
      {"Service", "Name", SearchType.NAME.getKey()},
      {"EjbService", "JndiHomeLookupName", SearchType.NAME.getKey()},
      {"Fault", "Name", SearchType.NAME.getKey()},
      {"Parameter", "Name", SearchType.NAME.getKey()},
      {"Package", "Id", SearchType.NAME.getKey()},
      {"DataType", "Id", SearchType.NAME.getKey()},
      {"EnumType", "Id", SearchType.NAME.getKey()},
      {"ExceptionType", "Id", SearchType.NAME.getKey()},
      {"Field", "Name", SearchType.NAME.getKey()},
      {"Constant", "Name", SearchType.NAME.getKey()},
      {"DataMap", "Name", SearchType.NAME.getKey()},
      {"DataMap", "Substitute", SearchType.NAME.getKey()},
      {"DataMap", "Parent", SearchType.NAME.getKey()},
      {"ValueMap", "ToDomainDataMap", SearchType.NAME.getKey()},
      {"ValueMap", "ToIntermediateDataMap", SearchType.NAME.getKey()},
      {"EnumTypeValue", "Name", SearchType.NAME.getKey()},
      {"ContextInfo", "Name", SearchType.NAME.getKey()},

      //TEXT

      {"Interface", "Properties", SearchType.TEXT.getKey()},
      {"Operation", "Properties", SearchType.TEXT.getKey()},
      {"Parameter", "Properties", SearchType.TEXT.getKey()},
      {"CompositeBinding", "Version", SearchType.TEXT.getKey()},
      {"Interface", "Description", SearchType.TEXT.getKey()},
      {"Operation", "Description", SearchType.TEXT.getKey()},
      {"Operation", "DeprecatedDescription", SearchType.TEXT.getKey()},
      {"Output", "SimulationExpr", SearchType.TEXT.getKey()},
      {"Parameter", "Description", SearchType.TEXT.getKey()},
      {"Parameter", "DefaultValue", SearchType.TEXT.getKey()},
      {"Package", "Description", SearchType.TEXT.getKey()},
      {"WebService", "WebServiceURI", SearchType.TEXT.getKey()},
      {"WebService", "WebServiceStyle", SearchType.TEXT.getKey()},
      {"DataType", "Description", SearchType.TEXT.getKey()},
      {"EnumType", "Description", SearchType.TEXT.getKey()},
      {"ExceptionType", "Description", SearchType.TEXT.getKey()},
      {"Field", "Description", SearchType.TEXT.getKey()},
      {"Field", "InitValue", SearchType.TEXT.getKey()},
      {"Field", "InitMethod", SearchType.TEXT.getKey()},
      {"Field", "DeprecatedDescription", SearchType.TEXT.getKey()},
      {"Constant", "Description", SearchType.TEXT.getKey()},
      {"Constant", "Value", SearchType.TEXT.getKey()},
      {"Constant", "DeprecatedDescription", SearchType.TEXT.getKey()},
      {"DataMap", "Description", SearchType.TEXT.getKey()},
      {"ValueMap", "DomainDescription", SearchType.TEXT.getKey()},
      {"ValueMap", "IntermediateDescription", SearchType.TEXT.getKey()},
      {"EnumTypeValue", "Description", SearchType.TEXT.getKey()},
      {"EnumTypeValue", "DeprecatedDescription", SearchType.TEXT.getKey()},
      {"EnumTypeValue", "Value", SearchType.TEXT.getKey()},

      //CATEGORY
      {"Interface", "Category", SearchType.CATEGORY.getKey()},
      {"Operation", "Category", SearchType.CATEGORY.getKey()},
      {"Binding", "Category", SearchType.CATEGORY.getKey()},

      //RESOURCE
      {"Binding", "ResourceName", SearchType.RESOURCE.getKey()},
      {"Service", "ResourceName", SearchType.RESOURCE.getKey()},
      
      //PROPERTY
      {"Interface", "Properties", SearchType.PROPERTY.getKey()},
      {"Operation", "Properties", SearchType.PROPERTY.getKey()},
      {"Parameter", "Properties", SearchType.PROPERTY.getKey()},
      
      //Version search in AIF
      {"Package", "PackageVersion", SearchType.TEXT.getKey()},
      {"Package", "PackageVersionDescription", SearchType.TEXT.getKey()},
      {"Package", "CompatibilityHandlerClassName", SearchType.CLASS.getKey()},
      {"Interface", "CompatibilityHandlerClassName", SearchType.CLASS.getKey()},
      {"Operation", "CompatibilityHandlerClassName", SearchType.CLASS.getKey()},
   };

   /**
    * Maps a field name to the shared ModelObject used as the secondary reference when that field
    * matches on a primary model object; field names not in the map yield a null secondary.
    */
   private static final Map<String, ModelObject> s_SymbolicSecondaryReferences =
      new HashMap<String, ModelObject>();
   
   /**
    * Registers the three version-related field names from the table, so matches on them point at
    * Version.INSTANCE instead of null.
    */
   static
   {
      s_SymbolicSecondaryReferences.put("PackageVersion", Version.INSTANCE);
      s_SymbolicSecondaryReferences.put("PackageVersionDescription", Version.INSTANCE);
      s_SymbolicSecondaryReferences.put("CompatibilityHandlerClassName", Version.INSTANCE);
   }

   /**
    * Receives warnings from runSearchMethod when a getter cannot be found or invoked; the search
    * continues after logging.
    */
   private static final Logger LOGGER = Logger.getLogger(Search.class.getName());

   /**
    * Repository whose interface, package and data-map iterators drive the walk; set once in the
    * constructor and not null afterwards.
    */
   private FileRepository m_Rep = null;
   /**
    * Regex form of the caller's wildcard pattern, rebuilt by each doSearch.
    */
   private String m_SearchPattern = null;
   /**
    * Compiled from m_SearchPattern with or without CASE_INSENSITIVE; checkStr reads it, so it
    * holds a usable pattern only after doSearch has compiled it.
    */
   private Pattern m_Pattern = null;
   /**
    * SearchFields rows picked from s_SearchTable for the current search type; cleared and refilled
    * by each doSearch.
    */
   private List m_CurSearchList = new ArrayList();
   /**
    * ALL by default, which loadSearchTable treats as every table row.
    */
   private SearchType m_SearchType = SearchType.ALL;
   private boolean m_IsCaseSensitive = false;
   /**
    * Primary object whose scope the walk is in; getModelRefObject uses it as the primary of every
    * reference, so each walker sets it before searching an object's fields.
    */
   private Identifiable m_CurId = null;
   /**
    * Classes passed to include; empty means no limit. Entries are only ever added, so limits carry
    * over to later searches on the same instance.
    */
   private Set m_LimitToSet = new HashSet();
   /**
    * ModelReferences collected in walk order; duplicates are kept.
    */
   private List m_SearchResults = new ArrayList();
   /**
    * Property name to description map from the two-argument doSearch; it stays set for later
    * one-argument calls on the same instance.
    */
   private Map<String, String> aifPropertiesDescriptionsMap = null;

   /**
    * Rejects a null repository with CoreRuntimeException so the walkers can use m_Rep without
    * checks.
    */
   public Search(FileRepository fRep)
   {
      if (fRep != null)
      {
         m_Rep = fRep;
      }
      else
      {
         throw new CoreRuntimeException(LStr.make("expInvalidFileRepository"));
      }
   }

   public void setSearchType(SearchType searchType)
   {
      // A null argument resets the type to ALL rather than keeping the previous type.
      if (searchType != null)
      {
         m_SearchType = searchType;
      }
      else
      {
         m_SearchType = SearchType.ALL;
      }
   }

   /**
    * Takes effect at the next doSearch, where the pattern is compiled.
    */
   public void setCaseSensitive(boolean isCaseSensitive)
   {
      m_IsCaseSensitive = isCaseSensitive;
   }
   /**
    * Null is ignored. Parents that are not included are still walked to reach nested objects, e.g.
    * including only Operation still iterates every interface. The data type's fields, however, are
    * searched only when DataType itself is included.
    */
   public void include(Class limitTo)
   {
      if (limitTo != null)
      {
         m_LimitToSet.add (limitTo);
      }

   }

   /**
    * Converts the wildcard to a regex and rebuilds the field list. It then runs the three
    * top-level walks in the order interfaces, packages, data maps and returns the collected
    * references as an array in that order.
    */
   public ModelReference[] doSearch(String searchPattern)
   {

      // Only a null pattern is rejected, with CoreRuntimeException.
      if (searchPattern != null && (searchPattern.trim()).length() >= 0)
      {
         // "*" becomes ".*" and, on the next line, "?" becomes "."; other characters keep their
         // regex meaning. E.g. "get*Name?" becomes "get.*Name.", which, with find, matches
         // "getServiceNames" anywhere in a value.
         m_SearchPattern = searchPattern.replaceAll("\\*", "\\.*");
         m_SearchPattern = m_SearchPattern.replaceAll("\\?", "\\.");
      }
      else
      {
         throw new CoreRuntimeException(LStr.make("expInvalidSearchPattern", searchPattern));
      }
      //prepare search array
      m_CurSearchList.clear();
      // Results are cleared first so each call returns only its own matches.
      m_SearchResults.clear();
      // Must run before the walks because runSearchMethod iterates m_CurSearchList.
      loadSearchTable();
      // Case-insensitive matching is the default, since m_IsCaseSensitive starts false.
      if (m_IsCaseSensitive)
      {
         m_Pattern = Pattern.compile(m_SearchPattern);
      }
      else
      {
         m_Pattern = Pattern.compile(m_SearchPattern, Pattern.CASE_INSENSITIVE);
      }
      //main search loop
      searchInterfaces();
      // The order of these three calls fixes the order of the returned references.
      searchPackages();
      searchDataMaps();

      // Copies the raw list into a typed array; no matches give a zero-length array.
      ModelReference[] ret = new ModelReference[m_SearchResults.size()];
      Iterator resIter = m_SearchResults.iterator();
      int count = 0;
      while (resIter.hasNext())
      {
         ret[count++] = (ModelReference)resIter.next();
      }
      return ret;
   }

   /**
    * Stores the property description map so searchProperties also matches descriptions, then runs
    * the normal search.
    */
   public ModelReference[] doSearch(String searchPattern, Map<String, String> propsDesc)
   {
       aifPropertiesDescriptionsMap = propsDesc;
       return doSearch(searchPattern);
   }
   
   /**
    * Turns a table field name into its getter name, e.g. "ClassName" into "getClassName"; null or
    * blank input gives null.
    */
   private String getGetMethodName(String fieldName)
   {
      String ret = null;
      if (fieldName != null && fieldName.trim().length() > 0)
      {
         ret = "get" + fieldName.trim();
      }
      return ret;
   }

   /**
    * Keeps a row when its type key equals the current type's key, ignoring case and surrounding
    * blanks, or when the current type is ALL. With NAME, only the rows under the NAME heading are
    * taken. With ALL every row is taken, including both the TEXT and PROPERTY rows for the
    * Properties of Interface, Operation and Parameter.
    */
   private void loadSearchTable()
   {
      for (int i=0; i<s_SearchTable.length; i++)
      {
         if (((m_SearchType.getKey()).trim()).equalsIgnoreCase((s_SearchTable[i][2]).trim()) ||
            (m_SearchType.getKey()).trim().equalsIgnoreCase(SearchType.ALL.getKey()))
         {
            // runSearchMethod uses the class name and getter name to find the getter, and the
            // field name to label a match.
            SearchFields sf = new SearchFields();
            sf.m_ClassName = s_SearchTable[i][0];
            sf.m_MethodName = getGetMethodName(s_SearchTable[i][1]);
            sf.m_FieldName = s_SearchTable[i][1];
            m_CurSearchList.add(sf);
         }
      }
   }

   /**
    * With no included classes every class passes; otherwise only the exact Class objects added by
    * include pass, with no subclass or superclass matching.
    */
   private boolean isLimitTo(Class cls)
   {
      boolean ret = false;
      if (m_LimitToSet.size() > 0)
      {
         if (m_LimitToSet.contains (cls))
         {
            ret = true;
         }
      }
      else
      {
         ret = true;          // no types included explicitly, so all types are searched
      }
      return ret;
   }

   /**
    * An interface's own fields are searched only if Interface passes isLimitTo. Its operations,
    * services and artifacts are always walked, and each applies its own limit.
    */
   private void searchInterfaces()
   {
      Iterator intfIter = m_Rep.interfaceIterator();
      while (intfIter.hasNext())
      {
         Interface intf = (Interface)intfIter.next();
         // Set before the interface's own fields so matches there reference the interface as
         // primary.
         m_CurId = intf;
         if (isLimitTo(Interface.class))
         {
            runSearchMethod(intf);
         }
         // Sets m_CurId to each operation in turn, so bindings, parameters, faults and operation
         // artifacts report that operation as primary.
         searchOperations(intf);
         m_CurId = intf;             // in case some nested level searching changed it, eg Fault under Op under Intf
         searchServices(intf);
         searchArtifacts(intf);
      }
   }

   /**
    * Each operation becomes m_CurId before its own fields and its children are searched.
    */
   private void searchOperations(Interface intf)
   {
      Operation[] op = intf.getOperations();
      for (int i=0; i<op.length; i++)
      {
         m_CurId = op[i];
         if (isLimitTo(Operation.class))
         {
            runSearchMethod(op[i]);
         }
         searchBindings(op[i]);
         searchParameters(op[i]);
         searchFaults(op[i]);
         searchArtifacts(op[i]);
      }
   }

   private void searchArtifacts(ArtifactContainer ac)
   {
      // Does nothing if the container is null, Artifact is excluded by a limit, or there is no
      // generation data.
      if ((ac != null) && (isLimitTo(Artifact.class)))
      {
         GenerationData genData = ac.getGenerationData();
         if (genData != null)
         {
            searchArtifacts(genData.getArtifacts());
         }
      }
   }

   private void searchArtifacts(Artifact[] arts)
   {
      // Depth-first: each artifact's attributes are tested before its children are walked
      // recursively.
      if ((arts != null) && (arts.length > 0) && (isLimitTo(Artifact.class)))
      {
         for (int i = 0; i < arts.length; i++)
         {
            searchAttribute(arts[i]);
            if (arts[i].getChildrenSize() > 0)
            {
               searchArtifacts(arts[i].getChildren());
            }
         }
      }
   }

   /**
    * Filters attributes by name rather than through s_SearchTable, using the numeric value of the
    * search type.
    */
   private void searchAttribute(Artifact art)
   {
      boolean matchFound = false, classFound = false, nameFound = false;
      if ((art != null) && (isLimitTo(Artifact.class)))
      {
         Attribute[] attr = art.getAttributes();
         if (attr != null && attr.length > 0)
         {
            for (int j = 0; j < attr.length; j++)
            {
               matchFound = false;
               classFound = false;
               nameFound = false;
               int srchType = m_SearchType.getValue();
               // Value 0 accepts every attribute.
               if (srchType == 0)  // ALL
               {
                  matchFound = true;
               }
               else
               {
                  // The probes are the first four letters of "class", i.e. "clas", and the first
                  // three of "name", i.e. "nam", looked for in the lower-cased attribute name.
                  if(attr[j].getName().toLowerCase().contains("Class".toLowerCase().subSequence(0,4)))
                     classFound = true;
                  if(attr[j].getName().toLowerCase().contains("Name".toLowerCase().subSequence(0,3)))
                     nameFound = true;
                  // Value 1 takes names containing "clas"; 2 takes names containing "nam" but not
                  // "clas"; 3 takes names with neither; any other value takes none. E.g.
                  // "implClassName" counts only for 1, "serviceName" only for 2 and "description"
                  // only for 3.
                  if (srchType == 1 && classFound)  // search for only CLASS
                  {
                     matchFound = true;
                  }
                  if (srchType == 2 && !(classFound) && nameFound)  // search for only NAME
                  {
                     matchFound = true;
                  }
                  if (srchType == 3 && !(classFound) && !(nameFound))  // search for only TEXT
                  {
                     matchFound = true;
                  }
               }
               // The attribute value is matched through its toString text; the reference names the
               // attribute and uses the artifact as secondary.
               if (matchFound && checkStr(attr[j].getValue().toString()))
               {
                  m_SearchResults.add(getModelRefObject(attr[j].getName(), art));
               }
            }
         }
      }
   }

   /**
    * Bindings are searched under the operation as m_CurId; table rows naming either the binding's
    * class or its direct superclass apply to them.
    */
   private void searchBindings(Operation op)
   {
      Binding[] bind = op.getBindings();
      if (isLimitTo(Binding.class))
      {
         for (int i=0; i<bind.length; i++)
         {
            runSearchMethod(bind[i]);
         }
      }
   }

   /**
    * Services are searched with m_CurId restored to the interface.
    */
   private void searchServices(Interface intf)
   {
      Service[] serv = intf.getServices();
      if (isLimitTo(Service.class))
      {
         for (int i=0; i<serv.length; i++)
         {
            runSearchMethod(serv[i]);
         }
      }
   }

   /**
    * Both input and output parameters are searched, and only when Parameter is included or no
    * limit is set.
    */
   private void searchParameters(Operation op)
   {
      Parameter[] param = op.getInputParameters();
      if (isLimitTo(Parameter.class))
      {
         for (int i=0; i<param.length; i++)
         {
            runSearchMethod(param[i]);
         }
         param = op.getOutputParameters();
         for (int j=0; j<param.length; j++)
         {
            runSearchMethod(param[j]);
         }
      }
   }

   /**
    * A match on an operation's Fault references the operation as primary and the Fault object as
    * secondary.
    */
   private void searchFaults(Operation op)
   {
      Fault[] flt = op.getFaults();
      if (isLimitTo(Fault.class))
      {
         for (int i=0; i<flt.length; i++)
         {
            runSearchMethod(flt[i]);
         }
      }
   }

   /**
    * As with interfaces, a package's own fields depend on its limit, while its types are always
    * walked and each applies its own limit.
    */
   private void searchPackages()
   {
      Iterator pckgIter = m_Rep.pckgIterator();
      while (pckgIter.hasNext())
      {
         com.mellano.aif.datamodel.Package pckg = (com.mellano.aif.datamodel.Package)pckgIter.next();
         m_CurId = pckg;
         if (isLimitTo(com.mellano.aif.datamodel.Package.class))
         {
            runSearchMethod(pckg);
         }
         m_CurId = pckg;             // in case some nested level searching changed it, eg Field under DataType under Package
         searchDataTypes(pckg);
         searchEnumTypes(pckg);
         searchExceptionTypes(pckg);
      }
   }

   /**
    * Each data type becomes m_CurId, so its fields report the data type as primary. Fields are
    * searched only when DataType passes isLimitTo, since there is no separate Field check.
    */
   private void searchDataTypes(com.mellano.aif.datamodel.Package pckg)
   {
      DataType[] dTypes = pckg.getDataTypes();
      if (isLimitTo(DataType.class))
      {
         for (int i=0; i<dTypes.length; i++)
         {
            m_CurId = dTypes[i];
            runSearchMethod(dTypes[i]);
            searchAdtOrExceptionFields(dTypes[i]);
         }
      }
   }

   /**
    * Only DataType and ExceptionType supply fields; any other object leaves the empty array, so
    * nothing is searched.
    */
   private void searchAdtOrExceptionFields(PrimaryModelObject pmo)
   {
      Field[] fields = new Field[0];
      if (pmo instanceof DataType)
         fields = ((DataType)pmo).getFields();
      if (pmo instanceof ExceptionType)
         fields = ((ExceptionType)pmo).getFields();
      for (int i=0; i<fields.length; i++)
      {
         runSearchMethod(fields[i]);
      }
   }

   /**
    * Enum values are searched only when EnumType passes, and report their enum type as primary.
    */
   private void searchEnumTypes(com.mellano.aif.datamodel.Package pckg)
   {
      EnumType[] eTypes = pckg.getEnumTypes();
      if (isLimitTo(EnumType.class))
      {
         for (int i=0; i<eTypes.length; i++)
         {
            m_CurId = eTypes[i];
            runSearchMethod(eTypes[i]);
            searchEnumValues(eTypes[i]);
         }
      }
   }

   private void searchEnumValues(EnumType eType)
   {
      EnumTypeValue[] enumValues = eType.getValues();
      for (int i=0; i<enumValues.length; i++)
      {
         runSearchMethod(enumValues[i]);
      }
   }

   /**
    * Follows the same pattern as searchDataTypes, for exception types and their fields.
    */
   private void searchExceptionTypes(com.mellano.aif.datamodel.Package pckg)
   {
      ExceptionType[] eTypes = pckg.getExceptionTypes();
      if (isLimitTo(ExceptionType.class))
      {
         for (int i=0; i<eTypes.length; i++)
         {
            m_CurId = eTypes[i];
            runSearchMethod(eTypes[i]);
            searchAdtOrExceptionFields(eTypes[i]);
         }
      }
   }
   /**
    * Searches only the properties of Interface, Operation and Parameter. Each property is tested
    * on its description (when a map was given), its key and its value. A property whose
    * description and key both match is added twice, and each reference carries the property key as
    * sub-field name.
    */
   private void searchProperties(Properties prop, Object runObj)
   {
      ModelReference mref;
      if (runObj instanceof Interface || runObj instanceof Operation || runObj instanceof Parameter)
      {
         if (prop != null && !prop.isEmpty())
         {
            Enumeration keys = prop.keys();
            while (keys.hasMoreElements())
            {
               // Keys are converted with toString; for a non-String entry getProperty returns
               // null, which checkStr treats as no match.
               String curKey = keys.nextElement().toString();
               String propertyDesc = null;
               // Check if the search string is present in the Property Description for this Property,
               // using the descriptions map passed to doSearch
               if (aifPropertiesDescriptionsMap != null)
               {
                   propertyDesc = aifPropertiesDescriptionsMap.get(curKey);
                   if (propertyDesc != null && checkStr(propertyDesc))
                   {
                       mref = getModelRefObject("Properties", runObj);
                       mref.setSubFieldName(curKey);
                       m_SearchResults.add(mref);
                   }
               }
               // if present in key or value, add the property
               if (checkStr(curKey) || checkStr(prop.getProperty(curKey)))
               {
                   mref = getModelRefObject("Properties", runObj);
                   mref.setSubFieldName(curKey);
                   m_SearchResults.add(mref);
               }
            }
         }
      }
   }

   /**
    * Context info and value maps are searched only when DataMap passes isLimitTo, all with the
    * data map itself as primary.
    */
   private void searchDataMaps()
   {
      Iterator dMapIter = m_Rep.dataMapIterator();
      while (dMapIter.hasNext())
      {
         DataMap dMap = (DataMap)dMapIter.next();
         m_CurId = dMap;
         if (isLimitTo(DataMap.class))
         {
            runSearchMethod(dMap);
            searchContextInfo(dMap);
            searchValueMap(dMap);
         }
      }
   }

   /**
    * Walks the data map and then each ancestor through getParent, so inherited context info is
    * reported against the child map.
    */
   private void searchContextInfo(DataMap dataMap)
   {
      DataMap parent = dataMap;
      while (parent != null)
      {
         ContextInfo[] cxts = parent.getContexts();
         for (ContextInfo cxt : cxts) {
            runSearchMethod(cxt);
         }
         parent = parent.getParent();
      }
   }

   /**
    * Walks up the parent chain like searchContextInfo. It skips the value maps that the starting
    * data map lists as excluded, even when they come from an ancestor.
    */
   private void searchValueMap(DataMap dataMap)
   {
      dataMap.getExcludedMaps();
      DataMap parent = dataMap;
      while (parent != null)
      {
         ValueMap[] valueMaps = parent.getValueMaps();
         for (ValueMap vmap : valueMaps) {
            if (isExcludedVMap(dataMap, vmap) == false)
            {
               runSearchMethod(vmap);
            }
         }
         parent = parent.getParent();
      }
   }

   /**
    * Compares with equals against the starting map's exclusions; a null exclusion array excludes
    * nothing.
    */
   private boolean isExcludedVMap(DataMap dMap, ValueMap valueMap)
   {
      ValueMap[] excludedMaps = dMap.getExcludedMaps();
      if (excludedMaps != null)
      {
         for (ValueMap excludedMap : excludedMaps) {
            if (excludedMap.equals(valueMap)) return true;
         }
      }
      return false;
   }

   /**
    * Applies each SearchFields row whose class name matches the object's class or direct
    * superclass, finding the no-argument getter by name and invoking it reflectively. A Properties
    * field is handed to searchProperties. Any other result becomes text through String.valueOf, so
    * a null return becomes "null" and can itself match.
    */
   private void runSearchMethod(Object runObj)
   {
      Iterator lstIter = m_CurSearchList.iterator();
      while (lstIter.hasNext())
      {
         SearchFields sf = (SearchFields)lstIter.next();
         Class cls = runObj.getClass();
         //check for class type i.e. the class or its superclass, if both fail go to next one
         String clsNameStr = Str.suffix(cls.getName(), ".");
         // Only one superclass level is checked; rows naming a more distant ancestor never apply.
         String superClsNameStr = Str.suffix(cls.getSuperclass().getName(), ".");
         if (clsNameStr.equals((sf.m_ClassName).trim()) || superClsNameStr.equals((sf.m_ClassName).trim()))
         {
            try
            {
               Method m = cls.getMethod(sf.m_MethodName, (Class[])null);
               // Under ALL the table holds two Properties rows each for Interface, Operation and
               // Parameter, so searchProperties runs twice per such object and each matching
               // property is added once per run.
               if (sf.m_FieldName.equalsIgnoreCase("Properties"))
               {
                  Properties prop = (Properties)m.invoke(runObj, (Object[])null);
                  searchProperties(prop, runObj);
               }
               else
               {
                  String result = String.valueOf(m.invoke(runObj, (Object[])null));
                  if (checkStr(result))
                  {
                     m_SearchResults.add(getModelRefObject(sf.m_FieldName, runObj));
                  }
               }
            }
            catch (NoSuchMethodException ne)
            {
               // A missing getter is logged, and the remaining rows still run.
               LOGGER.log(LogLevel.WARNING, sf.m_MethodName, ne);
            }
            catch (InvocationTargetException ie)
            {
               //log the fact that method run failed
               LOGGER.log(LogLevel.WARNING, ie.getMessage(), ie);
            }
            catch (IllegalAccessException ile)
            {
               LOGGER.log(LogLevel.WARNING, ile.getMessage(), ile);
            }
         }
      }
   }

   /**
    * Uses find, so the pattern may match anywhere in the text; null text never matches.
    */
   private boolean checkStr(String strToMatch)
   {
      boolean found = false;
      if (strToMatch != null)
      {
         Matcher m = m_Pattern.matcher(strToMatch);
         if (m.find())
         {
            found = true;
         }
      }
      return found;
   }

   /**
    * Create a model reference object which points back to the current model object being examined when a match occurred,
    * with field name for primary reference.
    * For primary model objects (Interface, Operation, Package, DataType, EnumType, ExceptionType, DataMap)
    * the secondary reference is the symbolic reference registered for the field name, if any;
    * for all other objects it is the object itself.
    *
    * @param fldName the name of the Field in the current ModelObject which matched the search pattern.
    * @param modelObj the current (secondary) model object which points back to the primary object being examined when match occurred.
    * @return the ModelReference object constructed with above specifications.
    */
   private ModelReference getModelRefObject(String fldName, Object modelObj)
   {
      ModelReference mr = new ModelReference(m_CurId, null, fldName);

      if (modelObj instanceof Interface || modelObj instanceof Operation
              || modelObj instanceof com.mellano.aif.datamodel.Package
              || modelObj instanceof DataType || modelObj instanceof EnumType
              || modelObj instanceof ExceptionType || modelObj instanceof DataMap)
      {
         // The primary is always m_CurId, whatever object actually matched. E.g. a match on
         // "PackageVersion" of a Package gets Version.INSTANCE as secondary, while a match on its
         // "Description" gets null.
         mr.setSecondary(getSymbolicSecondaryReference(fldName));
      }
      else
      {
         mr.setSecondary((ModelObject)modelObj);
      }
      return mr;
   }

   static private ModelObject getSymbolicSecondaryReference(String fldName)
   {
      return s_SymbolicSecondaryReferences.get(fldName);
   }

   /**
    * One table row prepared for the current search: the class simple name to match, the getter
    * name to call, and the field name reported in the reference.
    */
   private static class SearchFields
   {
      String m_ClassName;
      String m_MethodName;
      String m_FieldName;
   }
}
