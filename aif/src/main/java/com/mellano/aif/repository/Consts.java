/*
 * Exposes fixed string keys as public static final fields with no behaviour or state. Each is
 * initialized from a literal, so it is a compile-time constant that the Java compiler copies into
 * every class using it; a changed value takes effect there only after those classes are
 * recompiled. Most values repeat the field name, but some differ from it or repeat another field's
 * value, and a few are not element-like names.
 */
package com.mellano.aif.repository;

/**
      The purpose of this class is to provide constant strings used by the
      repository for usage in DOM based queries.  Accessing these constants is
      required to avoid typos in string literals which are silent and otherwise
      difficult to detect.
 */

public class Consts
{
    /**
     * As strings these keys compare by exact, case-sensitive text, so singular and plural pairs
     * such as Annotation and Annotations, used throughout this class, are unrelated keys.
     */
    public static final String Annotations               = "Annotations";
    public static final String Annotation                = "Annotation";
    public static final String AppFramework              = "AppFramework";
    public static final String AsyncOutput				 = "AsyncOutput";
    public static final String AsyncOutputParameters     = "AsyncOutputParameters";
    public static final String AuthorizationService      = "AuthorizationService";
    public static final String BaseType                  = "BaseType";
    public static final String BaseCustomizationLevel    = "BaseCustomizationLevel";
    public static final String BeginsConversation        = "BeginsConversation";
    public static final String Bindings                  = "Bindings";
    public static final String BulkOperation             = "BulkOperation";
    public static final String BulkOperationId           = "BulkOperationId";
    public static final String BusinessInterface         = "BusinessInterface";
    public static final String BusinessInterfaceName     = "BusinessInterfaceName";
    public static final String Category                  = "Category";
    /**
     * Java reads a simple name that could be a variable or a type as the variable, so inside this
     * class Class and Properties in an expression mean these fields, not java.lang.Class or
     * java.util.Properties.
     */
    public static final String Class                     = "Class";
    public static final String ClassName                 = "ClassName";
    /**
     * Differs from ClassName only in the case of its first letter, which makes it a separate key
     * from both fields above.
     */
    public static final String className                 = "className";
    public static final String CompatibilityHandlerClassName
                                                         = "CompatibilityHandlerClassName";
    public static final String Configured                = "Configured";
    public static final String Constants                 = "Constants";
    public static final String Constant                  = "Constant";
    public static final String DataType                  = "DataType";
    public static final String DateModified              = "DateModified";
    public static final String DefaultService            = "DefaultService";
    public static final String DefaultServiceName        = "DefaultServiceName";
    public static final String DefaultValue              = "DefaultValue";
    public static final String Deprecated                = "Deprecated";
    public static final String DeprecatedByMe            = "DeprecatedByMe";
    public static final String DeprecatedDescription     = "DeprecatedDescription";
    /**
     * The same text is also held by DepSinceRelease further down, while SinceRelease is a
     * different key.
     */
    public static final String DeprecatedSinceRelease    = "DeprecatedSinceRelease";
    public static final String Description               = "Description";
    public static final String DirtySupported            = "DirtySupported";
    public static final String EnumType					 = "EnumType";
    public static final String EnumValue                 = "EnumValue";
    public static final String EnumValues                = "EnumValues";
    public static final String GenerateJavaEnum          = "GenerateJavaEnum";
    public static final String ErrorHandlerClass         = "ErrorHandlerClass";
   
    /**
     * The value spells out ExecutionServiceName, so searching data for the field name ExecSvcName
     * finds nothing.
     */
    public static final String ExecSvcName		   = "ExecutionServiceName";
    public static final String ExecutionPolicyName       = "ExecutionPolicyName";
   
