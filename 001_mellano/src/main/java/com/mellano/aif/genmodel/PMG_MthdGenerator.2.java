package com.mellano.aif.genmodel;

import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.RelationalDataMapHelper;
import mellano.epi.datamanager.ValueMapApplier;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.DefaultValue;
import com.mellano.aif.datamodel.OmdObject;
import com.mellano.aif.datamodel.SOM;
import com.mellano.aif.datamodel.Validation;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapRelationalDataMap;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataMap;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.reflect.ReflectionManagerBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class PMG_MthdGenerator  extends ProgressEventDispatcher
{
   private  ReflectionManager   reflectMgr      = null;
   private  static            int   currMthdId  = 1;

   private  GEN_Buffer   vMapMthdsBuf    = new GEN_Buffer();
   private  GEN_Buffer   applyMthdCaseBuf= new GEN_Buffer();
   private  GEN_Buffer   applyMthdHeadBuf= new GEN_Buffer();

   private  PMG_DMapData   dmapInfo;
   private  PMG_VMapData   vmapInfo;
   private  PMG_MthdData   mthdInfo;

   private  String         outDir;
   private  boolean        doUnknownSpecial;
   private  PrintWriter    applierCls;

   protected  SOM        mapStorage= null;

  //====================================================
  //   One-time create for initialization
  //====================================================
	/**
	 * Find all the DataMap objects in the current project, and create
	 * data in the form needed by this class.
	 */
	private void
	convertDataMaps()
	{
		ArrayList<SnapDataMap> subDMs = new ArrayList<SnapDataMap>();
		List<OmdObject> objs = getAllDataMaps();
		for( int i= 0, n= objs.size(); i < n; i++)
		{
			SnapDataMap	dm = (SnapDataMap) objs.get( i);

			dm.setReflectionManager( reflectMgr);
         dm.setDomainClass( dm.getDomainClass());
         if( dm.getBizClass() == null) {
            reportError( dm, LStr.make( "expClassNotFoundInClassPath",
                                        dm.getDomainClass()
                                     ).toString());
         }

         dm.setIntermediateClass( dm.getIntermediateClass());
         if( dm.getIntClass() == null) {
            reportError( dm, LStr.make( "expClassNotFoundInClassPath",
                                        dm.getIntermediateClass()
                                      ).toString());
         }
		}

      // Now check for substitution
      //
      for( int i= 0, n= objs.size(); i < n; i++)
      {
         SnapDataMap dm = (SnapDataMap) objs.get( i);

         SnapDataMap sdm = (SnapDataMap) dm.getSubstitute();
         if( sdm != null) {
            if( DAM.isValidSubstitute( dm)) {
               sdm.setReplacement( dm);            // tell substitute datamap of replacement datamap
               subDMs.add( sdm);                   // there may be more than one substitute lined up
            } else {
               reportError( dm,
                  LStr.make( "expIbvalidSubDM", dm.toString(), sdm.toString()).toString());
            }
         }
      }

      for( int i=0, n= subDMs.size(); i < n; i++)
      {
         final SnapDataMap map = (SnapDataMap) subDMs.get(i);
         SnapDataMap replacement = map.getReplacement();
         SnapDataMap prvReplacement;
         do
            {
               prvReplacement = replacement;
               replacement = prvReplacement.getReplacement();
            } while( replacement != null);

         map.setReplacement( prvReplacement);

      }
	}

	/**
	 * Actually skips over everything until it reached the next keyword that identified
	 * a new DataMap.  That way it always skips any relational datamap first as well as
	 * other items that are located above the next DataMap in the DAD file.
	 * 
	 * @param	brCurrentXML	the BufferedReader to use from the current DAD file
	 * @param	writer	the streamwriter which should contain the output DAD file
	 */
	private void
	skipOverExistingDataMapXMLBlock(
      final BufferedReader brCurrentXML,
      final OutputStreamWriter writer)
      throws IOException
	{
		String	line = null;
		boolean	endOfDataMap = false;
		while( (endOfDataMap == false)
		&& ((line = brCurrentXML.readLine()) != null))
		{
			final String classType = extractAttribute( line, "class");

			if( classType.equals( "mellano.epi.datamanager.DataMap")
			|| classType.equals( "mellano.epi.datamanager.RelationalDataMap"))
				endOfDataMap = true;
			else
			if( line.indexOf( "</epi:objectList>") != -1)
				endOfDataMap = true;
		}

		if( line == null)
			throw new IOException(
				LStr.make( "msgPMXMLBlockMissingCurrentDMXML").toString());

		writer.write( "\n");
		writer.write( line);
		writer.write( "\n");
	}

	/**
	 * Return a list of all the DataMap objects that are available in the
	 * current mapping storage.
	 * @return	a list of all the DataMap objects in the current project
	 */
	private List<OmdObject>
	getAllDataMaps()
	{
      ArrayList<OmdObject> allMaps = new ArrayList<>();
      allMaps.addAll( mapStorage.getObjects( SnapDataMap.class));
      allMaps.addAll( mapStorage.getObjects( SnapXmlDataMap.class));
      allMaps.addAll( mapStorage.getObjects( SnapRelationalDataMap.class));
      return allMaps;
	}

   private void
   addApplyMthdToApplierCls(
   )
   {
      applierCls.print( applyMthdHeadBuf.toString());
      applierCls.print( applyMthdCaseBuf.toString());
   }

	private void
	addVMapMthdsToApplierCls()
	{
		if( vMapMthdsBuf.length() > 0)
			applierCls.write( vMapMthdsBuf.toString());
	}

   private String
   getOutDir()
   {
      return  outDir;
   }

   private void
   setOutDir( String  outDir)
   {
      this.outDir = outDir;
   }

   public void
   setDoUnknownSpecial( boolean   doUnknownSpcl)
   {
      doUnknownSpecial = doUnknownSpcl;
   }

  //====================================================
  //   Main Entry
  //====================================================
   static boolean    // is composite type ?
   isCompositeType(  JavaClass cls)
   {
      return  cls.isArray() || cls.isCollection();
   }

   private int
   emit(
      final String outDir,
      final Set<SnapDataMap> listOfDataMapsToBuild)
      throws IOException, AIFDataMapException
   {
      // Check for existence of the required classes
      if(  reflectMgr.getNamedClass( "void")                            == null
      ||   reflectMgr.getNamedClass( ReflectionManagerBase.encodedClsStrCN)  == null
      ||   reflectMgr.getNamedClass( ReflectionManagerBase.xmlElmntClsStrCN) == null
      ||   reflectMgr.getNamedClass( ReflectionManagerBase.objectClsStrCN)   == null
      ||   reflectMgr.getNamedClass( ReflectionManagerBase.collectionClsStrCN) == null
      ) {
         System.err.println( LStr.make( "msgPMCannotFindClasses").toString());
         System.err.println( "\tvoid");
         System.err.println( "\tmellano.epi.domains.EncodedStringType$EncodedString");
         System.err.println( "\tmellano.epi.xml.internal.XmlElementCls");
         System.err.println( "\tjava.lang.Object");
         System.err.println( "\tjava.util.Collection");
         System.err.println( "\tjava.lang.String");
         System.err.println( "\tjava.util.Date");
         return  2;
      }

      int ret = 0;
      setOutDir( outDir);      // remember output directory
      final List<OmdObject> dms;
      if(listOfDataMapsToBuild.size() > 0) {
         dms = new ArrayList<OmdObject>(listOfDataMapsToBuild);
      } else {
         dms  = getAllDataMaps();
      }
      int numDataMaps = dms.size();
      numDataMaps = Math.max( numDataMaps, 1);   // cover the case of 0
      int nthMap  = 1;
      for( int i=0,n= dms.size(); i < n; i++)
      {
         final SnapDataMap   dMap  = (SnapDataMap) dms.get( i);
         nthMap++;
         int percentDone= nthMap * 100 / numDataMaps;
         setProgress( percentDone, dMap.getObjName());

         try {
            ret = processDataMap( dMap);
         } catch( Exception ex) {
            reportError( dMap, LStr.make( "msgPostMappingProccessingError", dMap.getName()).toString(),ex);
        	 dmapInfo = null;
            vMapMthdsBuf.clear();
            applyMthdCaseBuf.clear();
         }
      }

      return  ret;

   }//emit

   //====================================================
   //   Generate  ValueMapApplierCls
   //====================================================

   private int
   createValueMapApplierCls(
      final String path
   )
      throws IOException, AIFDataMapException
   {
      // Create the folder needed and the file within the folder for this file.
      int ret = 0;
      File  filePath= new File( path);     // get the root path for the file generation
      StringTokenizer   tokenizer= new StringTokenizer( dmapInfo.packageName, ".");
      while( tokenizer.hasMoreElements()) {
         String   elem= (String) tokenizer.nextElement();
         filePath = new File( filePath, elem);
      }
      filePath.mkdirs();
      // Now all the folders for this file exist inside the current path

      File aplrClsFile = new File( filePath, dmapInfo.applierClsName + ".java");
      FileWriter fw = new FileWriter( aplrClsFile);
      applierCls = new PrintWriter( fw);
      if( applierCls == null) {
         throw new AIFDataMapException( dmapInfo.dMap, null,
            LStr.make( "msgPMCannotCreateFile", aplrClsFile.toString()).toString()
         );
      }

      String   intrfs= ValueMapApplier.class.getName();
      if( dmapInfo.needSetKeyAtrFunc == true) {
         intrfs += ", " + RelationalDataMapHelper.class.getName();
      }

      applierCls.println( "//");
      applierCls.println( "// DO NOT EDIT THIS FILE");
      applierCls.println( "// It is generated by postmapping tool");
      applierCls.println( "//");
      applierCls.println();
      applierCls.println( "package " + dmapInfo.packageName + ";");
      applierCls.println();
      applierCls.println( "import java.util.*;");
      applierCls.println( "import java.math.BigInteger;");
      applierCls.println( "import java.math.BigDecimal;");
      applierCls.println( "import mellano.epi.datamanager.*;");
      applierCls.println( "import mellano.epi.mapping.*;");
	   applierCls.println( "import com.mellano.aif.mapping.DatamapContext;");
      applierCls.println();
      applierCls.println( "public class");
      applierCls.println( dmapInfo.applierClsName);
      applierCls.println( "   implements " + intrfs);
      applierCls.println( "{");
      if( doUnknownSpecial)
      {
         if( reflectMgr.getNamedClass( "mellano.oms.infra.Uti") == null) {
            // not OMD
            applierCls.println(
                 "   private static final int __unknownIntCN = (Integer.MIN_VALUE + 1);\n"
               + "   private static final double __unknownDblCN = Double.NaN;\n"
               + "\n"
               + "   private static boolean\n"
               + "   isUnknown( int val)\n"
               + "   {\n"
               + "      return (val == __unknownIntCN);\n"
               + "   }\n"
               + "\n"
               + "   private static boolean\n"
               + "   isUnknown( double val)\n"
               + "   {\n"
               + "      return Double.isNaN( val);\n"
               + "   }\n"
               + "\n"
            );
         } else {
            PMG_Constants.UnknownIntValue  = "mellano.oms.infra.Uti.unknownIntCN";
            PMG_Constants.UnknownDblValue  = "mellano.oms.infra.Uti.unknownDoubleCN";
            PMG_Constants.UnknownCompExpr  = "mellano.oms.infra.Uti.unknown( ";
         }
      }

      String   fullApplierClsName= dmapInfo.packageName + "." + dmapInfo.applierClsName;
      dmapInfo.dMap.setApplierClassName( fullApplierClsName);

      return  ret;

   }  //  createValueMapApplierCls()

   private void
   closeValueMapApplierCls()
   {
      applierCls.println( "         default:");
      applierCls.println( "            String msg = mellano.epi.datamanager.Msg.def.get( mellano.epi.datamanager.Msg.expNoSuchVMMethodCN);");
      applierCls.println( "            throw new DataMapException( msg);");
      applierCls.println( "      }");      // end of switch
      applierCls.println( "   }");     // end of applyValueMap() function

      if( dmapInfo.needFkToObjFunc)
         emitFkeyToObjFuncAndDmgrFld( applierCls);
      else if ( dmapInfo.needSetKeyAtrFunc)
         emitMapKeyAtrFunc( applierCls, dmapInfo);

      applierCls.println( "   public int getPageSize( Direction dir)");
      applierCls.println( "      throws Exception");
      applierCls.println( "   {");
      if( (dmapInfo.intPageSize == null) && (dmapInfo.domPageSize == null)) {
         applierCls.println( "      return 0;");
      } else {
         if( dmapInfo.intPageSize == null) {
            dmapInfo.intPageSize = "0";
         }
         if( dmapInfo.domPageSize == null) {
            dmapInfo.domPageSize = "0";
         }

         applierCls.println( dmapInfo.ctxVars.toString());   // context variables. (e.g., operation name)
         applierCls.println( "      if( dir == Direction.intermediateToBizCN) {");
         applierCls.println( "         return " + dmapInfo.intPageSize + ";");
         applierCls.println( "      }");
         applierCls.println( "      return " + dmapInfo.domPageSize  + ";");
      }
      applierCls.println( "   }");



      applierCls.println();
      applierCls.println( "   public int getPageNumber( Direction dir)");
      applierCls.println( "      throws Exception");
      applierCls.println( "   {");
      if( (dmapInfo.intPageNum == null) && (dmapInfo.domPageNum == null)) {
         applierCls.println( "      return 0;");
      } else {
         if( dmapInfo.intPageNum == null) {
            dmapInfo.intPageNum = "0";
         }
         if( dmapInfo.domPageNum == null) {
            dmapInfo.domPageNum = "0";
         }

         applierCls.print( dmapInfo.ctxVars.toString());   // context variables. (e.g., operation name)
         applierCls.println( "      if( dir == Direction.intermediateToBizCN) {");
         applierCls.println( "         return " + dmapInfo.intPageNum + ";");
         applierCls.println( "      }");
         applierCls.println( "      return " + dmapInfo.domPageNum  + ";");
      }
      applierCls.println( "   }");

      applierCls.println();
      applierCls.println( "   public boolean isPageConditionMet(Object obj, Direction dir)");
      applierCls.println( "      throws Exception");
      applierCls.println( "   {");
      if( (dmapInfo.intPageCond == null) && (dmapInfo.domPageCond == null)) {
         applierCls.println( "      return true;");
      } else {
         if( dmapInfo.intPageCond == null) {
            dmapInfo.intPageCond = "true";
         }
         if( dmapInfo.domPageCond == null) {
            dmapInfo.domPageCond = "true";
         }

         applierCls.print( dmapInfo.ctxVars.toString());   // context variables. (e.g., operation name)
         applierCls.println( "      if( dir == Direction.intermediateToBizCN) {");
         applierCls.println( "         " + dmapInfo.intClsName + " myObj = (" + dmapInfo.intClsName + ")obj;");
         applierCls.println( "         return " + dmapInfo.intPageCond + ";");     // intermediate condition
         applierCls.println( "      } else {");
         applierCls.println( "         " + dmapInfo.domClsName + " myObj = (" + dmapInfo.domClsName + ")obj;");
         applierCls.println( "         return " + dmapInfo.domPageCond  + ";");       // domain condition
         applierCls.println( "      }");
      }
      applierCls.println( "   }");


      applierCls.println();

      if( dmapInfo.datapathsBuf.length() > 0)
         applierCls.write( dmapInfo.datapathsBuf.toString());

      applierCls.println( "}");   // end of class

      // Close and free resources
      applierCls.close();
      applierCls = null;
   }

   private int
   processDataMap(
      final SnapDataMap   dMap
   )
      throws IOException, AIFDataMapException
   {
      int ret  = 0;

      currMthdId = 1;      // For every data map, we start with method identifier of 1

      // » if already has applier -> skip to next map
      //
      if( dMap.getApplierClassName() != null)
         return  ret;

     	try
     	{
			DAM.validateAttributeExpressions( dMap);
     	} catch( AIFDataMapException ex) {
     		throw new AIFDataMapException( dMap, null,
              LStr.make( "msgPMFailedProcessingValidataionsDefaultValues",
                         dMap.toString()).toString(),
              ex
            );
     	}

      // » If has parent -> generate applier for parent first
      //
      final SnapDataMap   parent= (SnapDataMap) dMap.getParent();
      if( parent != null)
      {
         // recursively check if has parent and call processDataMap again
         //
         if(  (ret = processDataMap( parent)) != 0)
            throw new AIFDataMapException( parent, null,
               LStr.make( "msgPMFailedProcessParent", dMap.toString()).toString()
            );

         if(    (parent.getValueMaps() != null)    // if parent has value maps
   	        )
         {
            // the parent's value maps use two method identifiers each
            currMthdId = 1 + 2 * parent.getValueMaps().length;
         }

         DAM.claimInheritance( dMap);     // assign needed inherited attributes
      }

      dmapInfo= new PMG_DMapData();
      if( (ret = dmapInfo.setDMapInfo( dMap,  reflectMgr)) !=  0)
         return  ret;

      if( (ret = createValueMapApplierCls( getOutDir())) !=  0)
         return  ret;

      //  For each value map ... create the 2 functions used
      ValueMap[] vMaps = dMap.getValueMaps();
      for( int i=0; ((vMaps != null) && (i < vMaps.length)); i++)
      {
         try {
            ret = processValueMap( (SnapValueMap)vMaps[i]);
         } catch( AIFDataMapException ex) {
            throw new AIFDataMapException( vMaps[i].getOwner(), vMaps[i],
               LStr.make( "msgPMValueMapError", vMaps[i].toString()).toString(),
               ex
            );
         } catch( Exception ex) {
            throw new AIFDataMapException( vMaps[i].getOwner(), vMaps[i],
               LStr.make( "msgPMValueMapError", vMaps[i].toString()).toString(),
               ex
            );
         }
      } // end of for

      // Emit domain and intermediate validations and defaults
      final Validation[] domVals = dMap.getDomainValidations();
      if( (domVals != null) && (domVals.length > 0)) {
         genValidationMethod( dMap, dmapInfo.domClsName, domVals,  0);
      }
      final Validation[] intVals = dMap.getIntermediateValidations();
      if( (intVals != null) && (intVals.length > 0)) {
         genValidationMethod( dMap, dmapInfo.intClsName, intVals,  1);
      }

      final DefaultValue[] domDefs = dMap.getDomainDefaults();
      if( (domDefs != null) && (domDefs.length > 0)) {
         genDefaultValueMethod( dMap, dmapInfo.domClsName, domDefs,  0);
      }
      final DefaultValue[] intDefs = dMap.getIntermediateDefaults();
      if( (intDefs != null) && (intDefs.length > 0)) {
         genDefaultValueMethod( dMap, dmapInfo.intClsName, intDefs,  1);
      }

      addVMapMthdsToApplierCls();
      addApplyMthdToApplierCls();
      closeValueMapApplierCls();

      dmapInfo = null;
      vMapMthdsBuf.clear();
      applyMthdCaseBuf.clear();

      return  0;

   }  // processDataMap( )

   private int
   processValueMap(
      final SnapValueMap   vMap
   )
      throws  AIFDataMapException
   {
      int   ret      = 0;
      int   toDomMthdIndex = vMap.getToDomainMethodIndex();
      int   toIntMthdIndex = vMap.getToIntermediateMethodIndex();
      if( (toDomMthdIndex != 0) || (toIntMthdIndex != 0) )
      {  //-  Inherited mappings
         //
         String packageNameForMethod ="";
         String     valueMapPackage = vMap.getPackageOfDefiningDataMap();
         if( !valueMapPackage.equals( dmapInfo.packageName))
            packageNameForMethod = valueMapPackage + ".";

         // -  to domain case:  generate call to parent
         //
         if( (toDomMthdIndex != 0) && (toDomMthdIndex != -1) )
         {
            String  callStr4ToDom  = vMap.getToDomMthdCallStr();
            applyMthdCaseBuf.append(
               "         case " + toDomMthdIndex + ":\n");
            applyMthdCaseBuf.append(
               "            " +  packageNameForMethod + callStr4ToDom + "\n");
         }

         // -  to intermediate case:  generate case
         //
         if( (toIntMthdIndex != 0) && (toIntMthdIndex != -1) )
         {
            String  callStr4ToInt  = vMap.getToIntMthdCallStr();
            applyMthdCaseBuf.append(
               "         case " + toIntMthdIndex   + ":\n");
            applyMthdCaseBuf.append(
               "            " +  packageNameForMethod + callStr4ToInt + "\n");
         }

         return  ret;
      }

      vmapInfo = new PMG_VMapData();
      if( (ret = vmapInfo.setVMapInfo( vMap,  dmapInfo)) !=  0)
         return  ret;

      Direction   dirsToDo[] = {
         Direction.intermediateToBizCN, Direction.bizToIntermediateCN
      };
      for( int i=0; i < dirsToDo.length; i++)
      {  // each direction uses one method identifier, even when no method is generated for it
         //

         if( (vmapInfo.direction != Direction.bothCN)  // direction is one and only
         &&  (vmapInfo.direction != dirsToDo[ i])      // current direction differs from the one specified in mapping
         ) {
            currMthdId++;
            continue;
         }


         int xmlVMapKind;
         if( dirsToDo[ i] == Direction.bizToIntermediateCN) {
            xmlVMapKind = 2;
         } else {
            xmlVMapKind = 1;
         }

         // make sure that not it is quasi special XML value map
         //
         if(    vmapInfo.isXmlVMap == xmlVMapKind
            ||  vmapInfo.isXmlVMap == 3
         ) {
            // quasi XML value map: no method is generated for this direction
            //
            if( dirsToDo[ i] == Direction.bizToIntermediateCN) {
               vMap.setToIntermediateMethodIndex( -1);
            } else {
               vMap.setToDomainMethodIndex( -1);
            }
            currMthdId++;
            continue;
         }


         mthdInfo = new PMG_MthdData();
         try {
            ret = mthdInfo.setMthdInfo( dirsToDo[i],    // initiate current direction
                                        currMthdId,
                                        dmapInfo, vmapInfo
                                      );
         } catch( AIFDataMapException ex) {
            throw new AIFDataMapException( vMap.getOwner(), vMap,
              LStr.make( "msgPMCannotInitializemthdInfo", vMap.toString()).toString(),
              ex
            );
         }

         setMthdCallStrAndEmitTypeAndSig();

         if( ( ret = emitMethodBody()) != 0)
            throw new AIFDataMapException( vMap.getOwner(), vMap,
              LStr.make( "msgPMMethodGenerationError", vMap.toString()).toString()
            );

         if( dirsToDo[i] == Direction.bizToIntermediateCN)
         {
            vMap.setToIntermediateMethodIndex( mthdInfo.mthdIndex);
            vMap.setToIntMthdCallStr( mthdInfo.mthdCallStr);
         } else {
            vMap.setToDomainMethodIndex( mthdInfo.mthdIndex);
            vMap.setToDomMthdCallStr( mthdInfo.mthdCallStr);
         }

         // Emit generated method's invocation into "applyValueMap" method's case
         applyMthdCaseBuf.append(
            "         case " + mthdInfo.mthdIndex   + ":\n");
         applyMthdCaseBuf.append(
            "            " + mthdInfo.mthdCallStr +  "\n");

         mthdInfo = null;

         // next method ID
         currMthdId++;
      }

      vMap.setPackageOfDefiningDataMap( dmapInfo.packageName);

      vmapInfo = null;
      return  ret;
   }

}