    public static final String ExceptionClassName        = "ExceptionClassName";
    public static final String ExceptionType             = "ExceptionType";
    public static final String ExternalProviders         = "ExternalProviders";
    public static final String ExternalType              = "ExternalType";
    public static final String Faults                    = "Faults";
    public static final String Fields                    = "Fields";
    public static final String Final                     = "Final";
    public static final String HomeClassName   			 = "HomeClassName";
    public static final String Id                        = "Id";
    public static final String Implementation            = "Implementation";
    public static final String ImplServices              = "ImplServices";
    public static final String IndirectFmlField          = "IndirectFmlField";
    public static final String IndirectSvcName           = "IndirectSvcName";
    public static final String Initialization            = "Initialization";
    public static final String InitValue                 = "InitValue";
    public static final String InitMethod                = "InitMethod";
    public static final String Inputs                    = "Inputs";
    public static final String Input					 = "Input";
    public static final String InputMapName              = "InputMapName";
    public static final String InputParameters           = "InputParameters";
    public static final String Interface	             = "Interface";
    public static final String InvalidDefaultServices    = "InvalidDefaultServices";
    public static final String InitDefaultLogger    	 = "InitDefaultLogger";
    /**
     * These two hold version numbers as text rather than names; as strings, "5" or "5.00" would
     * not equal "5.0".
     */
    public static final String Java_Version_1_4          = "1.4";
    public static final String Java_Version_5_0          = "5.0";
   	public static final String JndiHomeLookupName 		 = "JndiHomeLookupName";
    public static final String Key                       = "Key";
    public static final String Level                     = "Level";
    public static final String Logging                   = "Logging";
    public static final String Message                   = "Message";
    public static final String MessageHandler			 = "MessageHandler";
    public static final String MessagePropertiesAdvisor	 = "MessagePropertiesAdvisor";
    public static final String MethodName                = "MethodName";
    public static final String Mutable                   = "Mutable";
    public static final String Name                      = "Name";
    public static final String OldStyleAVo  			 = "OldStyleAVo";
    public static final String Operation                 = "Operation";
    public static final String Operations                = "Operations";
    public static final String OperationInputsClassName  = "OperationInputsClassName";
    public static final String OperationResultsClassName = "OperationResultsClassName";
    public static final String Outputs                   = "Outputs";
    public static final String Output                    = "Output";
    public static final String OutputMapName             = "OutputMapName";
    public static final String OutputParameters          = "OutputParameters";
    public static final String PackageVersion            = "PackageVersion";
    public static final String PackageVersionDescription = "PackageVersionDescription";
    public static final String ParameterOrder            = "ParameterOrder";
    public static final String ParamsBlockInputs         = "ParamsBlockInputs";
    public static final String ParamsBlockResults        = "ParamsBlockResults";
    public static final String PrimaryProvider           = "PrimaryProvider";
    public static final String ProcessName               = "ProcessName";
    public static final String Property                  = "Property";
    public static final String Properties                = "Properties";
    public static final String Provider                  = "Provider";
    public static final String ReadOnly                  = "ReadOnly";
    public static final String ReadOnlyByMe              = "ReadOnlyByMe";
    public static final String Release                   = "Release";
    /**
     * Holds the same text as DeprecatedSinceRelease, so either field matches the same key;
     * changing one value without the other would split them.
     */
    public static final String DepSinceRelease           = "DeprecatedSinceRelease";
    public static final String Required                  = "Required";
    public static final String ResourceName              = "ResourceName";
    public static final String RemoteClassName 			 = "RemoteClassName";
    public static final String RuntimeVersion            = "RuntimeVersion";
    public static final String SamServiceName            = "SamServiceName";
    public static final String Service                   = "Service";
    public static final String ServiceNavigator          = "ServiceNavigator";
    public static final String ResourceSuffix            = "ResourceSuffix";
    public static final String Services                  = "Services";
    public static final String Simulate                  = "Simulate";
    public static final String Simulation                = "Simulation";
    public static final String SimulationExpr            = "SimulationExpr";
    public static final String SinceRelease              = "SinceRelease";
    public static final String Status                    = "Status";
    public static final String SvcName                   = "SvcName";
    public static final String SyncOutputParameters      = "SyncOutputParameters";
    public static final String TargetOperationName       = "TargetOperationName";
    public static final String TargetServiceName         = "TargetServiceName";
    public static final String Type                      = "Type";
    /**
     * Angle brackets are not allowed in XML element names, so this value can never equal a real
     * element name.
     */
    public static final String UnknownTag                = "<unknown>";
    public static final String Usage                     = "Usage";
    public static final String Value                     = "Value";
    public static final String WebServiceStyle           = "WebServiceStyle";
    public static final String WebServiceURI             = "WebServiceURI";
    public static final String WSProxyClassName          = "WSProxyClassName";
    public static final String FaultMappingClassName     = "FaultMappingClassName";
   
    /**
     * A three-character separator; '@' is not a regular-expression metacharacter, so String.split
     * can take this value unescaped.
     */
    public static final String FieldTagSep               = "@@@";
    // The class names
    public static final String IntermediateClass	     = "IntermediateClass";
    public static final String DomainClass	             = "DomainClass";
    /**
     * Shares the text Type with the Type field above, so both name one key, even though the other
     * class-name fields here use their own names as values.
     */
    public static final String TypeClass	             = "Type";
    /**
     * The values are shortened forms, DomInstFactory and IntInstFactory, so they do not repeat the
     * field names.
     */
    public static final String DomainInstFactoryClassName = "DomInstFactory";
    public static final String IntInstFactoryClassName   = "IntInstFactory";
    
    /**
     * Values are the bare words Substitute and Parent, without the DataMap suffix that the field
     * names carry.
     */
    public static final String SubstituteDataMap         = "Substitute";
    public static final String ParentDataMap             = "Parent";
    
    public static final String DomainSubDataMap          = "ToDomainDataMap";
    public static final String IntSubDataMap             = "ToIntermediateDataMap";
    // The intermediate query-related DOM elements
    public static final String IntCondition 			 = "IntCondition";
    /**
     * The intermediate keys mirror the domain keys below one for one, differing only in the Int or
     * Dom prefix; IntExpr's value is the longer IntExpression.
     */
    public static final String IntPageCond 				 = "IntPageCond";
    public static final String IntPageNumber 			 = "IntPageNumber";
    public static final String IntPageSize 				 = "IntPageSize";
    public static final String IntExpr     				 = "IntExpression";
    public static final String IntFilter   				 = "IntFilter";
    
    // The domain query-related DOM elements
    public static final String DomCondition 			 = "DomCondition";
    /**
     * DomExpr likewise expands to DomExpression, while the shared Expr below carries no prefix at
     * all.
     */
    public static final String DomPageCond 				 = "DomPageCond";
    public static final String DomPageNumber 			 = "DomPageNumber";
    public static final String DomPageSize 				 = "DomPageSize";
    public static final String DomExpr     				 = "DomExpression";
    public static final String DomFilter   				 = "DomFilter";
    
    // Common 
    public static final String Expr          			 = "Expression";

    
    public static final String DomainDescription         = "DomainDescription";
    /**
     * Here the prefix is spelled out in the value, IntermediateDescription, unlike the
     * Int-prefixed query keys above.
     */
    public static final String IntDescription            = "IntermediateDescription";
    
 	//Artifact Generator Constants.
    
    public static final String ProviderProfile         = "ProviderProfile";
    
    /**
     * Plural and singular forms, Artifacts and Artifact, Attributes and Attribute, are separate
     * keys.
     */
    public static final String GenerationData  = "GenerationData";
    
    public static final String Artifacts  = "Artifacts";

    public static final String Artifact   = "Artifact";
    
    public static final String Selected   = "Selected";
    
    public static final String Attributes = "Attributes";
    
    public static final String Attribute  = "Attribute";
   
    /**
     * This value and ProjectPrefsFile below are dotted lowercase strings sharing an aif prefix, a
     * different form from the capitalised names in the rest of the class.
     */
    public static final String GenerationClasspathPN = "aif.artifactgen.cp";
    
    public static final String ProjectPrefsFile = "aif.preferences.path";
    
    // DOM element names for auxiliary, inherited and extended interfaces and operations.
    
    public static final String AuxInterfaces = "AuxInterfaces";
    
    public static final String AuxInterface = "AuxInterface";
    
    public static final String AuxOperations = "AuxOperations";
    
    public static final String AuxOperation = "AuxOperation";
    
    /**
     * The value is lowercase abstract, which is a Java keyword; the field name Abstract is legal
     * only because keywords are case-sensitive.
     */
    public static final String Abstract = "abstract";
    
    /**
     * The inherited and extended keys come in plural and singular pairs like the aux keys above,
     * each pair being two distinct strings.
     */
    public static final String InheritedOperations = "InheritedOperations";
    
    public static final String InheritedOperation = "InheritedOperation";
    
    public static final String ExtendedInterfaces = "ExtendedInterfaces";
    
    public static final String ExtendedInterface = "ExtendedInterface";
    
    // Project file constants
    public static final String AifProject = "AifProject";
    /**
     * Version shares no value with RuntimeVersion or PackageVersion; each of the three is its own
     * key.
     */
    public static final String Version = "Version";
    /**
     * Distinct from BaseCustomizationLevel; exact string comparison never lets one key match the
     * other.
     */
    public static final String CustomizationLevel = "CustomizationLevel";
    
    
}
