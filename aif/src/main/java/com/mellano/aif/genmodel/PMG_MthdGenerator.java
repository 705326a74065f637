package com.mellano.aif.genmodel;
import mellano.epi.xml.DatXmlWriter;
import mellano.epi.xml.IllegalValueException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ArrayUtil;
import com.mellano.aif.datamodel.AutoConversionMap;
import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.DataMapFileError;
import com.mellano.aif.datamodel.DataMapReader;
import com.mellano.aif.datamodel.DataMapUnsupportedException;
import com.mellano.aif.datamodel.OmdObject;
import com.mellano.aif.datamodel.SOM;
import com.mellano.aif.datamodel.ValueMap;
import com.mellano.aif.datamodel.postmapping.GEN_Buffer;
import com.mellano.aif.datamodel.postmapping.PostmappingException;
import com.mellano.aif.datamodel.postmapping.SnapAutoConversion;
import com.mellano.aif.datamodel.postmapping.SnapConnector;
import com.mellano.aif.datamodel.postmapping.SnapDataMap;
import com.mellano.aif.datamodel.postmapping.SnapDataStore;
import com.mellano.aif.datamodel.postmapping.SnapValueMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlConnector;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.reflect.ReflectionManager;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import mellano.epi.datamanager.Direction;
import mellano.epi.datamanager.RelationalDataMapHelper;
import mellano.epi.datamanager.ValueMapApplier;
import com.mellano.aif.datamodel.DefaultValue;
import com.mellano.aif.datamodel.Validation;
import com.mellano.aif.datamodel.postmapping.SnapRelationalDataMap;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataMap;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.reflect.ReflectionManagerBase;
import java.util.StringTokenizer;
import mellano.epi.datamanager.ValueMapKind;
import com.mellano.aif.reflect.JavaAttribute;
import com.mellano.aif.reflect.JavaMethod;
import com.mellano.aif.datamodel.ContextInfo;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import com.mellano.aif.reflect.ReflectionUtil;
import com.mellano.aif.datamodel.postmapping.SnapXmlValueMap;
import com.mellano.aif.repository.DataMapRepositoryUtil;
import mellano.epi.util.UniqueList;
import com.mellano.aif.datamodel.AttributeExpression;
import com.mellano.aif.datamodel.postmapping.SnapXmlDataStore;
import java.io.Serializable;

public class PMG_MthdGenerator extends ProgressEventDispatcher
{
  /** Links a derived data map to its parent data map. */
  private static class ChildParent
  {
    public SnapDataMap child = null;
    public SnapDataMap parent = null;

    public ChildParent(SnapDataMap child, SnapDataMap parent)
    {
      this.child = child;
      this.parent = parent;
    }
  }

  private PMG_DMapData dmapInfo;
  private PMG_VMapData vmapInfo;
  private PMG_MthdData mthdInfo;

  private String outDir;
  private boolean doUnknownSpecial;

  private PrintWriter applierCls;

  private static int currMthdId = 1;
  private GEN_Buffer vMapMthdsBuf = new GEN_Buffer();
  private GEN_Buffer applyMthdCaseBuf = new GEN_Buffer();
  private GEN_Buffer applyMthdHeadBuf = new GEN_Buffer();

  private ReflectionManager reflectMgr = null;
  protected SOM mapStorage = null;
  private FileRepository m_rep = null;
  protected DAM damClass = new DAM();
  protected VAM vamClass = new VAM();

  /** Classpath resource of the built-in autoconversion map. */
  private static final String autoConvFileCN = "/com/mellano/aif/datamodel/autoconversion.avmp";
  private static final String tempXmlFileExt = ".tmp";
  private static final String objectBeginTag = "<object ";
  private static final String epiObjectListEndTag = "</epi:objectList>";

  private static final String mellanoEpiDatamanagerDataMap = "mellano.epi.datamanager.DataMap";
  private static final String mellanoEpiDatamanagerRelationalDataMap = "mellano.epi.datamanager.RelationalDataMap";
  private static final String defaultXMLFileName = "datamaps.xml";
  private static final String defaultBinFileExt = ".objs";

  protected List<DataMapFileError> errors = new ArrayList<DataMapFileError>();

  public PMG_MthdGenerator()
  {
    applyMthdHeadBuf.append( "\n\n");
    applyMthdHeadBuf.right( "public Object\n");
    applyMthdHeadBuf.indent( "apply( int vmIndex, Object src, Object trg)\n");
    applyMthdHeadBuf.right(    "   throws Exception\n");
    applyMthdHeadBuf.left( "{\n");
    applyMthdHeadBuf.right( "switch( vmIndex) {\n");
  }

  public boolean process(String outDir, String xmlDataMapFileName,
      List<String> dMapFiles, boolean epiClassicMode, FileRepository rep, boolean incremental)
      throws AIFGenerationException
  {
    errors.clear();

    if (dMapFiles.size() == 0)
    {
      return false;
    }

    reflectMgr = rep.getReflectionManager();
    m_rep = rep;

    try
    {
      String xmlFileName;
      if (xmlDataMapFileName == null)
      {
        xmlFileName = getFullXmlFileName(outDir, defaultXMLFileName);
      }
      else
      {
        xmlFileName = getFullXmlFileName(outDir, xmlDataMapFileName);
      }

      File serializationFile = new File( xmlFileName+defaultBinFileExt);

      String[] dMapNamesToLoad = rep.queryDataMapNames();
      if(!incremental && dMapFiles.size() < dMapNamesToLoad.length)
      {
        dMapNamesToLoad = new String[dMapFiles.size()];
        for (int i = 0; i < dMapFiles.size(); i++)
        {
          File tempFile = new File(dMapFiles.get(i));
          String dmName = rep.getIdFromFile(tempFile);
          dMapNamesToLoad[i] = dmName;
        }
      }
      SnapAutoConversion.clean();
      String[] custAutoConvMaps = rep.queryAutoConvMapNames();
      // load the built-in and the custom autoconversion maps from .avmp files
      DataMapReader dMapReader = new DataMapReader( true, rep);
      try
      {
        AutoConversionMap autoMap = dMapReader.loadAutoConversionMap(autoConvFileCN);
        errors.addAll(autoMap.getErrors());
      }
      catch (Exception ex)
      {
         reportError(autoConvFileCN, LStr.make("msgPMFailedToLoad")+autoConvFileCN, ex);
      }
      for (String custAutoConvMap : custAutoConvMaps)
      {
        File autConvFile = rep.getBaseAutoConvMapFile(custAutoConvMap);
        try
        {
          autConvFile = rep.getCMBaseDataMapFile(autConvFile);
          AutoConversionMap autoMap = dMapReader.loadAutoConversionMap(autConvFile);
          errors.addAll(autoMap.getErrors());
        }
        catch (Exception ex)
        {
          reportError(autConvFile.getPath(),
              LStr.make("msgPMFailedToLoad")+autConvFile.getPath(), ex);
        }
      }
      mapStorage = dMapReader.getSOM();
      List<String> dMapFilesToBuild = null;
      if (incremental)
      {
        dMapFilesToBuild=dMapFiles;
      }

      DataMapXmlInfo[] xmlInfos = null;
      if( incremental)
      {
        xmlInfos = readDataMapXmlInfo(serializationFile);
      }

      Set<SnapDataMap> dataMapsToBuild = createSnapModel( dMapNamesToLoad, rep, dMapFilesToBuild, xmlInfos);

      convertDataMaps();
      if (epiClassicMode)
      {
        // for old framework ensure unknown->ApplierCls
        setDoUnknownSpecial( true);
      }

      if(emit( outDir, dataMapsToBuild) != 0)
      {
        return false;
      }

      List<OmdObject> mapData = prepareForXml();

      if (incremental)
      {
        setDataMapXmlInfo( xmlInfos, dataMapsToBuild);
      }
      serializeDataMaps(serializationFile);

      generateXml( xmlFileName, mapData);

    }
    catch (Exception ex)
    {
      throw new AIFGenerationException(ex);
    }
    finally
    {
      if (! errors.isEmpty())
      {
        throw new AIFGenerationException( "Failure to generate artifacts for the datamaps");
      }
    }

    return true;
  }

  public void reportError( DataMap map, String msg)
  {
   reportError(map, msg, null);
  }

  public void reportError(DataMap map, String msg, Throwable t)
  {
    File file = m_rep.getBaseDataMapFile(map.getId());
    try
    {
      // use checked out map file if available
      file = m_rep.getCMBaseDataMapFile(file);
    }
    catch (RepositoryException re)
    {
      // ignore and use our own file
    }
    reportError(file.getAbsolutePath(), msg, t);
  }

  public void reportError( String file, String msg)
  {
    reportError(file, msg, null);
  }

  public void reportError(String file, String msg, Throwable t)
  {
    for (DataMapFileError de : errors)
    {
      if (de.equals(file, msg))
      {
        return;
      }
    }
    errors.add(new DataMapFileError(file, msg, t));
  }


  public DataMapFileError[] getDataMapErrors()
  {
    return errors.toArray(new DataMapFileError[0]);
  }

  /**
   * Creates a snapshot model from maps files and returns list of maps to build
   *
   * @param dMapsToLoad
   * @param rep
   * @param dMapFilesToBuild
   * @param xmlInfos
   * @return List of Datamaps to build
   * @throws RepositoryException
   * @throws DataMapUnsupportedException
   * @throws IllegalValueException
   */
  private Set<SnapDataMap> createSnapModel(String[] dMapsToLoad, FileRepository rep, List<String> dMapFilesToBuild, DataMapXmlInfo[] xmlInfos)
      throws RepositoryException, IllegalValueException, DataMapUnsupportedException
  {
    ArrayList<ChildParent> parentMappings = new ArrayList<ChildParent>();

    for (String tdataMapName : dMapsToLoad)
    {
      DataMap dm =  rep.loadDataMap( tdataMapName);
      errors.addAll(dm.getErrors());

      SnapDataMap sdm = (SnapDataMap)mapStorage.getOrCreate( "DataMap", dm.getObjName());
      dm.copyToForBuild( sdm);

      if (dm.getValueMaps() != null)
      {
        for (ValueMap vm : dm.getValueMaps())
        {
          SnapValueMap svm = (SnapValueMap)mapStorage.getOrCreate( "ValueMap", vm.getObjName());
          vm.copyTo( svm);
          if (vm.getToDomainDataMap() != null)
            svm.setToDomainDataMap( (SnapDataMap)mapStorage.getOrCreate("DataMap",vm.getToDomainDataMap().getObjName()));
          if (vm.getToIntermediateDataMap() != null)
            svm.setToIntermediateDataMap( (SnapDataMap)mapStorage.getOrCreate("DataMap",vm.getToIntermediateDataMap().getObjName()));
          svm.setOwner( sdm);

          if (!ArrayUtil.contains( sdm.getValueMaps(), svm))
            sdm.setValueMaps( ArrayUtil.addItem( sdm.getValueMaps(), svm));
        }

        for (ValueMap vm : dm.getGroupedValueMaps())
        {
          SnapValueMap svm = (SnapValueMap)mapStorage.getOrCreate( "ValueMap", vm.getObjName());
          sdm.addGroupedValueMaps( svm);
        }
      } // if there are any ValueMaps

      if (dm.getExcludedMaps() != null)
      {
       sdm.setExcludedMaps( new SnapValueMap[0]);  // initialize
       for (ValueMap vm : dm.getExcludedMaps())
       {
         SnapValueMap svm = (SnapValueMap)mapStorage.getOrCreate("ValueMap", vm.getObjName());
         sdm.addExcludedMaps( svm);
       }
      }

      if (dm.getParent() != null)
      {
        SnapDataMap sParent = (SnapDataMap)mapStorage.getOrCreate("DataMap", dm.getParent().getObjName());
        ChildParent cp = new ChildParent(sdm, sParent);
        parentMappings.add(cp);
        sdm.setParent( sParent);
      }

      if (dm.getSubstitute() != null)
      {
        sdm.setSubstitute( (SnapDataMap)mapStorage.getOrCreate("DataMap",dm.getSubstitute().getObjName()));
      }

      if (dm.getRelationMap() != null)
      {
        sdm.setRelationDataMap( (SnapDataMap)mapStorage.getOrCreate("DataMap",dm.getRelationMap().getObjName()));
      }

    }//end of reading data maps into the snapshot model

    //resolve inheritance
    Set<SnapDataMap> dMapsToBuild = new HashSet<SnapDataMap>();
    if (dMapFilesToBuild != null)
    {
      for (String dMapFile : dMapFilesToBuild)
      {
        File fileToBuild = new File(dMapFile);
        String nameOfObjToBuild = rep.getIdFromFile( fileToBuild);
        SnapDataMap dataMapToBuild = (SnapDataMap)mapStorage.find( "DataMap", nameOfObjToBuild);
        //here we resolve inheritance by collecting all reverse dependent
        getInheritedMaps(dataMapToBuild, dMapsToBuild, parentMappings);
        dMapsToBuild.add(dataMapToBuild);
      }

      for (String dataMapName : dMapsToLoad)
      {
        File file = rep.getBaseDataMapFile( dataMapName);
        File cmfile = rep.getCMBaseDataMapFile( file);
        if( cmfile != file)
        {
          // this is checked out map, we need to rebuild it
          DataMapXmlInfo xmlInfo = DataMapXmlInfo.find(xmlInfos, dataMapName);
          if( xmlInfo == null || xmlInfo.needsBuild())
          {
            // it is not found in the stored info (new checkout) or rebuild necessary
            SnapDataMap dataMapToBuild = (SnapDataMap)mapStorage.find( "DataMap", dataMapName);
            getInheritedMaps(dataMapToBuild, dMapsToBuild, parentMappings);
            dMapsToBuild.add(dataMapToBuild);
          }
        }
      }
    }

    return dMapsToBuild;
  }

  /**
   * Get reverse dependent maps
   *
   * @param dataMap
   *          dataMap to find reverse dependent maps for
   * @param listOfDerivedDMs
   *          set collecting the derived DataMaps
   * @param childParentList
   *          list of child/parent links
   */
  private void getInheritedMaps(SnapDataMap dataMap,
      Set<SnapDataMap> listOfDerivedDMs,
      List<ChildParent> childParentList)
  {
    for (ChildParent cp : childParentList)
    {
      if (cp.parent == dataMap)
      {
        listOfDerivedDMs.add(cp.child);
        getInheritedMaps(cp.child, listOfDerivedDMs, childParentList);
      }
    }
  }

  /**
   * Removes the data map's block from the XML file and returns the path of its applier class source.
   */
  public String deleteDataMap( String datFileName, String xml, FileRepository rep)
      throws IOException
  {
    File datFile = new File(datFileName);
    String dmObjName = rep.getIdFromFile( datFile);

    File fileCurrentXML = new File( xml);
    if( fileCurrentXML.exists())
    {
      File fileOutputXML = new File( xml + tempXmlFileExt);

      // delete output xml file in case it exists
      if( fileOutputXML.exists())
        fileOutputXML.delete();

      // create new output xml file
      fileOutputXML.createNewFile();

      if( fileOutputXML.exists())
      {
        OutputStreamWriter writer = new OutputStreamWriter( new FileOutputStream( fileOutputXML), "utf8");
        InputStream isCurrentXML = new FileInputStream( fileCurrentXML);
        BufferedReader brCurrentXML = new BufferedReader( new InputStreamReader( isCurrentXML));
        String lineCurrentXML = null;
        boolean replaced = false;

        while( (lineCurrentXML = brCurrentXML.readLine()) != null)
        {
          if( replaced || lineCurrentXML.indexOf( objectBeginTag) == -1)
          {
            writer.write( lineCurrentXML);
            writer.write( "\n");
            continue;
          }

          String dmName = extractAttribute( lineCurrentXML, "id");

          if( dmName.equals( dmObjName))
          {
            replaced = true;
            // this is our block. perform replacement
            skipOverExistingDataMapXMLBlock( brCurrentXML, writer);
            continue;
          }

          writer.write( lineCurrentXML);
          writer.write( "\n");
        }

        writer.flush();
        writer.close();
        brCurrentXML.close();
        isCurrentXML.close();

        fileCurrentXML.delete();

        if( !fileOutputXML.renameTo( fileCurrentXML))
        {
          throw new IOException( LStr.make("msgPMCannotReplaceDataMapXML").toString());
        }
      }
    }

    // generate ApplierClassName for "this" datamap
    String fileName = null;
    int split = dmObjName.lastIndexOf('.');
    if (split >= 0)
    {
      fileName = dmObjName.substring(0, split)+'.'
                +"valuemap"+'.'+"ApplierClsFor_" + dmObjName.substring(split+1);
    }
    else
    {
      fileName = "mellano.valuemap.ApplierClsFor_"+dmObjName;
    }
    fileName = fileName.replace( ".", File.separator) + ".java";
    return fileName;
  }

  /**
   * Read information about datamaps stored in the serialization file.
   *
   * @param serializationFile
   * @return cached datamap information
   * @throws PostmappingException
   */
  private DataMapXmlInfo[] readDataMapXmlInfo( File serializationFile) throws PostmappingException
  {
    FileInputStream fis = null;
    ObjectInputStream ois = null;
    try
    {
      fis = new FileInputStream( serializationFile);
      ois = new ObjectInputStream( fis);
      Object robj = ois.readObject();
      List<DataMapXmlInfo> xmlInfos = (List<DataMapXmlInfo>)robj;
      return xmlInfos.toArray( new DataMapXmlInfo[0]);
    }
    catch( Exception ex)
    {
      // any problems with reading will result with full rebuild
      return new DataMapXmlInfo[0];
    }
    finally
    {
      try
      {
        if( ois != null) ois.close();
        if( fis != null) fis.close();
      }
      catch( Exception ignoredToo) { }
    }
  }

  /**
   * Copy the stored information of datamaps that are not rebuilt into the map storage
   *
   * @param xmlInfos
   * @param dataMapsToBuild
   */
  private void setDataMapXmlInfo( DataMapXmlInfo[] xmlInfos, Set<SnapDataMap> dataMapsToBuild)
    throws PostmappingException
  {
    Set<String> namesToBuild = new HashSet<String>( dataMapsToBuild.size());
    for( SnapDataMap sdm : dataMapsToBuild)
    {
      namesToBuild.add( sdm.getObjName());
    }

    try
    {
      for( int i=0; i<xmlInfos.length; i++)
      {
        if( !namesToBuild.contains( xmlInfos[i].objName))
        {
          xmlInfos[i].copyTo( mapStorage);
        }
      }
    }
    catch( Exception ignored) { }
  }

  private void serializeDataMaps( File serializationFile) throws PostmappingException
  {
    List<OmdObject> objs = getAllDataMaps();

    List<DataMapXmlInfo> infos = new ArrayList<DataMapXmlInfo>();

    for( OmdObject obj : objs)
    {
      if( obj instanceof SnapDataMap)
      {
        infos.add( DataMapXmlInfo.valueOf( (SnapDataMap)obj));
      }
    }

    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    try
    {
      fos = new FileOutputStream(serializationFile);
      oos = new ObjectOutputStream(fos);
      oos.writeObject( infos);
    }
    catch( Exception ignored) { }
    finally
    {
      try
      {
        if (oos != null) oos.close();
        if (fos != null) fos.close();
      }
      catch (Exception ignoredToo) { }
    }

  }

  private List<OmdObject> prepareForXml()
    throws PostmappingException, AIFDataMapException, IllegalValueException
  {

    List<OmdObject> mapData = new ArrayList<OmdObject>();

    {
      List<OmdObject> datamaps = getAllDataMaps();

// don't send duplicate errors
      List<SnapDataMap> dmapsWithNPkMap = new ArrayList<SnapDataMap>();

      for (int i = 0, n = datamaps.size(); i < n; i++)
      {
        SnapDataMap dm = (SnapDataMap)datamaps.get(i);
        DAM.claimInheritance( dm);
        DAM.determineDirection(dm);
        // test for multiple NPkMaps
        if (DAM.hasNPkMap(dm) && ! dmapsWithNPkMap.contains( dm))
        {
          dmapsWithNPkMap.add(dm);
        }
        DAM.fixAttributeNames(dm);
        DAM.fixClassNames(dm, reflectMgr);
        if (dm.getRelationMap() != null)
        {
          dm = DAM.convertToRelDMap(dm, mapStorage);
        }
        dm.setDomainValidations(null);
        dm.setIntermediateValidations(null);
        dm.setDomainDefaults(null);
        dm.setIntermediateDefaults(null);

        // removes elements not to be exported
        dm.setContexts(null);

        if (dm.getIntInstFactory() != null)
        {
          String clsName = dm.getIntInstFactory();
          if (clsName.trim().length() == 0)
          {
            dm.setIntInstFactory(null);
          }
        }
        if (dm.getDomInstFactory() != null)
        {
          String clsName = dm.getDomInstFactory();
          if (clsName.trim().length() == 0)
          {
            dm.setDomInstFactory(null);
          }
        }

        mapData.add(dm);
      }
      if (dmapsWithNPkMap.size() > 0)
      {
        int n = dmapsWithNPkMap.size();
        StringBuffer errBuf = new StringBuffer( LStr.make( "msgPMDuplicatePrimaryKeys").toString());
        for (int i = 0; i < n; i++)
        {
          errBuf.append( '\n').append(dmapsWithNPkMap.get(i).toString());
        }

        throw new PostmappingException( errBuf.toString());
      }
    }

    {
      List<OmdObject> dsList = mapStorage.getObjects( SnapDataStore.class);
      if (dsList != null)
      {
        Iterator<OmdObject> j = dsList.iterator();
        while (j.hasNext())
        {
          SnapDataStore ds = (SnapDataStore) j.next();
          SnapConnector con = ds.getConnector();
          if (con == null)
          {
            throw new PostmappingException( LStr.make("msgPMNullConnector", ds.toString()).toString());
          }

          if (con instanceof SnapXmlConnector)
          {
            ds = DAM.convertToXmlDataStore(ds, mapStorage);
          }

          mapData.add(ds);
        }
      }
    }

    return mapData;
  }

  public void generateXml(String xmlFileName, List mapData)
      throws PostmappingException, AIFDataMapException, IllegalValueException
  {

    File xml = new File( xmlFileName);
    File tmpXml = new File( xmlFileName + tempXmlFileExt);

    FileWriter fileWriter = null;
    PrintWriter printWriter = null;
    boolean written = false;

    try
    {
      if( tmpXml.exists()) tmpXml.delete();

      fileWriter = new FileWriter( tmpXml);
      printWriter = new PrintWriter( fileWriter);

      DatXmlWriter xmlWrite = new DatXmlWriter( printWriter);
      xmlWrite.write(mapData);
      xmlWrite.end();
      written = true;

    }
    catch (Exception ex)
    {
      throw new PostmappingException( LStr.make("expWriteXmlFileError", xmlFileName, ex.getMessage()).toString(), ex);
    }
    finally
    {
      try
      {
        if (printWriter != null) printWriter.close();
        if (fileWriter != null) fileWriter.close();
        if (written && xml.exists()) xml.delete();
        if (written) tmpXml.renameTo( xml);
      }
      catch (Exception ignored) { }
    }
  }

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
      int nthMap  = 0;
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
      if ( dmapInfo.needSetKeyAtrFunc)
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
               "            " +  callStr4ToDom.replaceFirst("^(return )?", "$1" + packageNameForMethod) + "\n");
         }

         // -  to intermediate case:  generate case
         //
         if( (toIntMthdIndex != 0) && (toIntMthdIndex != -1) )
         {
            String  callStr4ToInt  = vMap.getToIntMthdCallStr();
            applyMthdCaseBuf.append(
               "         case " + toIntMthdIndex   + ":\n");
            applyMthdCaseBuf.append(
               "            " +  callStr4ToInt.replaceFirst("^(return )?", "$1" + packageNameForMethod) + "\n");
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

    /**
     * This method is invoked while generating the transformation code to prepare the input validation code.
     */
    private int genValidationMethod(SnapDataMap dMap, String clsName, Validation[] vals, int side) {
        GEN_Buffer atrValidations = new GEN_Buffer();
        String mapName = dMap.getObjName();
        Validation thisValidation = null;
        for (int i = 0; i < vals.length; i++) {
            Validation validation = vals[i];
            String atrName = validation.getName();
            String expr = validation.getExpr();
            String escaped = EscapedString(expr);

            if (atrName.equals("this")) {
                thisValidation = validation;
                continue;
            }

            atrValidations.append("      try {\n");
            atrValidations.append("         " + expr + ";\n");
            atrValidations.append("      } catch( Throwable t) {\n");
            atrValidations.append("         errors.add( new ValidationErrorInfo( \"" + atrName + "\", \"" + escaped
                    + "\", t));\n");
            atrValidations.append("      }\n");
        }

        if (atrValidations.length() > 0) {
            int mthdIndex = currMthdId++;
            vMapMthdsBuf.append("\n\n");
            vMapMthdsBuf.append("   public static void\n");
            vMapMthdsBuf.append("   atrvalidation" + mthdIndex + "( " + clsName + " myObj)\n");
            vMapMthdsBuf.append("      throws ValidationException\n");
            vMapMthdsBuf.append("   {\n");
            vMapMthdsBuf.append("      java.util.List errors = new java.util.ArrayList();\n");
            vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
            vMapMthdsBuf.append(atrValidations.toString());
            vMapMthdsBuf.append("      if( ! errors.isEmpty()) {\n");
            vMapMthdsBuf.append("         throw new ValidationException( DataMap.find( \"" + mapName
                    + "\"), errors);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("   }\n");

            applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
            applyMthdCaseBuf.append("            atrvalidation" + mthdIndex + "( (" + clsName + ")src);\n");
            applyMthdCaseBuf.append("            return null;\n");

            // Capture the method index in the data map
            if (side == 0)
                dMap.setBizValidAtrsIndex(mthdIndex);
            else
                dMap.setIntValidAtrsIndex(mthdIndex);
        }

        if (thisValidation != null) {
            int mthdIndex = currMthdId++;
            String expr = thisValidation.getExpr();
            String escaped = EscapedString(expr);

            vMapMthdsBuf.append("\n\n");
            vMapMthdsBuf.append("   public static void\n");
            vMapMthdsBuf.append("   objvalidation" + mthdIndex + "( " + clsName + " myObj)\n");
            vMapMthdsBuf.append("      throws ValidationException\n");
            vMapMthdsBuf.append("   {\n");
            vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
            vMapMthdsBuf.append("      ValidationErrorInfo error = null;\n");
            vMapMthdsBuf.append("      try {\n");
            vMapMthdsBuf.append("         " + expr + ";\n");
            vMapMthdsBuf.append("      } catch( Throwable t) {\n");
            vMapMthdsBuf.append("         error = new ValidationErrorInfo( \"this\", \"" + escaped + "\", t);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("      if( error != null) {\n");
            vMapMthdsBuf.append("         throw new ValidationException( DataMap.find( \"" + mapName + "\"), error);\n");
            vMapMthdsBuf.append("      }\n");
            vMapMthdsBuf.append("   }\n");

            applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
            applyMthdCaseBuf.append("            objvalidation" + mthdIndex + "( (" + clsName + ")src);\n");
            applyMthdCaseBuf.append("            return null;\n");

            // Capture the method index in the data map
            if (side == 0)
                dMap.setBizValidObjIndex(mthdIndex);
            else
                dMap.setIntValidObjIndex(mthdIndex);
        }
        return 0;
    }

    /**
     * This method is invoked while generating the transformation code to prepare the default values code.
     */
    private int genDefaultValueMethod(SnapDataMap dMap, String clsName, DefaultValue[] defs, int side) {

        int mthdIndex = currMthdId++;
        vMapMthdsBuf.append("\n\n");
        vMapMthdsBuf.append("   public static void\n");
        vMapMthdsBuf.append("   defaultValues" + mthdIndex + "( " + clsName + " myObj)\n");
        vMapMthdsBuf.append("      throws Exception\n");
        vMapMthdsBuf.append("   {\n");
        vMapMthdsBuf.append(dmapInfo.ctxVars.toString());
        for (int i = 0; i < defs.length; i++) {
            DefaultValue defValue = defs[i];
            // Initialize the parent path when setting a default value for an embedded attribute
            boolean isInitialized = defValue.getisInitialized();
            if (isInitialized) {
                String atrName = defValue.getName();
                String initStmt = dmapInfo.prepareDataPath(clsName, "myObj", atrName);
                if (initStmt != null) {
                    vMapMthdsBuf.append("      ").append(initStmt).append(";\n");
                }
            }
            String expr = defValue.getExpr();
            vMapMthdsBuf.append("      " + expr + ";\n");
        }
        vMapMthdsBuf.append("   }\n");

        applyMthdCaseBuf.append("         case " + mthdIndex + ":\n");
        applyMthdCaseBuf.append("            defaultValues" + mthdIndex + "( (" + clsName + ")src);\n");
        applyMthdCaseBuf.append("            return null;\n");

        // Capture the method index in the data map
        if (side == 0)
            dMap.setBizDefValueIndex(mthdIndex);
        else
            dMap.setIntDefValueIndex(mthdIndex);
        return 0;
    }

    /**
     * This method sets the method's call string and emits the method signature.
     */
    private void setMthdCallStrAndEmitTypeAndSig() {
        vMapMthdsBuf.right("\n\n");
        if (mthdInfo.isMthdTypeVoid) {
            vMapMthdsBuf.indent("public static void\n");
        }
        else {
            vMapMthdsBuf.indent("public static Object\n");
        }
        String fromClsName = mthdInfo.fromClsName;
        if (mthdInfo.isResultSetMap) {
            fromClsName = "java.sql.ResultSet";
        }
        vMapMthdsBuf.indent(mthdInfo.mthdName);
        vMapMthdsBuf.append("( ");
        if (!mthdInfo.isMthdTypeVoid) {
            vMapMthdsBuf.append(fromClsName + " fromObj)\n");
            mthdInfo.mthdCallStr = "return " + dmapInfo.applierClsName + "." + mthdInfo.mthdName + "( (" + fromClsName
                    + ")src);";
        }
        else {
            if (dmapInfo.iterative && vmapInfo.vMapKind != ValueMapKind.iteratorCN && !vmapInfo.one2OneRltnShpMap) {
                String jObjClsName = "java.lang.Object";
                if (mthdInfo.direction == Direction.intermediateToBizCN) {
                    vMapMthdsBuf.append(jObjClsName + "[] fromObjs, " + mthdInfo.toClsName + " toObj)\n");
                    mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                            .append(mthdInfo.mthdName).append("( (").append(jObjClsName).append("[])src, (")
                            .append(mthdInfo.toClsName).append(")trg);\n")
                            .append("            return null;").toString();
                }
                else {
                    vMapMthdsBuf.append(fromClsName + " fromObj, " + jObjClsName + "[] toObjs)\n");
                    mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                            .append(mthdInfo.mthdName).append("( (").append(fromClsName).append(")src, (")
                            .append(jObjClsName).append("[])trg);\n").append("            return null;").toString();
                }

            }
            else {
                vMapMthdsBuf.append(fromClsName + " fromObj, " + mthdInfo.toClsName + " toObj)\n");
                mthdInfo.mthdCallStr = new StringBuilder().append(dmapInfo.applierClsName).append(".")
                        .append(mthdInfo.mthdName).append("( (").append(fromClsName).append(")src, (")
                        .append(mthdInfo.toClsName).append(")trg);\n").append("            return null;").toString();
            }
        }
        vMapMthdsBuf.append("      throws Exception\n");
        vMapMthdsBuf.left();
    }

    /**
     * This method emits the method body for the property mapping method.
     */
    private int emitMethodBody() throws AIFDataMapException {
        int rtn = 0;
        vMapMthdsBuf.right("{\n");
        if (vmapInfo.vMapKind == ValueMapKind.relationalCN) {
            if (!mthdInfo.isMthdTypeVoid) {
                // Internal error. Relational map method is never gonna return result
                return 14;
            }
            rtn = emitRelFuncBodyNoBrkt();
        }
        else if (dmapInfo.iterative && vmapInfo.isXmlVMap == 0 && !vmapInfo.one2OneRltnShpMap
                && vmapInfo.vMapKind != ValueMapKind.iteratorCN) {
            if (!mthdInfo.isMthdTypeVoid) {
                // Internal error. Iterative data map method is never gonna return result
                return 14;
            }
            rtn = emitItrtvFilterCall();
        }
        else if (mthdInfo.filter == null && (mthdInfo.fltrExpr == null || mthdInfo.isJavaExpr)) {
            // Check for the mapping type.
            // If it is a Foreign Key type map, generate all code other than method signature and call.
            // If it is not a Foreign Key type map, generate the remaining code(other than the method call).
            if (vmapInfo.vMapKind == ValueMapKind.fkMapCN) {
                if (!mthdInfo.isMthdTypeVoid) {
                    // Internal error. Foreign key map method is never gonna return result
                    return 14;
                }
                rtn = emitFKeyFuncBodyNoBrkt();
            }
            else {
                rtn = emitSetOrRtnStmtNoFilter();
            }
        }
        else if (mthdInfo.filter != null) {
            String str4ToObj = "toObj";
            String str4FromObj = "fromObj";
            if (mthdInfo.direction == Direction.intermediateToBizCN) {
                str4ToObj = "(" + dmapInfo.domCls.getName() + ")toObj";
            }
            if (mthdInfo.needLooping()) {
                str4FromObj = "myElement";
            }

            GEN_Buffer filterExpr = genFilterCallExpr(str4FromObj, str4ToObj);
            rtn = emitSetOrRtnStmtWithFilter(filterExpr);
            if (filterExpr != null) {
                filterExpr = null;
            }
        }
        else {
            GEN_Buffer exprExpr = genFltrExprStatements("fromObj", "toObj", "expr", "exprVal");
            vMapMthdsBuf.append(exprExpr.toString());
            if (exprExpr != null) {
                exprExpr = null;
            }
        }
        vMapMthdsBuf.indent("}\n");
        vMapMthdsBuf.left();
        vMapMthdsBuf.reset();
        return rtn;
    }

    /**
     * This method emits the method body for calling the filter method for an iterative one-to-one data map.
     * Only the intermediate-to-biz direction is supported.
     *
     * @throws AIFDataMapException if the code can't be generated or the direction is not intermediate-to-biz
     */
    private int emitItrtvFilterCall() throws AIFDataMapException {

        int rtn = 0;
        String convExpr = null;
        String convExpr4Null = null;
        String getExpr = null;
        String str4FromObj = null;
        String str4ToObj = null;

        if (mthdInfo.direction == Direction.intermediateToBizCN) {
            str4FromObj = new StringBuilder().append("((").append(mthdInfo.fromClsName).append(")")
                    .append("fromObjs[i]").append(")").toString();

            vMapMthdsBuf.right();

            // Declare the temporary collection of target elements
            if (mthdInfo.filter == null || !mthdInfo.filter.isFilterVoidType) {
                vMapMthdsBuf.indent();
                if (reflectMgr.getNamedClass(ReflectionManagerBase.listSetClsStrCN).isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("mellano.epi.util.ListSet tmpDmObjs = new mellano.epi.util.UniqueList();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.listClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("List tmpDmObjs = new ArrayList();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.setClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("Set tmpDmObjs = new HashSet();\n");
                }
                else if (reflectMgr.getNamedClass(ReflectionManagerBase.collectionClsStrCN)
                        .isAssignableFrom(mthdInfo.toAtrType)) {
                    vMapMthdsBuf.append("Collection tmpDmObjs = new ArrayList();\n");
                }
                else {
                    vMapMthdsBuf.append(vmapInfo.domAtrElmntClsName + "[] tmpDmObjs = new "
                            + vmapInfo.domAtrElmntClsName + "[ fromObjs.length];\n");
                }
            }

            // A non-java expression is prepared once, before the loop
            if (mthdInfo.filter == null && mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
                addCoreExprDecls(vMapMthdsBuf, false);
                vMapMthdsBuf.append("      mellano.core.expr.CoreExpr expr = new mellano.core.expr.CoreExpr();\n"
                        + "      expr.prepare( coreSession, \"Source\", \"" + mthdInfo.fltrExpr + "\");\n");
            }
            vMapMthdsBuf.indent("for ( int i = 0; i < fromObjs.length; i++) {\n");
            vMapMthdsBuf.right();
            vMapMthdsBuf.indent();

            if (mthdInfo.filter != null) {
                if (mthdInfo.filter.isFilterVoidType) {
                    str4ToObj = "(" + dmapInfo.domCls.getName() + ")toObj";
                }
                GEN_Buffer filterExpr = genFilterCallExpr(str4FromObj, str4ToObj);
                if (filterExpr == null) {
                    throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make("msgPMFailedToGenerateFilter",
                            mthdInfo.filter.filterName).toString());
                }
                else
                {
                    if (mthdInfo.filter.isFilterVoidType) {
                        vMapMthdsBuf.append(filterExpr.toString());
                        vMapMthdsBuf.append(";\n");
                    }
                    else {
                        String castStr = "";
                        JavaClass toAtrElmntCls = vmapInfo.domAtrElmntCls;
                        if (toAtrElmntCls != null && !toAtrElmntCls.isAssignableFrom(mthdInfo.filter.returnType)) {
                            castStr = "(" + toAtrElmntCls.getName() + ")";
                        }

                        if (!mthdInfo.toAtrType.isArray()) {
                            vMapMthdsBuf.append("tmpDmObjs.add( " + castStr + filterExpr.toString() + ");\n");
                        }
                        else {
                            vMapMthdsBuf.append("tmpDmObjs[i] = " + castStr + filterExpr.toString() + ";\n");
                        }
                    }
                }
            }
            //conversion filter generation
            else if (mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
                // The target is the temporary collection or the current array slot
                if (!mthdInfo.toAtrType.isArray()) {
                    str4ToObj = "tmpDmObjs";
                }
                else {
                    str4ToObj = "tmpDmObjs[i]";
                }
                GEN_Buffer buf = genFltrExprStatements(str4FromObj, str4ToObj, "expr", "exprVal");
                if (buf != null) {
                    vMapMthdsBuf.append("contextMap.put( \"Source\", " + str4FromObj + ");\n");
                    vMapMthdsBuf.append(buf.toString());
                    buf = null;
                }
            }
            else {
                String tmpVarName = "tmp";
                if (!mthdInfo.isAnyFromAtrsDPath) {
                    if (mthdInfo.fltrExpr == null) {
                        getExpr = str4FromObj + "." + mthdInfo.fromAtrGetExpr;
                    }
                    else {
                        // The expression accesses the source object as "myObj"
                        getExpr = str4FromObj;
                        tmpVarName = "myObj";
                    }
                }
                else {
                    // The data path expression is used as is
                    getExpr = mthdInfo.fromAtrGetExpr;
                }

                // sets the conversion expression if not from the fromAtrType to the domAtrElmntCls
                // class.
                if (vmapInfo.vMapKind != ValueMapKind.fkMapCN) {
                    if (!mthdInfo.fromAtrType.equals(vmapInfo.domAtrElmntCls)) {
                        if (mthdInfo.fltrExpr != null) {
                            // Take the expression as is.
                            convExpr = mthdInfo.fltrExpr;
                        }
                        else if (vmapInfo.domAtrElmntCls.isEnum()) {
                            convExpr = genEnumConvExpr(tmpVarName, vmapInfo.domAtrElmntCls, mthdInfo.fromAtrType,
                                    vmapInfo.domAtrElmntClsName);
                        }
                        else if (reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(
                                vmapInfo.domAtrElmntCls)) {
                            convExpr = genEncodedStrConvExpr(tmpVarName, mthdInfo, vmapInfo);
                        }
                        else {
                            convExpr = genConvExpression(tmpVarName, mthdInfo.fromAtrType, vmapInfo.domAtrElmntCls);
                        }

                    }
                    else {
                        convExpr = tmpVarName;
                    }

                    if (convExpr == null) {
                        throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                                "msgPMNoFilterForConversion", mthdInfo.fromAtrType.getName(),
                                vmapInfo.domAtrElmntClsName).toString());
                    }

                    // sets the conversion expression in case when the source value is null,
                    // only for composite target types.
                    if (isCompositeType(mthdInfo.toAtrType) && !mthdInfo.fromAtrType.equals(vmapInfo.domAtrElmntCls)) {
                        convExpr4Null = getConvExprForNull(vmapInfo.domAtrElmntCls, doUnknownSpecial);
                    }
                    else if (isCompositeType(mthdInfo.toAtrType)) {
                        convExpr4Null = tmpVarName;
                    }
                }
                else {
                    // sets the conversion expression if not from the
                    // fromAtrType to the fkObjClsPkType.
                    // A primitive key type is converted to via its wrapper class.

                    String convExpr0 = null;
                    JavaClass pkAtrType = vmapInfo.fkObjClsPkType;
                    if (pkAtrType.isPrimitive()) {
                        pkAtrType = ObjectClassForPrimitive(pkAtrType);
                    }
                    if (!mthdInfo.fromAtrType.equals(pkAtrType)) {
                        convExpr0 = genConvExpression(tmpVarName, mthdInfo.fromAtrType, pkAtrType);
                    }
                    else {
                        convExpr0 = tmpVarName;
                    }

                    if (convExpr0 == null) {
                        throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                                "msgPMNoFilterForConversion", mthdInfo.fromAtrType.getName(), pkAtrType.getName())
                                .toString());
                    }

                    convExpr = "fkToObj( " + vmapInfo.domAtrElmntClsName + ".class, " + convExpr0 + ")";

                    convExpr4Null = tmpVarName;

                    dmapInfo.needFkToObjFunc = true;
                }
                String tmpVarTypeName = mthdInfo.fromAtrTypeName;
                if (mthdInfo.fltrExpr != null) {
                    tmpVarTypeName = mthdInfo.fromClsName;
                }
                vMapMthdsBuf.append(tmpVarTypeName + " " + tmpVarName + " = " + getExpr + ";\n");

                // Null check for non-primitive or composite source values
                if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                    vMapMthdsBuf.indent();
                    vMapMthdsBuf.append("if ( " + tmpVarName + " != null) {\n");
                    vMapMthdsBuf.right();
                    vMapMthdsBuf.indent();
                }
                if (mthdInfo.toAtrType.isArray()) {
                    if (vmapInfo.vMapKind != ValueMapKind.fkMapCN) {
                        vMapMthdsBuf.append("tmpDmObjs[i] = " + convExpr + ";\n");
                    }
                    else {
                        // Explicit cast of the looked-up object to the element class
                        vMapMthdsBuf.append("tmpDmObjs[i] = (" + vmapInfo.domAtrElmntClsName + ")" + convExpr + ";\n");
                    }

                    if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                        vMapMthdsBuf.left("} else {\n");
                        vMapMthdsBuf.right();
                        vMapMthdsBuf.indent();
                        vMapMthdsBuf.append("tmpDmObjs[i] = " + convExpr4Null + ";\n");
                        vMapMthdsBuf.left("}\n");
                    }
                }
                else {
                    vMapMthdsBuf.append("tmpDmObjs.add( " + convExpr + ");\n");
                    if (!mthdInfo.fromAtrType.isPrimitive() || isCompositeType(mthdInfo.fromAtrType)) {
                        vMapMthdsBuf.left("}\n");
                    }
                }
            }
            vMapMthdsBuf.left("}\n");

            // assign the tmpDmObjs to the destination attribute
            if (mthdInfo.filter == null || !mthdInfo.filter.isFilterVoidType) {
                vMapMthdsBuf.indent();
                if (!mthdInfo.isToAtrDPath)
                {
                    // Read-only lists are cleared and refilled
                    if (mthdInfo.readOnlyList) {
                        vMapMthdsBuf.append("toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                        vMapMthdsBuf.append("toObj.get" + mthdInfo.toAtrName + "().addAll( tmpDmObjs);\n");
                    }
                    else {
                        vMapMthdsBuf.append("toObj.set" + mthdInfo.toAtrName + "( tmpDmObjs);\n");
                    }
                }
                else {
                    dmapInfo.writeDataPath(vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, "tmpDmObjs");
                }
            }
            vMapMthdsBuf.left();
        }
        else {
            throw new AIFDataMapException(dmapInfo.dMap, vmapInfo.vMap, LStr.make(
                    "msgPMIterativeDMUsedOnlyIntToBiz", vmapInfo.vMap.toString()).toString());
        }

        return rtn;
    }

    private int emitRelFuncBodyNoBrkt() throws AIFDataMapException
    {
        int rtn = 0;

        vMapMthdsBuf.right();
        vMapMthdsBuf.indent();

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            String argStr4SetOrFltr = "fromObjs";
            JavaClass toAtrType = mthdInfo.toAtrType;

            if( reflectMgr.getNamedClass( ReflectionManagerBase.listSetClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "new mellano.epi.util.UniqueList( Arrays.asList( fromObjs))";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.listClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "Arrays.asList( fromObjs)";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.setClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "new HashSet( Arrays.asList( fromObjs))";
            else if( reflectMgr.getNamedClass( ReflectionManagerBase.collectionClsStrCN).isAssignableFrom( toAtrType) )
                argStr4SetOrFltr = "Arrays.asList( fromObjs)";
            // one-to-one relationship: a single object, not an array
            else if( vmapInfo.one2OneRltnShpMap )
                argStr4SetOrFltr = "fromObj";

            if( mthdInfo.filter == null && mthdInfo.fltrExpr == null )
            {
                if( mthdInfo.readOnlyList )
                {
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().addAll( " + argStr4SetOrFltr + ");\n");
                }
                else
                    vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + argStr4SetOrFltr + ");\n");
            }
            else
            {
                if( mthdInfo.filter == null )
                    throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMExpressionTransformationNotForRelVM", vmapInfo.vMap.toString()).toString());

                vMapMthdsBuf.append( mthdInfo.filter.filterClsName + "." + mthdInfo.filter.filterName + "( " + argStr4SetOrFltr + ", (" + dmapInfo.domCls.getName() + ")toObj);\n");
            }

            vMapMthdsBuf.left();
        }
        else
            throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMRelVMOnlyForIntToBiz", vmapInfo.vMap.toString()).toString());

        return( rtn );
    }

    private int emitFKeyFuncBodyNoBrkt() throws AIFDataMapException
    { // bizObjAtr <--> fk
        int rtn = 0;

        JavaClass cls = vmapInfo.domAtrType;
        String clsName = cls.getName();

        String getExpr = null; // used for testing for null

        String getPkExpr = null, convExpr = null;
        if ( mthdInfo.isAnyFromAtrsDPath )
            getExpr = mthdInfo.fromAtrGetExpr;
        else
        {
            getExpr = "fromObj." + mthdInfo.fromAtrGetExpr;
        }

        JavaClass pkAtrType = vmapInfo.fkObjClsPkType;

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( !VAM.isAutoConvertable( mthdInfo.fromAtrType, pkAtrType))
                return( 16);

            if ( pkAtrType.isPrimitive())
                pkAtrType = ObjectClassForPrimitive( pkAtrType);

            if ( ( mthdInfo.fromAtrType == pkAtrType) || ( mthdInfo.fromAtrType != null && mthdInfo.fromAtrType.equals( pkAtrType)))
                convExpr = getExpr;
            else
                convExpr = genConvExpression( getExpr, mthdInfo.fromAtrType, pkAtrType);
        }
        else
        {
            if ( !VAM.isAutoConvertable( pkAtrType, mthdInfo.toAtrType))
                return( 16);

            if ( mthdInfo.isAnyFromAtrsDPath )
                getPkExpr = "(" + mthdInfo.fromAtrGetExpr + ")."+
                    "get" + vmapInfo.fkObjClsPkName + "()";
            else
                getPkExpr = "fromObj." + mthdInfo.fromAtrGetExpr + "."+
                    "get" + vmapInfo.fkObjClsPkName + "()";

            if ( ( mthdInfo.toAtrType == pkAtrType) || ( mthdInfo.toAtrType != null && mthdInfo.toAtrType.equals( pkAtrType)))
                convExpr = getPkExpr;
            else
                convExpr = genConvExpression( getPkExpr, pkAtrType, mthdInfo.toAtrType);
        }

        if ( convExpr == null)
            throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap,
                                           LStr.make( "msgPMCannotConvertWIthoutFilter", vmapInfo.intAtrType.getName(), pkAtrType.getName()).toString());

        String setToAtrNullStmt = null;
        if ( !mthdInfo.isToAtrDPath )
            if( mthdInfo.readOnlyList )
                setToAtrNullStmt = "toObj.get" + mthdInfo.toAtrName + "().clear();\n";
            else
                setToAtrNullStmt = "toObj.set" + mthdInfo.toAtrName + "( null);\n";
        else
        {
            setToAtrNullStmt = dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName, "null");
        }

        vMapMthdsBuf.right();
        vMapMthdsBuf.indent();

        boolean checkedNull = false;
        if ( !( mthdInfo.fromAtrType.isPrimitive() && !isCompositeType( mthdInfo.fromAtrType) ) )
        {
            vMapMthdsBuf.append( "if ( " + getExpr + " == null) {\n");
            if ( mthdInfo.toAtrType.isPrimitive() && !isCompositeType( mthdInfo.toAtrType) )
                vMapMthdsBuf.indent( "} else { \n");
            else
            {
                vMapMthdsBuf.right( setToAtrNullStmt);
                checkedNull = true;
                vMapMthdsBuf.left( "} else { \n");
            }
        }

        String valObj = null;

        if( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( checkedNull)
            {
                vMapMthdsBuf.right(); // shift the text to the right
                vMapMthdsBuf.indent(); // to make idented if's happen for data paths
            }

            if ( !mthdInfo.isToAtrDPath )
                vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + "(" + clsName + ")DataMap.findOrLoad( " + clsName + ".class, " + convExpr + "));\n");
            else
            {
                valObj = "DataMap.findOrLoad( " + clsName + ".class, " + convExpr + ")";
                dmapInfo.writeDataPath( vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, valObj);
            }
        }
        else
        {
            vMapMthdsBuf.right(); // shift the text to the right
            vMapMthdsBuf.indent(); // to make idented if's happen for data paths

            if ( !mthdInfo.isToAtrDPath )
                if( mthdInfo.readOnlyList )
                {
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().clear();\n");
                    vMapMthdsBuf.append( "toObj.get" + mthdInfo.toAtrName + "().addAll( " + convExpr + ");\n");
                }
                else
                    vMapMthdsBuf.append( "toObj.set" + mthdInfo.toAtrName + "( " + convExpr + ");\n");
            else
            {
                dmapInfo.writeDataPath( vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName, convExpr);
            }
        }

        if ( !( mthdInfo.fromAtrType.isPrimitive() && !isCompositeType( mthdInfo.fromAtrType) ) )
            vMapMthdsBuf.left( "}\n");
        vMapMthdsBuf.left();

        return( rtn);
    }

    private String genEnumConvExpr( String origExpr, JavaClass toAtrType, JavaClass fromAtrType, String enumClsName)
    {
        if ( toAtrType.isEnum() )
        {
            if ( reflectMgr.getNamedClass( "java.lang.String").equals( fromAtrType) )
                return enumClsName + ".valueOf( " + origExpr + ")";
            if ( fromAtrType.isPrimitive() )
                // this might need to use byte, short and int, based on toAtrType.
                // At least long really doesn't make sense
                return enumClsName + ".valueOf( (int)" + origExpr + ")";
            if ( reflectMgr.getNamedClass( "java.lang.Number").isAssignableFrom( fromAtrType) )
                return enumClsName + ".valueOf( " + origExpr + ".intValue())";
            if ( fromAtrType.isEnum() )
                return enumClsName + ".valueOf( " + origExpr + ".toString())";
        }
        else if ( fromAtrType.isEnum() )
        {
            // this might need to include more exclusions
            String toTypeName = toAtrType.getName();
            if ( toAtrType.equals( reflectMgr.getNamedClass( "java.lang.String") ))
                return "" + origExpr + ".toString()";
            if ( toTypeName.equals( "java.lang.Byte"))
                return "Byte.valueOf( (byte)" + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Short"))
                return "Short.valueOf( (short)" + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Integer"))
                return "Integer.valueOf( " + origExpr + ".value)";
            if ( toTypeName.equals( "java.lang.Long"))
                return "Long.valueOf( " + origExpr + ".value)";
            if ( toTypeName.equals( "byte"))
                return "(byte)" + origExpr + ".value";
            if ( toTypeName.equals( "short"))
                return "(short)" + origExpr + ".value";
            if ( toTypeName.equals( "int") || toTypeName.equals( "long"))
                return origExpr + ".value";
        }
        return null; // couldn't handle
    }

    private boolean isNumberClass( JavaClass atrClass)
    {
        return( reflectMgr.getNamedClass( "java.lang.Number").isAssignableFrom( atrClass) );
    }

    private String genEncodedStrConvExpr( String origExpr, PMG_MthdData mthdInfo, PMG_VMapData vmapInfo)
    {
        if ( mthdInfo.direction == Direction.intermediateToBizCN )
        {
            if ( vmapInfo.inItrtvDMap && ( vmapInfo.domAtrType.isCollection() || mthdInfo.toAtrType.isArray()) )
            {
                // access assumed to be from static method definition for the element's declaring class.
                // Assuming it is named "def"
                JavaClass declaringCls = vmapInfo.domAtrElmntCls.getDeclaringClass();
                if ( declaringCls != null )
                {
                    String declaringClsName = declaringCls.getName();
                    return declaringClsName + ".def.findByCode( " + origExpr + ")";
                }
            }
            else
            {
                JavaClass declaringCls = vmapInfo.domAtrType.getDeclaringClass();
                // assumes the declaring class has a default definition named "def"
                if ( declaringCls != null )
                {
                    String declaringClsName = declaringCls.getName();
                    String domAtrTypeName = vmapInfo.domAtrType.getName();
                    domAtrTypeName = domAtrTypeName.replace( '$', '.');
                    if( mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( "java.lang.String")) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( " + origExpr + ")";
                    if( mthdInfo.fromAtrType.isEnum() || isNumberClass( mthdInfo.fromAtrType) || mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( "java.lang.Boolean")) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( " + origExpr + ".toString())";
                    if( mthdInfo.fromAtrType.isPrimitive() || mthdInfo.fromAtrType.equals( reflectMgr.getNamedClass( ReflectionManagerBase.objectClsStrCN)) )
                        return "( " + domAtrTypeName + ")" + declaringClsName + ".def.findByCode( String.valueOf( " + origExpr + "))";
                }
            }
        }
        else
        {
            // there are really two cases here:
            //  1 assigning to a toAtrType that is a string or object
            //  2 can convert to an enum, literal or primitive
            if ( mthdInfo.toAtrType != null &&
                 ( mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( "java.lang.String") ) ||
                   mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( ReflectionManagerBase.objectClsStrCN) )) )
                return origExpr + ".getCode()";
            if( mthdInfo.toAtrType.isEnum() || isNumberClass( mthdInfo.toAtrType) || mthdInfo.toAtrType.equals( reflectMgr.getNamedClass( "java.lang.Boolean")) )
            {
                String enumCls = mthdInfo.toAtrType.getName();
                return enumCls + ".valueOf( " + origExpr + ".getCode())";
            }
            
            if ( mthdInfo.toAtrType.isPrimitive() )
            {
                String toTypeName = mthdInfo.toAtrType.getName();
                if ( toTypeName.equals( "byte"))
                    return "Byte.parseByte( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "short"))
                    return "Short.parseShort( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "int"))
                    return "Integer.parseInt( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "long"))
                    return "Long.parseLong( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "float"))
                    return "Float.parseFloat( " + origExpr + ".getCode())";
                if ( toTypeName.equals( "double"))
                    return "Double.parseDouble( " + origExpr + ".getCode())";
                return toTypeName + ".valueOf( " + origExpr + ".getCode())";
            }
        }

        return null; // not handled
    }

  private int                    emitSetOrRtnStmtNoFilter()
    throws AIFDataMapException
  {
    String convExpr           = null;  //String of expression to implement mapping
    String setOrRtnStmt       = null;  //Statement to emit set or return statement
    //The java statements to evaluate a transform expression or filter expression
    //are relative to the scope of the method, i.e. the source attribute.
    String magicStr           = "tmpObj";
    String convExpr4Null      = null;
    String setOrRtnStmt4Null  = null;
    String getExpr            = null;
    boolean isFromDPathAtr    = VAM.isDataPathAtr( mthdInfo.fromAtrName);
    boolean isToDPathAtr      = VAM.isDataPathAtr( mthdInfo.toAtrName);
    String fromAtrTypeName    = mthdInfo.fromAtrTypeName;

    if ( reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.fromAtrType) ) {
      fromAtrTypeName = mthdInfo.fromAtrType.getName();
      fromAtrTypeName = fromAtrTypeName.replace('$', '.');
    } else if ( mthdInfo.fromAtrType.isArray() ) {
      fromAtrTypeName = mthdInfo.fromAtrType.getName();
    }

    if ( !isFromDPathAtr) {
      if ( "this".equals( mthdInfo.fromAtrName)) {
        getExpr = "("+fromAtrTypeName+")fromObj";
      } else {
        getExpr = "fromObj." + mthdInfo.fromAtrGetExpr;
      }
    } else {
      getExpr = mthdInfo.fromAtrGetExpr;
    }

    if ( mthdInfo.isResultSetMap) {
      JavaClass primCls = PrimitiveForObjectClass( mthdInfo.fromAtrType);
      if ( !primCls.equals(mthdInfo.fromAtrType)) {
        String tmp = genConvExpression( getExpr, primCls, mthdInfo.fromAtrType);
        getExpr = tmp;
      }
    }

    //enumClsName is used to check whether is there is enum type involved the mapping
    String enumClsName        = null;

    if ( !mthdInfo.isMthdTypeVoid && mthdInfo.toAtrType.isPrimitive())
      mthdInfo.toAtrType = ObjectClassForPrimitive( mthdInfo.toAtrType);

    //Check out whether this stmt needs looping
    boolean needLoop      = mthdInfo.needLooping();

    //Check out whether the source attribute needs NULL check:
    //only if the types differ, a loop or a sub-map is needed, and the source
    //is not a primitive (or is a composite type)
    boolean needCheckNull = (!mthdInfo.fromAtrType.equals( mthdInfo.toAtrType)
                              || needLoop || (mthdInfo.submap != null)) &&
                            (!mthdInfo.fromAtrType.isPrimitive() ||
                             isCompositeType(mthdInfo.fromAtrType));
    //if the filter expression is used without a loop, should not do NULL checking
    if (  (mthdInfo.fltrExpr != null) && !needLoop) needCheckNull = false;

    if ( needLoop) magicStr = "myElement";     //if loop, the magic String will be used for each element in the list.

    if ( mthdInfo.submap != null) {            //Implement submap for this mapping statements
      String wrapper = null;
      String sourceObj = magicStr;
      //Get the class name of the target. If the target is a list then get the list process type.
      JavaClass cast = ((mthdInfo.toAtrElmntCls != null) ?
                        mthdInfo.toAtrElmntCls : mthdInfo.toAtrType);

      if ( !needLoop) {
        //If the source is an array and the target is not we have to select the first element
        //from the array.
        //If the source is not an array and the target is we have to wrap the result in an array
        //of objects.
        boolean fromIsArr = mthdInfo.fromAtrType.isArray();
        boolean toIsArr   = mthdInfo.toAtrType.isArray();
        if ( toIsArr && !fromIsArr) {
          cast = mthdInfo.toAtrType.getComponentType();
          wrapper = "new "+cast.getName()+"[] { %1 }";
        } else if ( !toIsArr && fromIsArr) {
          sourceObj = sourceObj + "[0]";
        }
      }

      //Generate the submap expression
      convExpr = "(" + cast.getName() + ")" +
                 "DataMapper.submap( \"" + mthdInfo.submap + "\", " +
                 sourceObj + ", Direction." +
                 PMG_Constants.DIRECTION(mthdInfo.direction) + ")";

      //Wrap the submap result into an array if needed
      if ( wrapper != null) {
        convExpr = wrapper.replace( "%1", convExpr);
      }
    } else if ( mthdInfo.fltrExpr != null){    //Mapping statements comes from filtering expression
      //if using filter expression, need not get source object again
      //so no GET expression need here
      if ( needLoop)
        convExpr = "( " + mthdInfo.fltrExpr + ")";
      else
        convExpr = magicStr;
    } else if ( mthdInfo.fromAtrType.equals( mthdInfo.toAtrType) && (
                   (mthdInfo.fromAtrElmntCls == mthdInfo.toAtrElmntCls) ||
                    mthdInfo.fromAtrElmntCls.equals( mthdInfo.toAtrElmntCls)))
    {                                          //No conversion needed
      convExpr = magicStr;
    } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.fromAtrType) ||
                reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(mthdInfo.toAtrType))
    {
      convExpr = genEncodedStrConvExpr( magicStr, this.mthdInfo, vmapInfo);
    } else if ( mthdInfo.fromAtrType.isEnum()) {  //Enum to something conversion
      enumClsName = mthdInfo.fromAtrType.getName();
      convExpr = genEnumConvExpr( magicStr, mthdInfo.toAtrType,
                                  mthdInfo.fromAtrType, enumClsName);
    } else if ( mthdInfo.toAtrType.isEnum()) {    //Something to enum conversion
      enumClsName = mthdInfo.toAtrType.getName();
      convExpr = genEnumConvExpr( magicStr, mthdInfo.toAtrType,
                                  mthdInfo.fromAtrType, enumClsName);
    } else if ( isCompositeType( mthdInfo.fromAtrType) &&
                isCompositeType( mthdInfo.toAtrType)) {
      //For composite types convert between the element classes
      convExpr = genConvExpression( magicStr, mthdInfo.fromAtrElmntCls, mthdInfo.toAtrElmntCls);
    } else {                                   //generic conversion mapping
      convExpr = genConvExpression( magicStr, mthdInfo.fromAtrType, mthdInfo.toAtrType);
    }

    if (  convExpr == null)
      throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap, LStr.make( "msgPMCannotConvertWIthoutFilter",
        mthdInfo.fromAtrType.getName(), mthdInfo.toAtrType.getName()).toString());


    if ( needLoop)
      magicStr = "tmpObj";        //if processing loop, the magic String is used for conditions
    if ( needCheckNull)           //Need to check the source NULL?
      convExpr4Null = getConvExprForNull( mthdInfo.toAtrType, this.doUnknownSpecial);

    //Generate the set or return statement, if the method type return void (use set method)

    if ( mthdInfo.isMthdTypeVoid) {
      if ( needCheckNull) {         //Process source NULL?
        if ( !mthdInfo.isToAtrDPath) {
          if ( mthdInfo.readOnlyList) {
            setOrRtnStmt4Null = "toObj.get"+mthdInfo.toAtrName+"().clear();\n";
          } else {
            setOrRtnStmt4Null = "toObj.set"+mthdInfo.toAtrName+"( "+convExpr4Null+");\n";
          }
        } else {
          setOrRtnStmt4Null = this.dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName,
                                                           convExpr4Null);
        }
      }

      String valObjStr  = null;
      if ( !needLoop) {
        valObjStr = convExpr;
      } else {
        //Primitive elements are collected in an array, other elements in a list,
        //which is converted to an array if the to attribute is an array.
        if ( mthdInfo.toAtrElmntCls.isPrimitive()) {
          valObjStr = "tmpRtnArr";
        } else if ( mthdInfo.toAtrType.isArray()) {
          valObjStr = "(" + mthdInfo.toAtrElmntCls.getName() + "[])tmpList.toArray( " +
                               "new " + mthdInfo.toAtrElmntCls.getName() + "[tmpList.size()])";
        } else {
          valObjStr = "tmpList";
        }
      }

      if ( !isToDPathAtr) {
        if ( mthdInfo.readOnlyList) {
          setOrRtnStmt =  "toObj.get"+mthdInfo.toAtrName+"().clear();\n" +
                          "         toObj.get"+mthdInfo.toAtrName+"().addAll( "+valObjStr +");\n";
        } else {
          setOrRtnStmt = "toObj.set"+mthdInfo.toAtrName+"( "+valObjStr+");\n";
        }
      } else {
        setOrRtnStmt = this.dmapInfo.writeDataPath( mthdInfo.toClsName, mthdInfo.toAtrName, valObjStr);
      }


    } else {
      if ( needCheckNull)
        setOrRtnStmt4Null = "return " + convExpr4Null + ";\n";
      setOrRtnStmt = "return " + convExpr + ";\n";
    }


    boolean addedPrep = false;
    vMapMthdsBuf.right();

    //The top part is committed to add condition checking statements
    if ( mthdInfo.condExpr != null) {        //If there is a condition to execute
      if ( !mthdInfo.isJavaCond) addedPrep = true;
      if ( addedPrep) addCoreExprDecls( vMapMthdsBuf, true);
      //Without a loop the condition goes here, with a loop it goes inside the loop
      if ( !needLoop) {
        addConditionStmnt( vMapMthdsBuf, false);
      }
    }
    vMapMthdsBuf.indent();

    if ( mthdInfo.fltrExpr != null && !needLoop) {
      if ( !mthdInfo.isJavaCond) {
        vMapMthdsBuf.append( dmapInfo.ctxVars.toString());
        vMapMthdsBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
        vMapMthdsBuf.indent();
      }
      String toAtrTypeName = null;
      if ( mthdInfo.toAtrProp != null) {
        toAtrTypeName = mthdInfo.toAtrProp.getType().getName();
      } else if ( mthdInfo.isToAtrDPath) {
        JavaClass toCls = reflectMgr.getNamedClass( mthdInfo.toClsName);
        toAtrTypeName = VAM.getDataPathType( reflectMgr, toCls, mthdInfo.toAtrName).getName();
      } else if ( "Class".equals( mthdInfo.toAtrName)) {
        toAtrTypeName = "Class";
      } else {
        toAtrTypeName = "ErrorWithThisAtr";
      }
      vMapMthdsBuf.append( toAtrTypeName + " " + magicStr + " = (" +
                                mthdInfo.fltrExpr + ");\n");
    } else {
      vMapMthdsBuf.append( fromAtrTypeName + " " + magicStr + " = " +
                                getExpr +";\n");
    }


    if ( mthdInfo.submap != null && "this".equals( mthdInfo.toAtrName)) {
      vMapMthdsBuf.indent();
      vMapMthdsBuf.append( "DataMapper.submap( \""+mthdInfo.submap +"\", "+
                           magicStr + ", toObj, Direction."+
                           PMG_Constants.DIRECTION(mthdInfo.direction) + ");\n");
    } else {
      //Put the check source NULL statements here
      if ( needCheckNull) {
        vMapMthdsBuf.indent();

        if ( !needLoop && mthdInfo.fromAtrType.isArray()) {
          vMapMthdsBuf.append( "if ( " + magicStr + " != null && " +
                                    magicStr + ".length > 0) {\n");
        } else {
          vMapMthdsBuf.append( "if ( " + magicStr + " != null) {\n");
        }

        if ( needLoop) {
          addForLoopToBuf( vMapMthdsBuf, convExpr);
        }

        vMapMthdsBuf.right( setOrRtnStmt);
        vMapMthdsBuf.left( "} else {\n");

        vMapMthdsBuf.right( setOrRtnStmt4Null);

        vMapMthdsBuf.left( "}\n");
      } else {
        String fromTypeName = mthdInfo.fromAtrType.getName();
        if ( doUnknownSpecial && ! mthdInfo.toAtrType.isPrimitive() && 
             (fromTypeName.equals("int") || fromTypeName.equals("double")) ) {
          String setOrRtnStmt4Unknown;
          if ( mthdInfo.isMthdTypeVoid) {
            if ( !isToDPathAtr) {
              if ( mthdInfo.readOnlyList) {
                setOrRtnStmt4Unknown = "toObj.get"+mthdInfo.toAtrName+"().clear();\n";
              } else {
              setOrRtnStmt4Unknown = "toObj.set"+mthdInfo.toAtrName+"( null);\n";
              }
            } else {
              setOrRtnStmt4Unknown = this.dmapInfo.writeDataPath( mthdInfo.toClsName, 
                                                                  mthdInfo.toAtrName,"null");
            }
          } else {
            setOrRtnStmt4Unknown = "return null;\n";
          }
          vMapMthdsBuf.indent(); 
          vMapMthdsBuf.append("if ( ");
          vMapMthdsBuf.append(PMG_Constants.UnknownCompExpr + magicStr +")");
          vMapMthdsBuf.append(") {\n");
          vMapMthdsBuf.right(setOrRtnStmt4Unknown);
          vMapMthdsBuf.left("} else {\n");
          vMapMthdsBuf.right(setOrRtnStmt);
          vMapMthdsBuf.left("}\n");
        } else {
          vMapMthdsBuf.indent( setOrRtnStmt);
        }
      }
    }
    vMapMthdsBuf.left();

    return 0;
  }

  //This method will add for loop statements for processing each element in the list type
  //fromAtr to toAtr.
  private void     addForLoopToBuf( com.mellano.aif.datamodel.postmapping.GEN_Buffer origBuf,
                                    String convExpr)
  {
    origBuf.right();
    if ( mthdInfo.condExpr != null && mthdInfo.isJavaCond ||
        mthdInfo.fltrExpr != null && mthdInfo.isJavaExpr) {
      origBuf.append( dmapInfo.ctxVars.toString());
      origBuf.indent();
      origBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
    }
    if ( mthdInfo.toAtrType.isCollection()) {
      //If the attribute type is a list create a temporary list to hold the elements
      //during the loop. This temporary list will be set in the bean if set semantics
      //else, return the temporary list.
      if ( reflectMgr.getNamedClass(ReflectionManagerBase.listSetClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "mellano.epi.util.ListSet tmpList = new mellano.epi.util.UniqueList();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.listClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "List tmpList = new ArrayList();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.setClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "Set tmpList = new HashSet();\n");
      } else if ( reflectMgr.getNamedClass(ReflectionManagerBase.collectionClsStrCN).isAssignableFrom(mthdInfo.toAtrType) ) {
        origBuf.indent( "Collection tmpList = new ArrayList();\n");
      }
    } else {
      //If the destination is not a list / set and is composite then create a temporary
      //list to hold the intermediate results. Else if it is a primitive, create an array
      //of the same length
      if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
        //If the class to be set in the list is a composite type, create an array list
        //for storing the processed result
        origBuf.indent( "List tmpList = new ArrayList();\n");
      } else {
        //If the value to be set in the list is a primitive, craete an array with the
        //appropriate type. Note that the array will be sized exactly to the size of the
        //array being processed.
        origBuf.indent();
        origBuf.append(  mthdInfo.toAtrElmntCls.getName() + "[] tmpRtnArr = " +
                              "new " + mthdInfo.toAtrElmntCls.getName() + "[ tmpObj.length];\n");
      }
    }

    if ( (mthdInfo.condExpr != null && !mthdInfo.isJavaCond)||
         (mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr)) {
      origBuf.indent();
      origBuf.append( "contextMap.put( \"Source\", fromObj);\n");
    }

    //Process Paging Start and Count if required.
    if ( mthdInfo.pageSize != null) {
      origBuf.indent();
      origBuf.append("int pageSize = (int)("+ mthdInfo.pageSize +");\n");
      if( mthdInfo.pageNumber != null) {
        origBuf.indent();
        origBuf.append("int pageNumber = (int)("+ mthdInfo.pageNumber +");\n");
        origBuf.indent("int skip = pageNumber * pageSize;\n");
      }
    }

    if ( mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.indent( "int index = 0;\n");
    }

    if ( mthdInfo.fromAtrType.isArray()) {
      origBuf.indent( "for( int i = 0; i < tmpObj.length; i++) {\n");
      origBuf.right();
      origBuf.indent();
      origBuf.append( mthdInfo.fromAtrElmntCls.getName()+" myElement = tmpObj[i];\n");
    } else {
      //Otherwise, generate an iterator for the list and process the list
      origBuf.indent( "for( Iterator it=tmpObj.iterator(); it.hasNext();){\n");
      origBuf.right();
      origBuf.indent();
      origBuf.append( mthdInfo.fromAtrElmntCls.getName()+" myElement = ("+mthdInfo.fromAtrElmntCls.getName()+
                           ")it.next();\n");

    }

    //Put all conditions in the for loop
    addConditionStmnt( origBuf, true);

    //Process Paging skip if required.
    if ( mthdInfo.pageSize != null && mthdInfo.pageNumber != null) {
      origBuf.indent("if( skip-- > 0) continue;\n");
    }

    if ( mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
      origBuf.append( "      ");
      origBuf.append( "      contextMap.put( \"Element\", myElement);\n");
      origBuf.append( "      ");
      origBuf.append( "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
      origBuf.append( "            if ( !expr.isUnknown()) {\n");
      origBuf.append( "   ");
    }

    //Generate the set to either the list or array here.
    origBuf.indent();
    if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.append( "tmpList.add( " + convExpr + ");\n");
    } else {
      origBuf.append( "tmpRtnArr[index++] = " + convExpr + ";\n");
    }
    if ( mthdInfo.fltrExpr != null && !mthdInfo.isJavaExpr) {
      if ( !this.dmapInfo.skipUnknowns) {
        origBuf.append( "            } else {\n");
        origBuf.append( "               throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" +
                             mthdInfo.fltrExpr + "\"));\n");
        origBuf.append( "            }\n");
      } else {
        origBuf.append( "            }\n");
      }
    }

    //Process Paging Count if required.
    if ( mthdInfo.pageSize != null) {
      if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
        origBuf.indent("if( tmpList.size() == pageSize) break;\n");
      } else {
        origBuf.indent("if( index == pageSize) break;\n");
      }
    }

    origBuf.left();
    origBuf.indent( "}\n");
    if ( (mthdInfo.condExpr != null || mthdInfo.pageSize != null) && mthdInfo.toAtrElmntCls.isPrimitive()) {
      origBuf.indent( "if ( index < tmpObj.length) {\n");
      origBuf.indent();
      origBuf.append( "   "+mthdInfo.toAtrElmntCls.getName()+"[] tmpRtnArr2 = " +
                                  "new " + mthdInfo.toAtrElmntCls.getName() + "[index];\n");
      origBuf.indent( "   System.arraycopy( tmpRtnArr, 0, tmpRtnArr2, 0, index);\n");
      origBuf.indent( "   tmpRtnArr = tmpRtnArr2;\n");
      origBuf.indent( "}\n");
    }

    origBuf.left();
  }

  private void     addConditionStmnt( GEN_Buffer origBuf, boolean inForLoop)
  {
    if ( mthdInfo.condExpr != null) {
      String exitCondExpr = null;

      if ( mthdInfo.isJavaCond) {
        exitCondExpr = "!(" + mthdInfo.condExpr + ")";
      } else {
        //If this is not a java if fragment then process the object
        if ( inForLoop) {
          origBuf.append( "            contextMap.put( \"Element\", myElement);\n");
          origBuf.append( "      ");
        } else {
          origBuf.append( "      contextMap.put( \"Source\", fromObj);\n");
        }
        origBuf.append( "      Object condExprRtn = condExpr.evaluate( coreSession, contextMap);\n");
        if ( !this.dmapInfo.skipUnknowns) {
          origBuf.indent();
          origBuf.append( "if ( condExpr.isUnknown()) {\n");
          origBuf.indent();
          origBuf.append( "   throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" +
                           mthdInfo.condExpr + "\"));\n");
          origBuf.indent( "}\n");
          exitCondExpr = "!((Boolean)condExprRtn).booleanValue()";
        } else {
          exitCondExpr = "condExpr.isUnknown() || !((Boolean)condExprRtn).booleanValue()";
        }
      }

      if ( !inForLoop && mthdInfo.isJavaCond) {
        origBuf.append( dmapInfo.ctxVars.toString());
        origBuf.indent();
        origBuf.append( mthdInfo.fromClsName +" myObj = fromObj;\n");
      }

      origBuf.indent();
      origBuf.append( "if ( " + exitCondExpr + ") {\n");
      if ( inForLoop) {
        origBuf.indent( "   continue;\n");
      } else if ( mthdInfo.isMthdTypeVoid) {
        origBuf.indent( "   return;\n");
      } else {
        origBuf.indent( "   return null;\n");
      }
      origBuf.indent( "}\n");
    }
  }

  //Declares what a non-java expression or condition is evaluated with: the session of the
  //DatamapContext, the context map (with the map contexts) and the prepared condition.
  private void     addCoreExprDecls( GEN_Buffer origBuf, boolean withCond)
  {
    origBuf.append( "      mellano.core.CoreSession coreSession = DatamapContext.getCoreSession();\n");
    origBuf.append( "      Map contextMap = new HashMap();\n");
    ContextInfo[] contexts = dmapInfo.dMap.getContexts();
    for ( int i = 0; contexts != null && i < contexts.length; i++) {
      origBuf.append( "      contextMap.put( \"" + contexts[i].getName() + "\", DataMapper.getMapContext( \"" +
                      contexts[i].getName() + "\"));\n");
    }
    if ( withCond) {
      origBuf.append( "      mellano.core.expr.CoreExpr condExpr = new mellano.core.expr.CoreExpr();\n");
      origBuf.append( "      condExpr.prepare( coreSession, \"Source\", \"" + mthdInfo.condExpr + "\");\n");
    }
  }

   private int
   emitSetOrRtnStmtWithFilter( GEN_Buffer filterExpr)
      throws AIFDataMapException
   {
      if ( filterExpr == null) {
         throw new AIFDataMapException( dmapInfo.dMap, vmapInfo.vMap,
            "Error: a filter call expression is null\n");
      }
      boolean needLoop = mthdInfo.needLooping();
      String castStr = "";   // 'castStr' may be used in several places
      if ( !needLoop &&
           mthdInfo.toAtrProp != null && 
           !mthdInfo.toAtrType.isAssignableFrom( mthdInfo.filter.returnType))
      {
         // fltrType isn't directly assignable, so cast it.
         castStr = "(" + mthdInfo.toAtrType.getName() + ")";
         castStr = castStr.replace('$','.');
      }

      vMapMthdsBuf.right();   // bump over to method body

      if ( mthdInfo.condExpr != null && !mthdInfo.isJavaCond)
         addCoreExprDecls( vMapMthdsBuf, true);
      if ( mthdInfo.condExpr != null && !needLoop) {
         // add setter condition
         addConditionStmnt( vMapMthdsBuf, false);
      }

      if ( mthdInfo.isMthdTypeVoid) {
         if ( mthdInfo.filter.isFilterVoidType) {
            //   exprName( fromObj.name, toObj);
            vMapMthdsBuf.indent( filterExpr.toString());
            vMapMthdsBuf.append( ";\n");
         }
         else {
            // set the to-attribute via a setter, or add to collection
            String valObjStr = null;
            if ( needLoop) {
               vMapMthdsBuf.indent();    // indent for filterExpr stmnt
               
               // get objectName and test for null before looping;
               // if null, then clear the list property
               if ( mthdInfo.isAnyFromAtrsDPath)
                  // objectName is already java code so it doesn't need to
                  // begin with fromObj
                  vMapMthdsBuf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = " + 
                     mthdInfo.fromAtrGetExpr + ";\n");
               else
                  vMapMthdsBuf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = fromObj." +
                     mthdInfo.fromAtrGetExpr + ";\n");
               vMapMthdsBuf.indent("if ( tmpObj != null) {\n");
               
               // build loop => tmpList
               addForLoopToBuf( vMapMthdsBuf, filterExpr.toString());
               
               // Write the default list value.
               if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
                  // Copy object range value to the list property.
                  if ( mthdInfo.toAtrType.isArray()) {
                     // range type is array, so iterate its contents into list
                     valObjStr =
                        "(" + mthdInfo.toAtrElmntCls.getName() + "[])" +
                        "tmpList.toArray( " +
                        "new " + mthdInfo.toAtrElmntCls.getName() +
                              "[tmpList.size()])";
                  }
                  else
                     valObjStr = "tmpList";
               } else
                  valObjStr = "tmpRtnArr";
               vMapMthdsBuf.right();
            } else {
               if ( !mthdInfo.isToAtrDPath) {
                  // set data member via a setter method
                  valObjStr = castStr + filterExpr.toString();
               } else {
                  // set data member via mellano.epi.mapping.DataPathHelper
                  valObjStr = filterExpr.toString();
               }
               
               if ( mthdInfo.isToAtrDPath && mthdInfo.toAtrType.isPrimitive()
                    && !mthdInfo.toAtrType.isArray())
               {
                  vMapMthdsBuf.indent();
                  vMapMthdsBuf.append( mthdInfo.filter.returnType.getName() +
                     " tmpObj = " + valObjStr + ";\n");
               }
            }
            
            vMapMthdsBuf.indent();
            if ( !mthdInfo.isToAtrDPath) {
               if ( mthdInfo.readOnlyList) {
                  //   toObj.getName().clear(), addAll( tmpList);
                  vMapMthdsBuf.append( 
                     "toObj." + "get" + mthdInfo.toAtrName +
                        "().clear();\n");
                  vMapMthdsBuf.append(
                     "toObj." + "get" + mthdInfo.toAtrName + "().addAll( " +
                        castStr + valObjStr + ");\n");
               } else {
                  //   toObj.setName( tmpList);
                  vMapMthdsBuf.append( 
                     "toObj." + "set" + mthdInfo.toAtrName + "( " +
                        castStr + valObjStr + ");\n");
               }
            }
            else {
               // set property via mellano.epi.mapping.DataPathHelper
               dmapInfo.writeDataPath(
                  vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName,
                  valObjStr);
            }
            
            if ( needLoop) {   // already added the tmpList statement
               vMapMthdsBuf.left();
               vMapMthdsBuf.indent( "} else {\n");
               vMapMthdsBuf.right();
               
               // set attribute to null when objectName is null.
               vMapMthdsBuf.indent();
               if ( !mthdInfo.isToAtrDPath) {
                  if ( mthdInfo.readOnlyList) {
                     //   toObj.getName().clear(), 
                     vMapMthdsBuf.append(
                        "toObj." + "get" + mthdInfo.toAtrName + 
                           "().clear();\n");
                  } else {
                     //    toObj.setName( null);
                     vMapMthdsBuf.append(
                        "toObj." + "set" + mthdInfo.toAtrName + 
                           "( null);\n");
                  }
               } else {
                  // set attribute through mellano.epi.mapping.DataPathHelper
                  dmapInfo.writeDataPath(
                     vMapMthdsBuf, mthdInfo.toClsName, mthdInfo.toAtrName,
                     "null");
               }
               vMapMthdsBuf.left();
               vMapMthdsBuf.indent( "}\n");
            }
            
            if ( valObjStr != null) valObjStr = null;
         }
      }
      else if ( !mthdInfo.filter.returnType.isPrimitive()) {
         //   return exprName( fromObj.name, toObj);
         vMapMthdsBuf.indent();
         vMapMthdsBuf.append( "return " + castStr +
            filterExpr.toString() + ";\n");
      }
      else {   // filter return type is a primitive
         if ( mthdInfo.toAtrType == null)
            mthdInfo.toAtrType = mthdInfo.filter.returnType;
         JavaClass objType = ObjectClassForPrimitive( mthdInfo.toAtrType);
         String toTypeName = mthdInfo.toAtrType.getName();

         if ( doUnknownSpecial &&
              (toTypeName.equals( "int") || toTypeName.equals( "double")))
         {
            // wrap the primitive result, returning null for the unknown value
            vMapMthdsBuf.indent();
            vMapMthdsBuf.append( 
               toTypeName + " tmp = " + filterExpr.toString() + ";\n" +
               "      if ( ");
            vMapMthdsBuf.append(
               PMG_Constants.UnknownCompExpr + "tmp" + ")");
            vMapMthdsBuf.append( ") {\n" +
               "         return null;\n" +
               "      } else {\n" +
               "         return new " + objType.getName() + "( tmp);\n" +
               "      }\n");
         } else {
            //   return new Object( exprName( ...));
            vMapMthdsBuf.indent();
            vMapMthdsBuf.append( 
               "return new " + objType.getName() + "( " +
                  filterExpr.toString() + ");\n");
         }
      }
      vMapMthdsBuf.left();   // get out of method body
      return 0;
   }

   private GEN_Buffer
   genFilterCallExpr( String fromObjStr, String toObjStr) {
      List<String> fromAtrGetExprSeq = mthdInfo.fromAtrGetExprSeq;
      PMG_FilterData filter = mthdInfo.filter;
      
      if ( filter == null || fromAtrGetExprSeq.isEmpty()) return null;   // error

      // Create method expression
      //
      GEN_Buffer buf = new GEN_Buffer();
      buf.append( filter.filterClsName + "." + filter.filterName + "( ");
      if ( mthdInfo.toArrayElmnt) {
         buf.append( fromObjStr);
         buf.append( ")");
         return buf;
      }
      for ( int i = 0; i < fromAtrGetExprSeq.size();) {
         String nthAtrGetExpr = fromAtrGetExprSeq.get( i++);
         if ( nthAtrGetExpr.length() == 0) {
            // expression has no get expressions, so just use the from
            // object as a parameter
            
            // If the filter is used by an intermediate cannonical map,
            // then insert a cast to the domain class
            if ( mthdInfo.direction ==
                 Direction.bizToIntermediateCN)
            {
               buf.append( "(" + dmapInfo.domCls.getName() + ")");
            }
            
            buf.append( fromObjStr);
         } else {
            if ( mthdInfo.isAnyFromAtrsDPath && nthAtrGetExpr.startsWith( "(")
               )
            {
               buf.append( nthAtrGetExpr);
            } else {
               buf.append( fromObjStr + "." + nthAtrGetExpr);
            }
         }
         if ( i < fromAtrGetExprSeq.size()) {
            buf.append( ", ");
            continue;
         }
         
         // Write the last parameter in generated filter expression
         if ( filter.isFilterVoidType) {
            // the last parameter should be the target object
            if ( toObjStr == null) return null;
            buf.append( ", " + toObjStr + ")");
         } else {
            buf.append( ")");
         }
         break;
      }
      return buf;
   }

   private GEN_Buffer
   genFltrExprStatements(
      String fromObjStr, String toObjStr, String varExpr, String varExprValObj)
   {
      
      GEN_Buffer buf = new GEN_Buffer();
      boolean iterative = false;
      String spaceStr = "         ";
      String spaceStr4SkipChk = "      ";
      String objToPrmtvConvStr = "";
      
      if ( vmapInfo.inItrtvDMap &&
           vmapInfo.vMapKind != ValueMapKind.iteratorCN &&
           !vmapInfo.one2OneRltnShpMap)
      {
         // we're in an iterative dmap, using an expression value map
         // inside (creating an iterative expression value map)
         iterative = true;
         spaceStr4SkipChk = "         ";
         if ( mthdInfo.toAtrType.isArray()) {
            objToPrmtvConvStr = 
               getObjToPrmtvConvMthdName( vmapInfo.domAtrElmntCls);
         }
      } else {
         objToPrmtvConvStr = 
            getObjToPrmtvConvMthdName( mthdInfo.toAtrType);
      }
      
      boolean needLoop = mthdInfo.needLooping();
      boolean added_CONTEXT_PREP = false;
      
      // a non-java condition needs the context prepared
      if ( mthdInfo.condExpr != null && !mthdInfo.isJavaCond)
      {
         added_CONTEXT_PREP = true;
      }
      if ( !iterative)
         addCoreExprDecls( buf, added_CONTEXT_PREP);
      
      if ( mthdInfo.condExpr != null && !needLoop && ! iterative) {
         buf.right();   // buf is at set/return level so bump over to body level
         buf.right();   // get over to the statement level in the method body
         addConditionStmnt( buf, false);
      }
      
      if ( !iterative) {
         buf.append(
            "      mellano.core.expr.CoreExpr expr = new mellano.core.expr.CoreExpr();\n" +
            "      expr.prepare( coreSession, \"Source\", " +
            "\"" + mthdInfo.fltrExpr + "\");\n");
      
         // insert the filter expression and case on isUnknown of the returned value
         if ( !needLoop) {
            if ( mthdInfo.condExpr == null || mthdInfo.isJavaCond)
               buf.append( 
                  "      contextMap.put( \"Source\", " +
                     fromObjStr + ");\n");
            buf.append(
               "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
         }
      }
      
      if ( !needLoop && !iterative) {
         buf.append(
            spaceStr4SkipChk + "if ( " + "!" + varExpr + ".isUnknown()) {\n"
         );
      }

      if ( mthdInfo.isMthdTypeVoid) {
         if ( ! iterative) {
            String valObjStr = null;
            if ( needLoop) {
               objToPrmtvConvStr = 
                  getObjToPrmtvConvMthdName( mthdInfo.toAtrElmntCls);
               String convExpr = null;
               convExpr = 
                  "(" + mthdInfo.toAtrElmntCls.getName() + ")" +
                  objToPrmtvConvStr + "(" + "exprRtn" + ")";
               buf.right();
               buf.right();
               
               buf.indent();    // indent for filterExpr stmnt
               // get objectName and test for null before looping;
               // if null, then clear list or set object name if null
               if ( mthdInfo.isAnyFromAtrsDPath)
                  // objectName is already java code so it doesn't need to
                  // begin with fromObj
                  buf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = " + 
                     mthdInfo.fromAtrGetExpr + ";\n");
               else
                  buf.append(
                     mthdInfo.fromAtrType.getName() + " tmpObj = fromObj." +
                     mthdInfo.fromAtrGetExpr + ";\n");
               buf.indent( "if ( tmpObj != null) {\n");
               
               addForLoopToBuf( buf, convExpr);
               
               // convExpr has the filterExpr inside it
               // Write the default list value. 
               if ( !mthdInfo.toAtrElmntCls.isPrimitive()) {
                  // Copy object range value to the list property.
                  if ( mthdInfo.toAtrType.isArray()) {
                     // range type is array, so iterate its contents into list
                     valObjStr =
                        "(" + mthdInfo.toAtrElmntCls.getName() + "[])" +
                        "tmpList.toArray( " +
                        "new " + mthdInfo.toAtrElmntCls.getName() +
                              "[tmpList.size()])";
                  }
                  else
                     valObjStr = "tmpList";
               } else {
                  valObjStr = "tmpRtnArr";
               }
               buf.left();
            }
            else if ( !mthdInfo.isToAtrDPath)
               valObjStr = 
               "(" + mthdInfo.toAtrType.getName() + ")" +
               objToPrmtvConvStr +
               "(" + "exprRtn" + ")";
            else
               valObjStr = "exprRtn";
            
            if ( !mthdInfo.isToAtrDPath) {
               buf.indent();
               if ( mthdInfo.condExpr != null && !needLoop)
                  spaceStr = "   ";
               else if ( mthdInfo.fltrExpr != null &&
                         needLoop &&
                         !mthdInfo.isJavaExpr)
               {
                  spaceStr = "      ";
               }
               
               if ( mthdInfo.readOnlyList) {
                  //   toObj.getName().clear(), addAll( tmpList);
                  buf.append(
                     spaceStr + toObjStr + "." + "get" + mthdInfo.toAtrName +
                        "().clear();\n");
                  buf.append(
                     spaceStr + toObjStr + "." + "get" + mthdInfo.toAtrName +
                        "().addAll( " + valObjStr + ");\n");
               } else {
                  //   toObj.setName( tmpList);
                  buf.append( 
                     spaceStr + toObjStr + "." + "set" + mthdInfo.toAtrName + "( " +
                        valObjStr + ");\n");
               }
            }
            else {
               buf.append( spaceStr);
               buf.append(
                  "mellano.epi.mapping.DataPathHelper.writeItem( " +
                     "coreSession, contextMap, \"contextObj\", toObj, " + 
                     "\"" + mthdInfo.toAtrName + "\", " +
                     valObjStr + ");\n");
            }
            
            if ( needLoop) {   
               buf.indent( "   } else {\n");
               buf.right();
               // set attribute to null when objectName is null.
               buf.indent();
               if ( !mthdInfo.isToAtrDPath) {
                  if ( mthdInfo.readOnlyList) {
                     //   toObj.getName().clear(), 
                     buf.append(
                        "   " + "toObj." + "get" + mthdInfo.toAtrName +
                           "().clear();\n");
                  } else {
                     //   toObj.setName( null);
                     buf.append(
                        "   " + "toObj." + "set" + mthdInfo.toAtrName + "( null);\n");
                  }
               } else {
                  buf.append( "   ");
                  buf.append(
                     "mellano.epi.mapping.DataPathHelper.writeItem( " +
                        "coreSession, contextMap, \"contextObj\", toObj, " + 
                        "\"" + mthdInfo.toAtrName + "\", null);\n");
               }
               buf.indent( "}\n");
            }
         } else {   // iterative is true
            buf.append( "   ");
            buf.append(
               "      Object exprRtn = expr.evaluate( coreSession, contextMap);\n");
            buf.append( 
               "         if ( " + "!" + varExpr + ".isUnknown()) {\n");
            // Copy expression result from expression value map to the array/collection.
            // Iterative, so:
            //    to a java array?   add to java array element with [i] part :)
            //    to a java Collection or List ?  add to the list
            //
            if ( mthdInfo.toAtrType.isArray()) {
               // range type is array, so add result to the elemnt specified by [i]
               buf.append(
                  "   " + spaceStr + "" + toObjStr + " = (" +
                     vmapInfo.domAtrElmntClsName + ")" +
                     objToPrmtvConvStr +
                     "(" + "exprRtn" + ");\n");
            }
            else {   // range type is Collection type or interface
               buf.append(
                  "   " + spaceStr + "" + toObjStr + ".add" + "( (" +
                     vmapInfo.domAtrElmntClsName + ")" +
                     "exprRtn" +
                     ");\n");
            }
            if ( !dmapInfo.skipUnknowns) {
               // add expression unknown check case
               buf.append(
                  "         } else {\n" +
                  "            throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" + mthdInfo.fltrExpr + "\"));\n"
                  );
            }
            buf.append( "         }\n");   // add end of if clause
         }   // end of "iterative" case
      }
      else {   // the range type of the expression is NOT void
         buf.append( "         return exprRtn;\n");
      }
      
      if ( !dmapInfo.skipUnknowns && !needLoop && !iterative) {
         // code unknown case
         buf.append( 
            "      } else {\n" +
            "         throw new DataMapException( mellano.epi.mapping.Msg.def.get( mellano.epi.mapping.Msg.expCoreExprUnknownCN, \"" + mthdInfo.fltrExpr + "\"));\n" +
            "      }\n"
            );
      }
      else if ( !needLoop && !iterative) {
         buf.append( 
            "      }\n");
      }

      return buf;      
   }

   static JavaClass
   getAtrType( JavaClass cls, String atrName) {
      JavaAttribute prop = findProperty( cls, atrName);
      if ( prop != null)
         return prop.getType();
      return null;
   }

   static JavaAttribute
   findProperty( JavaClass cls, String atrName) {
      JavaAttribute atr = cls.getAttribute( atrName);
      return atr;
   }

   static boolean
   isItrtvDMap( SnapDataMap dMap) {
      ValueMap[] vMaps = dMap.getValueMaps();
      if ( vMaps != null) {
         for ( int i = 0; i < vMaps.length; ++i) {
            SnapValueMap vMap = (SnapValueMap)vMaps[i];
            if ( vMap.getMapKind() == ValueMapKind.iteratorCN)
               return true;
         }
      }
      return false;
   }   

   static String
   getConvExprForNull( JavaClass toAtrType, boolean doUnknownSpcl) {
      String convExpr4Null = null;
      String toTypeName = toAtrType.getName();
      if ( toTypeName.equals( "boolean"))
         convExpr4Null = "false";
      else if ( toTypeName.equals( "char"))
         convExpr4Null = "'\\0'";
      else if ( toAtrType.isPrimitive() && !toAtrType.isArray()) {
         if ( doUnknownSpcl) {
            if ( toTypeName.equals( "int"))
               convExpr4Null = PMG_Constants.UnknownIntValue;
            else if ( toTypeName.equals( "double")) {
               convExpr4Null = PMG_Constants.UnknownDblValue;
            } else {   // any other primitive gets converted to a byte equal to 0
               convExpr4Null = "(byte)0";
            }
         } else {   // any other primitive gets converted to a byte equal to 0
            convExpr4Null = "(byte)0";
         }
      } else {   // any other convert gets null
         convExpr4Null = "null";
      }
      return convExpr4Null;
   }

   static void
   emitFkeyToObjFuncAndDmgrFld( PrintWriter pw) {

      pw.println();
      pw.println( "   private static Object");
      pw.println( "   fkToObj( Class cls, java.io.Serializable fk)");
      pw.println( "      throws DataManagerException");
      pw.println( "   {");
      pw.println( "      return (fk == null ? null : DataMap.findOrLoad( cls, fk));");
      pw.println( "   }");
      pw.println();
   }

   static void
   emitMapKeyAtrFunc(PrintWriter pw, PMG_DMapData m2mRelDMapInfo) {
      
      pw.println();
      pw.println( "   public void");
      pw.println( "   mapKeyAttribute( Intermediate src, Intermediate trg) {");
      pw.println(
         "      ((" + m2mRelDMapInfo.rMapIntClsName + ")" + 
         "trg).set" + m2mRelDMapInfo.intAtrOfPkMapInRelMap.getName() + "( " + 
         "((" + m2mRelDMapInfo.intClsName + ")src).get" + 
         m2mRelDMapInfo.relVMapIntAtr.getName() + "());");
      pw.println( "   }");
      pw.println();
      
   }

   private static ValueMap
   findVMapByKind( SnapDataMap dMap, ValueMapKind vMapKind) {
      ValueMap[] vMaps = dMap.getValueMaps();
      if ( vMaps != null) {
         for ( int i = 0; i < vMaps.length; ++i) {
            ValueMap vMap = vMaps[i];
            if ( vMap.getMapKind() == vMapKind)
               return vMap;
         }
      }
      return null;
   }

   private static boolean
   accssByIsMthd( String atrName, JavaClass domCls) {
      JavaMethod mthd = null;
      JavaAttribute prop = findProperty( domCls, atrName);
      if ( prop != null) {
         try {
            mthd = domCls.getMethodFromSignature( "is" + atrName, "()Z");
         } catch ( Exception e) {
            return false;
         }
         if ( mthd != null) return true;
      }
      return false;
   }

   static String
   getObjToPrmtvConvMthdName( JavaClass toType) {
      if ( !toType.isPrimitive() || toType.isArray())
         return "";
      
      StringBuffer buf = new StringBuffer();
      String toTypeName = toType.getName();
      buf.append( "mellano.epi.mapping.ExprHelper");
      buf.append( ".objTo");
      buf.append( toTypeName.substring( 0, 1).toUpperCase());
      buf.append( toTypeName.substring( 1));
      return buf.toString();
   }

   private static JavaClass
   ObjectClassForPrimitive( JavaClass cls) {
      String[] primitives = { "boolean", "byte", "char", "double", "float",
                              "int", "long", "short" };
      String[] objects = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
                           "java.lang.Double", "java.lang.Float", "java.lang.Integer",
                           "java.lang.Long", "java.lang.Short" };
      
      String clsName = cls.getName();
      for ( int i = 0; i < primitives.length; ++i)
         if ( clsName.equals( primitives[i]))
            return cls.getReflectionManager().getNamedClass( objects[i]);
      return cls;
   }

   private JavaClass
   PrimitiveForObjectClass( JavaClass cls) {
      String[] primitives = { "boolean", "byte", "char", "double", "float",
                              "int", "long", "short" };
      String[] objects = { "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
                           "java.lang.Double", "java.lang.Float", "java.lang.Integer",
                           "java.lang.Long", "java.lang.Short" };
      
      String clsName = cls.getName();
      for ( int i = 0; i < objects.length; ++i)
         if ( clsName.equals( objects[i]))
            return reflectMgr.getNamedClass( primitives[i]);
      return cls;
   }

   static String
   EscapedString( String value) {
      // Prefix every double quote with a backslash
      value = value.replaceAll( "\"", "\\\\\"");
      return value;
   }

   private static String
   getJdbcGetter(JavaClass type) {
      String typeName = type.getName();
      if ( typeName.startsWith( "java.lang.") ||
           typeName.startsWith( "java.util."))
      {
         typeName = typeName.substring( 10);
      } else if ( typeName.startsWith( "java.sql.")) {
         typeName = typeName.substring( 9);
      }
      
      if ( typeName.equals( "String"))
         return "getString";
      
      if ( typeName.equals( "I") ||
           typeName.equals( "int") ||
           typeName.equals( "Integer"))
      {
         return "getInt";
      }
      if ( typeName.equals( "J") ||
           typeName.equals( "long") ||
           typeName.equals( "Long"))
      {
         return "getLong";
      }
      if ( typeName.equals( "F") ||
           typeName.equals( "float") ||
           typeName.equals( "Float"))
      {
         return "getFloat";
      }
      if ( typeName.equals( "D") ||
           typeName.equals( "double") ||
           typeName.equals( "Double"))
      {
         return "getDouble";
      }
      if ( typeName.equals( "S") ||
           typeName.equals( "short") ||
           typeName.equals( "Short"))
      {
         return "getShort";
      }
      if ( typeName.equals( "B") ||
           typeName.equals( "byte") ||
           typeName.equals( "Byte"))
      {
         return "getByte";
      }
      if ( typeName.equals( "Z") ||
           typeName.equals( "boolean") ||
           typeName.equals( "Boolean"))
      {
         return "getBoolean";
      }
      
      if ( typeName.equals( "Date") ||
           typeName.equals( "Time") ||
           typeName.equals( "Timestamp"))
      {
         return "getTimestamp";
      }
      
      return "getObject";
      
   }

   private static String
   genConvExpression( String var, JavaClass from, JavaClass to) {
      String expr = VAM.autoConversionExpr( from, to);
      if ( expr != null) {
         return expr.replaceAll( "%1", var);
      }
      return null;
   }

    /**
     * Extracts the value of attribute `strAttribute` from the
     * String passed. It returns only the data inside the quotation marks,
     * with leading and trailing blanks removed.
     * @param s         The String to get the attribute out of
     * @param strAttribute Name of the attribute to extract
     * @return  The trimmed value of the attribute, or an empty string if it is not found.
     */

    protected static String extractAttribute(String s, String strAttribute)
    {
        try
        {
            String strAttrString = strAttribute + "=\"";
            int idxTitleStart = s.indexOf(strAttrString);

            if (idxTitleStart == -1 ) return "";

            int nAttrLen = strAttrString.length();

            idxTitleStart += nAttrLen;
            int idxTitleEnd = s.indexOf("\"",idxTitleStart);

            if (idxTitleEnd == -1) {
                idxTitleEnd = s.indexOf("\"/>");
            }

            if (idxTitleEnd == -1) return "";

            String description = s.substring(idxTitleStart, idxTitleEnd);
            return description.trim();

        }
        catch (Exception e) {
            return "";
        }
    }

    private String getFullXmlFileName(String outDir, String xmlFileName) {
        File outDirFile = new File(outDir);
        File xmlDirFile = new File(outDirFile, "xml");
        if (!xmlDirFile.exists()) {
            xmlDirFile.mkdirs();
        }
        return new File(xmlDirFile, xmlFileName).getAbsolutePath();
    }

    private static class PMG_Constants {
        private static final int PMG_nullErrCN = 0;
        private static final int PMG_clsNotFoundErrCN = 2;
        private static final int PMG_relDMapErrCN = 12;
        private static final int PMG_vMapErrCN = 14;
        private static final int PMG_vMapThisAtrErrCN = 15;
        private static final int PMG_filterErrCN = 16;

        private static final int PMG_nonXmlVMapCN = 0;
        private static final int PMG_intToDomXmlVMapCN = 1;
        private static final int PMG_domToIntXmlVMapCN = 2;
        private static final int PMG_xmlVMapCN = 3;

        private static final String ApplierClsForCN = "ApplierClsFor_";
        private static final String DefaultPackageNameCN = "mellano.valuemap";
        private static final String PartialPackageNameCN = "valuemap";

        private static final String collectionClsCN = "java.util.Collection";
        private static final String utilDateClsCN = "java.util.Date";
        private static final String encodedStrClsCN = "mellano.epi.domains.EncodedStringType$EncodedString";
        private static final String xmlElmntClsCN = "mellano.epi.xml.internal.XmlElementCls";

        private static final String ThisAtrNm_origCN = "[this]";
        private static final String ThisAtrNameCN = "this";
        private static final String ClsAtrNm_origCN = "[Class]";
        private static final String ClsAtrNameCN = "Class";

        private static final String bizObjIntrfCN = "mellano.epi.reflect.BusinessObject";
        private static final String objectClsCN = "java.lang.Object";
        private static final String stringClsCN = "java.lang.String";
        private static final String byteClsCN = "java.lang.Byte";
        private static final String shortClsCN = "java.lang.Short";
        private static final String intClsCN = "java.lang.Integer";
        private static final String longClsCN = "java.lang.Long";
        private static final String floatClsCN = "java.lang.Float";
        private static final String doubleClsCN = "java.lang.Double";
        private static final String boolClsCN = "java.lang.Boolean";
        private static final String charClsCN = "java.lang.Character";

        private static final String fromObjCN = "fromObj";
        private static final String toObjCN = "toObj";
        private static final String ithFromObjsCN = "fromObjs[i]";
        private static final String dfltCntxNmCN = "\"contextObj\"";
        private static final String sourceCN = "\"Source\"";
        private static final String elementCN = "\"Element\"";
        private static final String exprRtnCN = "exprRtn";
        private static final String exprCN = "expr";
        private static final String condExprCN = "condExpr";
        private static final String condExprRtnCN = "condExprRtn";
        private static final String ExprTrueCN = "true";
        private static final String ExprZeroCN = "0";

        private static final String zeroSpaceStrCN = "";
        private static final String threeSpaceStrCN = "   ";
        private static final String sixSpaceStrCN =      "      ";
        private static final String nineSpaceStrCN =    "         ";
        private static final String twSpaceStrCN =     "            ";
        private static final String fifteenSpacrStr =  "               ";
        private static final String intfSuffixCN = "AugInt";
        private static final String isPrefixCN = "is";
        private static final int indx4XmlMapMthd = -1;

        private static final String UNKNOWN_INT_VALUE_VANILLA = "__unknownIntCN";
        private static final String UNKNOWN_INT_VALUE_OMS = "mellano.oms.infra.Uti.unknownIntCN";
        private static      String UnknownIntValue           = UNKNOWN_INT_VALUE_VANILLA ;
        private static final String UNKNOWN_DBL_VALUE_VANILLA = "__unknownDblCN";
        private static final String UNKNOWN_DBL_VALUE_OMS = "mellano.oms.infra.Uti.unknownDoubleCN";
        private static      String UnknownDblValue            = UNKNOWN_DBL_VALUE_VANILLA ;
        private static final String UNKNOWN_CMPR_EXPR_VANILLA = "isUnknown( ";
        private static final String UNKNOWN_CMPR_EXPR_OMS = "mellano.oms.infra.Uti.unknown( ";
        private static      String UnknownCompExpr = UNKNOWN_CMPR_EXPR_VANILLA;
        private static final String UNKNOWN_HELPER_METHODS =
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
            + "\n";

        private static final String EXPR_HELPER = "mellano.epi.mapping.ExprHelper";

        private static final String[] primitiveObjectClasses = new String[] {
                "java.lang.Boolean",
                "java.lang.Byte",
                "java.lang.Character",
                "java.lang.Double",
                "java.lang.Float",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Short",
                "java.lang.String" };

        private static final String agmntSfxCN = "Aug";
        private static final String xmlSymbolicFilterCN = "mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V";
        private static final int unknownMthIndxCN = -2;

        private static String normalizeStr(String s) {
            if (s != null && s.length() == 0) s = null;
            return s;
        }

        private static String DIRECTION(Direction direction) {
            return direction.toString() + "CN";
        }
    }

    private static class PMG_DMapData {
        SnapDataMap dMap;
        String mapName;
        String applierClsName;
        String packageName;
        boolean iterative;
        boolean mapsXmlElmntCls;
        String domClsName;
        String intClsName;
        String rMapDomClsName;
        boolean skipUnknowns;
        String rMapIntClsName;
        boolean needSetKeyAtrFunc;
        JavaAttribute relVMapIntAtr;
        JavaAttribute intAtrOfPkMapInRelMap;
        JavaClass domCls;
        JavaClass intCls;
        boolean needFkToObjFunc;
        boolean mapsBizObjCls = true;
        boolean isResultSetMap;
        GEN_Buffer ctxVars = new GEN_Buffer();
        String intPageSize;
        String domPageSize;
        String intPageNum;
        String domPageNum;
        String intPageCond;
        String domPageCond;
        ReflectionManager reflectMgr;
        private Map<String, String> datapathsMethods = new HashMap<String, String>();
        private GEN_Buffer datapathsBuf = new GEN_Buffer();

        private int setDMapInfo(SnapDataMap dMap, ReflectionManager reflectMgr) throws AIFDataMapException {

            this.dMap = dMap;
            // Qualified class name has package with it
            this.mapName = dMap.getObjName();
            int split = mapName.lastIndexOf('.');
            if( split != -1) {
                String packagePartOfMapName = mapName.substring(0, split);
                String NamePartOfMapName = mapName.substring(split + 1);
                this.packageName = packagePartOfMapName + "." + PMG_Constants.PartialPackageNameCN;
                this.applierClsName = PMG_Constants.ApplierClsForCN + NamePartOfMapName;
            }else {
                //mapName with no package name.
                this.packageName = PMG_Constants.DefaultPackageNameCN;
                this.applierClsName = PMG_Constants.ApplierClsForCN + mapName;
            }

            this.intClsName = dMap.getIntermediateClass();
            this.domClsName = dMap.getDomainClass();
            this.domCls = dMap.getBizClass();
            this.reflectMgr = reflectMgr;
            if( domCls == null) {
                throw new AIFDataMapException( dMap, null,
                    LStr.make( "msgPMCannotFindClass", this.domClsName).toString());
            }
            if( Modifier.isAbstract( domCls.getModifiers()) &&
                (reflectMgr.getNamedClass( ReflectionManagerBase.dmObjIntrfStrCN) != null) &&
                reflectMgr.getNamedClass( ReflectionManagerBase.dmObjIntrfStrCN).isAssignableFrom( domCls) ) {
                // The domain class is abstract, so will map to the augmentation interface
                this.domClsName = this.domClsName + PMG_Constants.intfSuffixCN;
                this.mapsBizObjCls = true;
            } else {
                this.mapsBizObjCls = false;
            }

            this.intCls = dMap.getIntClass();
            if( intCls == null) {
                throw new AIFDataMapException( dMap, null,
                    LStr.make( "msgPMCannotFindClass", this.intClsName).toString());
            }
            if( reflectMgr.getNamedClass(
                    ReflectionManagerBase.xmlElmntClsStrCN).isAssignableFrom(
                            this.intCls)) {
                this.mapsXmlElmntCls = true;
            }
            this.iterative = isItrtvDMap(dMap);
            SnapDataMap rMap = (SnapDataMap )dMap.getRelationMap();
            if( rMap != null) {
                this.rMapDomClsName = rMap.getDomainClass();
                this.rMapIntClsName = rMap.getIntermediateClass();
                if( rMapIntClsName != null && !this.intClsName.equals( rMapIntClsName)) {
                    JavaClass rMapDomCls = rMap.getBizClass();
                    if( !reflectMgr.getNamedClass(
                            ReflectionManagerBase.dmObjIntrfStrCN).
                                isAssignableFrom( rMapDomCls)) {
                        throw new AIFDataMapException( dMap, null,
                            LStr.make( "msgPMInvalidDMRelVMNotSameAsIntClassFirstCond",
                                    dMap.toString(), PMG_Constants.bizObjIntrfCN).toString());
                    }
                    if( findVMapByKind( rMap, ValueMapKind.pkMapCN) == null) {
                        throw new AIFDataMapException( dMap, null,
                            LStr.make( "msgPMInvalidDMRelVMNotSameAsIntClassSecondCond",
                                    dMap.toString(), PMG_Constants.bizObjIntrfCN).toString());
                    }
                    if( setKeyAtrs() != 0) {
                        return PMG_Constants.PMG_relDMapErrCN;
                    }
                    needSetKeyAtrFunc = true;
                }
            }
            skipUnknowns = dMap.getSkipUnknowns();
            isResultSetMap = dMap.getIsResultSetMap();
            ContextInfo[] contexts = dMap.getContexts();
            if( contexts != null) {
                for( int i = 0; i < contexts.length; i++) {
                    ContextInfo ctx = contexts[i];
                    String name = ctx.getName();
                    String type = ctx.getType();
                    ctxVars.append( PMG_Constants.sixSpaceStrCN + type + " " + name
                            + " = (" + type + ")DataMapper.getMapContext( \""
                            + name + "\");\n"
                            + "      if( " + name + " == null) {\n");
                    if( ctx.getDefaultValue() != null) {
                        ctxVars.append( PMG_Constants.nineSpaceStrCN + name
                                + " = " + ctx.getDefaultValue() + ";\n");
                    } else {
                        ctxVars.append(PMG_Constants.nineSpaceStrCN
                                + "throw new MissingMapContextException( \""
                                + name + "\");\n");
                    }
                    ctxVars.append( "      }\n");
                }
            }

            this.intPageCond = dMap.getIntPageCondition();
            this.intPageCond = PMG_Constants.normalizeStr(intPageCond);
            this.intPageSize = dMap.getIntPageSize();
            this.intPageSize = PMG_Constants.normalizeStr(intPageSize);
            this.intPageNum = dMap.getIntPageNumber();
            this.intPageNum = PMG_Constants.normalizeStr(intPageNum);
            this.domPageCond = dMap.getDomPageCondition();
            this.domPageCond = PMG_Constants.normalizeStr(domPageCond);
            this.domPageSize = dMap.getDomPageSize();
            this.domPageSize = PMG_Constants.normalizeStr(domPageSize);
            this.domPageNum = dMap.getDomPageNumber();
            this.domPageNum = PMG_Constants.normalizeStr(domPageNum);

            return 0;
        }

        private int setKeyAtrs() throws AIFDataMapException
        {
            ValueMap relVMap = findVMapByKind( dMap, ValueMapKind.relationalCN);
            if( relVMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindRelVM", this.dMap.toString()).toString());
            }
            String relVMapIntAtrName = relVMap.getIntermediateAtrs()[0];
            relVMapIntAtr = findProperty( intCls, relVMapIntAtrName);
            if( relVMapIntAtr == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindAttr", relVMapIntAtrName,
                            intCls.getName()).toString());
            }

            SnapDataMap rDMap = (SnapDataMap )dMap.getRelationMap();
            if( rDMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMRelMapUnknown", this.dMap.toString()).toString());
            }

            ValueMap pkMap = findVMapByKind( rDMap, ValueMapKind.pkMapCN);
            if( pkMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotPrimKeyInRelMap", rDMap.toString(),
                            this.dMap.toString()).toString());
            }
            String keyAtrName = pkMap.getIntermediateAtrs()[0];
            JavaClass relMapIntCls = reflectMgr.getNamedClass( rMapIntClsName);
            intAtrOfPkMapInRelMap = findProperty( relMapIntCls, keyAtrName);
            if( intAtrOfPkMapInRelMap == null) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMCannotFindAttr", keyAtrName,
                            relMapIntCls.getName()).toString());
            }

            if( !intAtrOfPkMapInRelMap.getType().equals( relVMapIntAtr.getType())) {
                throw new AIFDataMapException( this.dMap, null,
                    LStr.make( "msgPMIntAttrNoMatchPrimKey", relVMap.toString(),
                            pkMap.toString()).toString());
            }

            return 0;
        }

        private String readDataPath(String fromClsName, String fromObj, String datapath, JavaClass type)
        {
            String key = "read$" + fromClsName + "$" + datapath;
            String template = this.datapathsMethods.get(key);
            if (template == null) {
                template = genReadDataPath(fromClsName, datapath, type);
                this.datapathsMethods.put(key, template);
            }
            return template.replace("%1", fromObj);
        }

        private String writeDataPath(String toObjClsName, String datapath, String value)
        {
            GEN_Buffer buf = new GEN_Buffer();
            writeDataPath(buf, toObjClsName, datapath, value);
            return buf.toString();
        }

        private void writeDataPath(GEN_Buffer buf, String toObjClsName, String datapath, String value) {
            // Allocate objects for containment if necessary
            String initPath = prepareDataPath(toObjClsName, "toObj", datapath);
            if (initPath != null) {
                buf.append(initPath + ";\n      ");
                buf.indent();
            }
            buf.append("toObj");
            String[] names = datapath.split(String.valueOf(':'));
            int last = names.length - 1;
            JavaClass cls = reflectMgr.getNamedClass(toObjClsName);
            for (int i = 0; i < last; i++) {
                JavaMethod getter = cls.getGetter(names[i]);
                if (getter != null) {
                    buf.append(".").append(getter.getName()).append("()");
                } else {
                    buf.append(LStr.make("msgPMNoGetter", cls.getName(), names[i]).toString());
                    break;
                }
                cls = getter.getReturnType();
            }
            buf.append(".set").append(names[last]).append("( ").append(value).append(");\n");
        }

        private String prepareDataPath(String clsName, String myObj, String datapath)
        {
            if (VAM.isDataPathAtr(datapath)) {
                String shortPath = datapath.substring(0, datapath.lastIndexOf(':'));
                String key = "prep$" + clsName + "$" + shortPath;
                String template = this.datapathsMethods.get(key);
                if (template == null) {
                    template = genPrepareDataPath(clsName, datapath);
                    this.datapathsMethods.put(key, template);
                }
                return template.replace("%1", myObj);
            }
            return null;
        }

        private String genReadDataPath(String clsName, String datapath, JavaClass type)
        {
            String nullExpr = PMG_MthdGenerator.getConvExprForNull(type, false);
            String mthName = clsName.replace('.', '_') + '_' + datapath.replace(':', '_');
            datapathsBuf.append("   private static " + type.getName() + " read_" + mthName + "( " + clsName + " obj) {\n");
            datapathsBuf.append("      " + type.getName() + " value = " + nullExpr + ";\n");
            JavaClass cls = reflectMgr.getNamedClass(clsName);
            List<String> names = new ArrayList<String>(Arrays.asList(datapath.split(String.valueOf(':'))));
            genIfGetNotNull(cls, "obj", names, "      ");
            datapathsBuf.append("      return value;\n");
            datapathsBuf.append("   }\n\n");
            return "read_" + mthName + "(%1)";
        }

        private void genIfGetNotNull(JavaClass cls, String objExpr, List<String> names, String indent)
        {
            String atrName = names.remove(0);
            JavaMethod getter = cls.getGetter(atrName);
            if (getter != null) {
                objExpr = objExpr + "." + getter.getName() + "()";
                // the path ends here
                if (names.isEmpty()) {
                    datapathsBuf.append(indent + "value = " + objExpr + ";\n");
                } else {
                    datapathsBuf.append(indent + "if( " + objExpr + " != null) {\n");
                    genIfGetNotNull(getter.getReturnType(), objExpr, names, indent + "   ");
                    datapathsBuf.append(indent + "}\n");
                }
            } else {
                datapathsBuf.append(LStr.make("msgPMNoGetter", cls.getName(), atrName).toString());
            }
        }

        private String genPrepareDataPath(String clsName, String datapath)
        {
            int idx = datapath.indexOf(':');
            String atrName = datapath.substring(0, idx);
            JavaClass cls = reflectMgr.getNamedClass(clsName);
            JavaMethod getter = cls.getGetter(atrName);
            if (getter == null) {
                return LStr.make("msgPMNoGetter", clsName, atrName).toString();
            }
            JavaClass atrType = getter.getReturnType();
            String rest = datapath.substring(idx + 1);
            String initRest = prepareDataPath(atrType.getName(), "obj." + getter.getName() + "()", rest);
            String shortPath = datapath.substring(0, datapath.lastIndexOf(':'));
            String mthName = clsName.replace('.', '_') + '_' + shortPath.replace(':', '_');
            datapathsBuf.append("   private static void prepare_" + mthName + "( " + clsName + " obj) {\n" );
            // Add the if statement to see if we need to perform any of this.
            datapathsBuf.append("      if( obj." + getter.getName() + "() == null) {\n");
            datapathsBuf.append("         obj.set" + atrName + "( new " + atrType.getName() + "());\n");
            datapathsBuf.append("      }\n");
            if (initRest != null) {
                datapathsBuf.append("      ").append(initRest).append(";\n");
            }
            datapathsBuf.append("   }\n\n");
            return "prepare_" + mthName + "(%1)";
        }
    }

    /** holder for a direction computed by a callee */
    private static class DirectionHolder {
        Direction value = null;
    }

    /** helper class to store info about a ValueMap */
    private static class PMG_VMapData {
    	/** one value map */
        ValueMap vMap;        
        /** direction */
        Direction direction = Direction.bothCN;
        /** value map kind */
        ValueMapKind vMapKind = ValueMapKind.normalCN;
        /** intermediate attribute list */
        List<String> intAtrNames = new ArrayList<String>();
        /** domain attribute list */
        List<String> domAtrNames = new ArrayList<String>();
        /** 0th row intermediate attribute name */
        String intAtrName;
        /** 0th row domain attribute name */
        String domAtrName;
       	/** to intermediate filter string */
		String toIntFilterStr;
       	/** to business filter string */
		String toDomFilterStr;
	    /** to integration filter string */
        PMG_FilterData toIntFilter = new PMG_FilterData();
	    /** to business filter string */
        PMG_FilterData toDomFilter = new PMG_FilterData();
        /** value map and expressions */
        String toIntMap, toDomMap;
		String toIntExpr, toDomExpr;
		String toIntCondExpr, toDomCondExpr;
		boolean isToIntJExpr, isToDomJExpr;
		boolean isToIntJCond, isToDomJCond;
		/** array element flags */
		boolean toIntArrElmnt, toDomArrElmnt;
        // metadata specific
        /** 0th row intermediate property representing first intermediate attribute */
        JavaAttribute intAtrProp;
        /** 0th row domain property representing first domain attribute */
        JavaAttribute domAtrProp;
        /** 0th row intermediate type representing first intermediate attribute's type */
        JavaClass intAtrType;
        /** 0th row domain type representing first domain attribute's type */
        JavaClass domAtrType;
        /** 0th row intermediate attribute type name */
        String intAtrTypeName;
        /** 0th row domain attribute type name */
        String domAtrTypeName;
	    /** 0th row array element class name */
		String domAtrElmntClsName;
		/** array element property class */
		JavaClass domAtrElmntCls;
		/** intermediate array element Property class */
		JavaClass intAtrElmntCls;
	    /** 0th row domain data path attribute class */
		JavaClass domDPathAtrCls;
	    /** 0th row intermediate data path attribute class */
		JavaClass intDPathAtrCls;
		/** primary key type of the foreign key object class */
		JavaClass fkObjClsPkType;
		/** for ValueMapKind.fkMapCN */		
		String fkObjClsPkName;
		/** maps one domain property to one intermediate property */
		boolean one2OneRltnShpMap;		
		/**  used to set the mapping enum. */
		int mapsEnum_IntOrStr = -1;
		/** value map belongs to an iterative data map */
    	boolean inItrtvDMap;
		/** Flag indicating whether this map is for XML */
		int isXmlVMap = 0;        
		/** Instance variables used for storing call and declare info */
		int toIntermediateMthdIndex = -1;
		int toDomainMthdIndex = -1;
	    String toIntMthdCallStr;
	    String toDomMthdCallStr;
	    ReflectionManager reflectMgr;


        private int setVMapInfo(ValueMap vMap, PMG_DMapData ownerDMapInfo)
                throws AIFDataMapException {
            int ret = 0;
            this.vMap = vMap;
            reflectMgr = ownerDMapInfo.reflectMgr;
            direction = vMap.getDirection();
            if (direction == null) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                        ((Object)LStr.make("msgPMUnknownDirection", vMap.toString())).toString());
            }
            if ((ret = setMapKind()) != 0) {
                return ret;
            }
            // Set inItrtvDMap to true if the owner data map is iterative
            if (ownerDMapInfo.iterative == true) {
                inItrtvDMap = true;
            }
            toDomArrElmnt = vMap.getToDomainArrayElement();
            toIntArrElmnt = vMap.getToIntermediateArrayElement();
            if ((ret = setAtrNames()) != 0) {
                if (ret == 15) {
                    return ret;
                }
                else {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    							 ((Object)LStr.make("msgPMNoValidAttrNamesInVMap", vMap.toString())).toString());
                }
            }
            if ((ret = setFiltersAndExprs()) != 0) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                      ((Object)LStr.make("msgPMNoValidFiltersInVMap", vMap.toString())).toString());
            }
            if ((ret = set0thAtrProperty(ownerDMapInfo.domCls,
                                         ownerDMapInfo.intCls)) != 0) {
                return ret;
            }
            ret = set0thAtrType(ownerDMapInfo, domAtrProp, intAtrProp);
            if (ret != 0) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                     ((Object)LStr.make("msgPMNoMappedAttrTypes")).toString());
            }
            setIsXmlVMap(ownerDMapInfo);
            // If filters for the value mapped attributes are not set for
            // needed directions, then throw exception..
            DirectionHolder    filterNeeded = new DirectionHolder();
            if (hasFiltersOrExprsForDirs() == false
                && VAM.needsFilter(vMap, ownerDMapInfo.dMap, ownerDMapInfo.intCls,
                                   ownerDMapInfo.domCls, filterNeeded, reflectMgr)
                && ((filterNeeded.value != Direction.bizToIntermediateCN
                     && toDomMap == null && toDomFilter.filterId == null && toDomExpr == null)
                    || (filterNeeded.value != Direction.intermediateToBizCN
                        && toIntMap == null && toIntFilter.filterId == null && toIntExpr == null))) {
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                		                     ((Object)LStr.make("msgPMNoFIltersOrExprForAttrs",
                                                                           vMap.toString(),
                                                                           domAtrNames,
                                                                           intAtrNames)).toString());
            }
            // If it is relational value map then check for one2One;
            if (ownerDMapInfo.iterative == true && vMapKind != ValueMapKind.iteratorCN) {
                setMapsOneToOneRelationShip();
            }
            return ret;
    }

        /**
         * Sets the value map kind from the value map.
         */
        private int setMapKind() throws AIFDataMapException {
        	vMapKind = vMap.getMapKind();
            if (vMapKind == null) {
                throw new AIFDataMapException(vMap.getOwner(), vMap,
                		                     ((Object)LStr.make("msgPMAttrMapKindVMapUnknown", vMap.toString())).toString());
            }
            return 0;
        }

        /**
         * Set Attribute Attributes
         */
        private int setAtrNames() throws AIFDataMapException {
            int ret = 0;
            String[] intNames = vMap.getIntermediateAtrs();
            String[] domNames = vMap.getDomainAtrs();
            if (!(intNames.length >= 1) || !(domNames.length >= 1)) {
                throw new AIFDataMapException(vMap.getOwner(), vMap,
                		                     ((Object)LStr.make("msgPMAttrsIsEmpty", vMap.toString())).toString());
            }
            intAtrNames.clear();
            domAtrNames.clear();
            for (int i = 0;i < intNames.length;i++) {
                String atrName = intNames[i];
                if (atrName != null) {
                    if (atrName.length() == 0) {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMInvalidIntAttrNames", vMap.toString())).toString());
                    }
                    else if ("[this]".equals(atrName)) {
                        atrName = "this";
                    }
                    else if ("[Class]".equals(atrName)) {
                        atrName = "Class";
                    }
                } else {
                    throw new AIFDataMapException(vMap.getOwner(), vMap,
                    							 ((Object)LStr.make("msgPMInvalidIntAttrNames", vMap.toString())).toString());

                }
                intAtrNames.add(atrName);
            }
            for (int i = 0;i < domNames.length;i++) {
                String atrName = domNames[i];
                if (atrName != null) {
                    if (atrName.length() == 0) {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMInvalidBizAttrNames", vMap.toString())).toString());
                    }
                    else if ("[this]".equals(atrName)) {
                        atrName = "this";
                    }
                    else if ("[Class]".equals(atrName)) {
                        atrName = "Class";
                    }
                } else {
                    throw new AIFDataMapException(vMap.getOwner(), vMap,
                    							 ((Object)LStr.make("msgPMInvalidBizAttrNames", vMap.toString())).toString());

                }
                domAtrNames.add(atrName);
            }
            intAtrName = intAtrNames.get(0);
            domAtrName = domAtrNames.get(0);
            return ret;
        }

    /**
     * Sets 0th row attribute type into this VmapData instance
     */
    private int set0thAtrType(PMG_DMapData      ownerDMapInfo,
                              JavaAttribute     domAtrProp,
                              JavaAttribute     intAtrProp) throws AIFDataMapException {
    	int rtn = 0;
    	// Get array element class for this mapping
        if (isArrayToArray()) {
            return setArrayElmntTypeInfo(ownerDMapInfo);
        }
        else if (inItrtvDMap == true || (vMapKind == ValueMapKind.fkMapCN
                         && hasFiltersOrExprsForDirs() == false)) {
            // In an iterative data map, relational, iterator and class maps
            // need no element type info.
            if (inItrtvDMap == true) {
                if (vMapKind == ValueMapKind.relationalCN
                    || vMapKind == ValueMapKind.iteratorCN
                    || vMapKind == ValueMapKind.classMapCN) {
                    return rtn;
                }
                // Mapping could also be on a rel map with ECO type BCO
                // depending on the domain attribute
                else if (toDomFilter.filterId != null
                         && (isCompositeType(domAtrType) == false || toDomFilter.isFilterVoidType)) {
                    return rtn;
                }
            }

            JavaClass elmntCls = null;
            boolean isOne2OneRel = false;

            if (domAtrType.isCollection()) {
                if (this.domAtrProp == null) {
                    elmntCls = reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
                }
                else {
                    elmntCls = domAtrProp.getCollectionType();
                }
                if (elmntCls == null) {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    		                     ((Object)LStr.make("msgPMNoCollectionTypeForProp",
                                                                    domAtrProp.getName())).toString());
                }
                domAtrElmntClsName = elmntCls.getName();
                domAtrElmntCls =  elmntCls;
            }
            else if (domAtrType.isArray()) {
                domAtrElmntCls =  domAtrType.getComponentType();
                if (domAtrElmntCls != null) {
                    domAtrElmntClsName = domAtrElmntCls.getName();
                }
                else if (toDomFilter.filterId != null && domDPathAtrCls != null) {
                    // a filter and a data path class are present, no error
                }
                else {
                    throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                    		                     ((Object)LStr.make("msgPMNoArrayTypeForProp",
                                                                     domAtrProp.getName())).toString());
                }
            }
            else {
            	isOne2OneRel = true;
            }
            // For a foreign key mapping, check whether the referenced class has a
            // primary key and populate the fkObjClsPkName field
            if (vMapKind == ValueMapKind.fkMapCN
                && inItrtvDMap == true && isOne2OneRel == false) {
                fkObjClsPkName = elmntCls.getPrimaryKeyName();
                fkObjClsPkType = findProperty(elmntCls, fkObjClsPkName).getType();
            }
            else if (vMapKind == ValueMapKind.fkMapCN) {
                fkObjClsPkName = domAtrType.getPrimaryKeyName();
                fkObjClsPkType = findProperty(domAtrType, fkObjClsPkName).getType();
            }
            else {
            	return rtn;
            }
            if (fkObjClsPkType == null) {
                String clsName = null;
                if (inItrtvDMap == true) {
                    clsName = elmntCls.getName();
                }
                else {
                    clsName = domAtrType.getName();
                }
                throw new AIFDataMapException(ownerDMapInfo.dMap, vMap,
                				             ((Object)LStr.make("msgPMNoPrimKeyWhenProcessingForeignKey",
                                                             clsName,
                                                             vMap.toString())).toString());
            }
        }
        return rtn;
    }

    /**
     * Determines if XML generation logic should be applied to the value map.
     */
    private void setIsXmlVMap(PMG_DMapData dmapInfo) {
        if (isXmlVMapByTypeOnly(dmapInfo) == false) {
            return;
        }
        boolean isXml_intToDom = false;
        boolean isXml_domToInt = false;
        if (direction == Direction.intermediateToBizCN
            || direction == Direction.bothCN) {
            if (toDomFilter.filterId == null) {
                isXml_intToDom = true;
            }
        }
        if (direction == Direction.bizToIntermediateCN
            || direction == Direction.bothCN) {
            if (toIntFilter.filterId == null) {
                isXml_domToInt = true;
            }
        }
        if (isXml_intToDom && isXml_domToInt) {
            isXmlVMap = 3;
        }
        else if (isXml_domToInt == true) {
            isXmlVMap = 2;
        }
        else if (isXml_intToDom == true) {
            isXmlVMap = 1;
        }
        else {
            isXmlVMap = 0;
        }
    }

        /**
         * Determines if a map is an XML map based on types alone.
         */
        private boolean isXmlVMapByTypeOnly(PMG_DMapData dmapInfo) {
            // Check DataStore info to see if this is an XML map
            SnapDataStore ds = dmapInfo.dMap.getDataStoreObj();
            if (ds == null) {
                return false;
            }
            SnapConnector connector = ds.getConnector();
            if (connector == null) {
                return false;
            }
            if ((connector instanceof SnapXmlConnector) == false) {
                return false;
            }
            boolean inDMap4XmlElmntCls = dmapInfo.mapsXmlElmntCls;
            boolean isXml = false;
            // Only if there are no filters or expressions
            if (inDMap4XmlElmntCls == true && hasFiltersOrExprsForDirs() == false) {
                // XML DataModels using Ext objects are mapped using the following.
                //  1) intermediate value in the ValueMap is of type XmlElement
                if ((reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN).isAssignableFrom(intAtrType) == true)
                                            && ((VAM.isAutoConvertable(intAtrType, domAtrType) == false
                                                 || VAM.isAutoConvertable(domAtrType, intAtrType) == false))) {
                    isXml = true;
                }
                // 2) intermediate and domain attributes are of type Collection
                else if (intAtrProp != null && domAtrProp != null) {
                    if (domAtrType.isCollection() == true && intAtrType.isCollection() == true
                        && intAtrProp.getType().isCollection() == true
                        && domAtrProp.getType().isCollection() == true
                       ) {
                        isXml = true;
                    }
                    // 3) intermediate value is of type string or enum and domain attribute is of
                    //    type EncodedValue or Date
                    else if ((reflectMgr.getNamedClass("java.lang.String").equals(intAtrType)
                                 || intAtrType.isEnum())
                             && (reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN).isAssignableFrom(domAtrType) == true
                                 || reflectMgr.getNamedClass(ReflectionManagerBase.utilDateClsStrCN).equals(domAtrType))) {
                        isXml = true;
                    }
                }
                else if (vMapKind != ValueMapKind.classMapCN) {
                    isXml = true;
                }
            }
            return isXml;
        }

        /**
         * Sets 0th row domain and intermediate property into VmapData instance
         */
        private int set0thAtrProperty(JavaClass domCls,
                                      JavaClass intCls) throws AIFDataMapException {
            JavaClass[] dMapClasses = { domCls, intCls };
            String[] atrNames = { domAtrName, intAtrName };
            for (int k = 0;k < 2;k++) {
                // This block of code is used to check for DataPath attributes
                // in both domain and intermediate classes
                if (VAM.isDataPathAtr(atrNames[k])) {
                    JavaClass atrType = VAM.getDataPathType(reflectMgr, dMapClasses[k], atrNames[k]);
                    if (atrType != null) {
                        if (k == 0) {
                            domAtrType = atrType;
                            domDPathAtrCls = atrType;
                        }
                        else {
                            intAtrType = atrType;
                            intDPathAtrCls = atrType;
                        }
                    }
                    else {
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMCannotGetDataPathAttr", atrNames[k] )).toString());
                    }
                }
                // This block is used to find B/ECO properties in both type classes.
                else {
                    JavaAttribute atrProp = findProperty(dMapClasses[k], atrNames[k]);
                    if (atrProp != null) {
                        if (k == 0) {
                            domAtrProp = atrProp;
                            domAtrType = atrProp.getType();
                        }
                        else {
                            intAtrProp = atrProp;
                            intAtrType = atrProp.getType();
                        }
                    }
                    else if ("this".equals(atrNames[k])) {
                        if (k == 0) {
                            domAtrName = "this";
                            domAtrType = domCls;
                        }
                        else {
                            intAtrName = "this";
                            intAtrType = intCls;
                        }
                    }
                    else if ("Class".equals(atrNames[k])) {
                        if (k == 0) {
                            domAtrName = "Class";
                            domAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                        }
                        else {
                            intAtrName = "Class";
                            intAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                        }
                    }
                    else {
                        // Could be an attribute error or a metadata error.
                        throw new AIFDataMapException(vMap.getOwner(), vMap,
                        							 ((Object)LStr.make("msgPMCannotFindAttr",
                                                                            atrNames[k], dMapClasses[k].getName() )).toString());
                    }
                }
            }
            return 0;
        }

        /**
         * Sets filter information.
         */
        private int setFiltersAndExprs() throws AIFDataMapException {
            int ret = 0;
            String toIntFilterStr = null;
            String toDomFilterStr = null;
            if (direction == Direction.intermediateToBizCN
                    || direction == Direction.bothCN
                   ) {
                SnapDataMap map = (SnapDataMap)vMap.getToDomainDataMap();
                if (map != null)
                    toDomMap = map.getObjName();
                toDomExpr = PMG_Constants.normalizeStr(vMap.getToDomainExpr());
                toDomCondExpr = PMG_Constants.normalizeStr(vMap.getToDomainCondition());
                isToDomJExpr = vMap.getToDomainIsJavaExpr();
                isToDomJCond = vMap.getToDomainIsJavaCond();
            }
            if (direction == Direction.bizToIntermediateCN
                    || direction == Direction.bothCN
                   ) {
               SnapDataMap map = (SnapDataMap)vMap.getToIntermediateDataMap();
                if (map != null)
                    toIntMap = map.getObjName();
                toIntExpr = PMG_Constants.normalizeStr(vMap.getToIntermediateExpr());
                toIntCondExpr = PMG_Constants.normalizeStr(vMap.getToIntermediateCondition());
                isToIntJExpr = vMap.getToIntermediateIsJavaExpr();
                isToIntJCond = vMap.getToIntermediateIsJavaCond();
            }
            if (direction == Direction.intermediateToBizCN
                || direction == Direction.bothCN) {
                toDomFilterStr = vMap.getToDomainFilter();
            }
            if (direction == Direction.bizToIntermediateCN
                || direction == Direction.bothCN) {
                toIntFilterStr = vMap.getToIntermediateFilter();
            }
            if ((ret = toIntFilter.setFilterInfo(toIntFilterStr, reflectMgr, vMap)) != 0) {
                return ret;
            }
            if ((ret = toDomFilter.setFilterInfo(toDomFilterStr, reflectMgr, vMap)) != 0) {
                return ret;
            }
            return ret;
        }

        /**
         * Method: This method returns true if there are: filters, data maps or
         *         Java expressions.
         */
        private boolean hasFiltersOrExprsForDirs() {
            if (direction == Direction.bothCN) {
                if (((toDomFilter.filterId != null) || (toDomExpr != null) || (toDomMap != null))
                      && ((toIntFilter.filterId != null) || (toIntExpr != null) || (toIntMap != null))) {
                    return true;
                }
            }
            else if (direction == Direction.intermediateToBizCN) {
                if ((toDomFilter.filterId != null) || (toDomExpr != null) || (toDomMap != null)) {
                    return true;
                }
            }
            else if (direction == Direction.bizToIntermediateCN) {
                if ((toIntFilter.filterId != null) || (toIntExpr != null) || (toIntMap != null)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * isArrayToArray: Returns true if mapping is array to array
         */
        private boolean isArrayToArray() {
            if (toIntArrElmnt || toDomArrElmnt) {
                return true;
            }
            if (domAtrType != null && isCompositeType(domAtrType)
                && intAtrType != null && isCompositeType(intAtrType)) {
                return true;
            }
            return false;
        }

        /**
         * Determine type of array element.
         */
        private int setArrayElmntTypeInfo(PMG_DMapData dMapInfo) throws AIFDataMapException {
            // Nothing to determine when filters exist for the needed directions
            int ret = 0;
            if (direction == Direction.bothCN) {
                if (toDomFilter.filterId != null && toDomArrElmnt == false
                    && toIntFilter.filterId != null && toIntArrElmnt == false) {
                    return ret;
                }
            }
            else if (direction == Direction.intermediateToBizCN) {
                if (toDomFilter.filterId != null && toDomArrElmnt == false) {
                    return ret;
                }
            }
            else if (direction == Direction.bizToIntermediateCN) {
                if (toIntFilter.filterId != null && toIntArrElmnt == false) {
                    return ret;
                }
            }
            domAtrElmntCls = VAM.getComponentType(domAtrType, dMapInfo.domCls, domAtrName);
            if (domAtrElmntCls != null) {
                domAtrElmntClsName = domAtrElmntCls.getName();
            }
            else {
                throw new AIFDataMapException(dMapInfo.dMap, null,
                		                     ((Object)LStr.make("msgPMElementTypeNotFoundForAttr", domAtrName)).toString());
            }
            intAtrElmntCls = VAM.getComponentType(intAtrType, dMapInfo.intCls, intAtrName);
            if (intAtrElmntCls == null) {
                throw new AIFDataMapException(dMapInfo.dMap, null,
                		                     ((Object)LStr.make("msgPMElementTypeNotFoundForAttr", intAtrName)).toString());
            }
            return ret;
        }

        /**
         * setMapsOneToOneRelationShip: Flags a single domain attribute that is
         * neither a collection nor an array as a one to one mapping.
         */
        private int setMapsOneToOneRelationShip() {
            if (domAtrNames.size() == 1
                  && domAtrType.isCollection() == false
                  && !domAtrType.isArray()
                ) {
                one2OneRltnShpMap = true;
            }
            return 0;
        }
    }

    private static class PMG_MthdData
    {
        Direction direction = Direction.bothCN;
        int mthdIndex = -1;

        String fromClsName;
        String toClsName;

        List<String> fromAtrGetExprSeq = new ArrayList<>();
        List<String> toAtrNames = new ArrayList<>();

        String fromAtrName;
        String fromAtrGetExpr;
        String toAtrName;

        boolean readOnlyList;  // collection target without a setter
        JavaClass fromAtrType;
        JavaClass toAtrType;
        JavaAttribute toAtrProp;

        String fromAtrTypeName;
        JavaClass fromAtrElmntCls;
        JavaClass toAtrElmntCls;

        boolean isMthdTypeVoid=true;
        PMG_FilterData filter;
        String submap;
        String fltrExpr;
        boolean isJavaExpr;
        String condExpr;
        boolean isJavaCond;
        boolean toArrayElmnt;
        String pageSize;
        String pageNumber;

        boolean isToAtrDPath;
        boolean isAnyFromAtrsDPath;
        boolean isResultSetMap;

        String mthdName;             // method name for mapping
        String mthdCallStr;          // method call string
        ReflectionManager m_reflectMgr = null;


        //*****************************************************************
        //
        //  PMG_MthdData
        //
        //*****************************************************************

        private int setMthdInfo (Direction dir, int mthdIndex,
                                 PMG_DMapData dmapInfo,
                                 PMG_VMapData vmapInfo)
            throws AIFDataMapException
        {
            int ret = 0;

            this.direction = dir;
            this.mthdIndex = mthdIndex;
            m_reflectMgr = dmapInfo.reflectMgr;

            // Get the right map info based on direction
            if (dir == Direction.intermediateToBizCN)
            {
                isResultSetMap = dmapInfo.isResultSetMap;

                // fromInfo (for get)
                if (vmapInfo.vMapKind == ValueMapKind.relationalCN)
                    fromClsName = dmapInfo.rMapDomClsName;
                else
                    fromClsName = dmapInfo.intClsName;

                // this registers all method property names (getters)
                fromAtrGetExprSeq.clear();

                boolean vmapItrtv = false;
                if (vmapInfo.inItrtvDMap &&
                    vmapInfo.vMapKind != ValueMapKind.iteratorCN &&
                    !vmapInfo.one2OneRltnShpMap)
                    vmapItrtv = true;
                for (int i = 0; i < vmapInfo.intAtrNames.size(); i++)
                {
                    String atrName = vmapInfo.intAtrNames.get(i);
                    if ("this".equals(atrName) ||
                        (vmapInfo.toDomExpr != null &&
                         !isCompositeType(vmapInfo.intAtrType)))
                    {

                        // This one is a java expr. In order to satisfy
                        // the getFromAttr method, a redundant from attr
                        // must be used at runtime.
                        // create a dummy method reference if "this" is used as
                        // a from attr (otherwise other checks may fail).
                        fromAtrGetExprSeq.add( "" );
                    }
                    else
                    {
                        String getExpr = null;
                        String preGetExpr = null;

                        if (VAM.isDataPathAtr(atrName))
                        {
                            JavaClass nthFromAtrType =
                                    VAM.getDataPathType(m_reflectMgr,
                                                    dmapInfo.intCls,
                                                    atrName);
                            if (vmapItrtv)
                                preGetExpr = dmapInfo.readDataPath(
                                        fromClsName,
                                        "fromObjs[i]",
                                        atrName,
                                        nthFromAtrType);
                            else
                                preGetExpr = dmapInfo.readDataPath(
                                        fromClsName,
                                        "fromObj",
                                        atrName,
                                        nthFromAtrType);

                            getExpr = "(" + nthFromAtrType.getName() + ")" +
                                      preGetExpr;
                            isAnyFromAtrsDPath = true;
                        }
                        else if (isResultSetMap)
                        {
                            JavaAttribute prop =
                                findProperty(dmapInfo.intCls, atrName);
                            String getter = getJdbcGetter(prop.getType());
                            getExpr = getter + "( \"" + atrName + "\")";
                        }
                        else if (accssByIsMthd(atrName, dmapInfo.intCls))
                        {
                            getExpr = "is" + atrName + "()";
                        }
                        else
                        {
                            getExpr = "get" + atrName + "()";
                        }

                        fromAtrGetExprSeq.add(getExpr);
                    }
                }
                fromAtrName = vmapInfo.intAtrName;
                fromAtrGetExpr = fromAtrGetExprSeq.get(0);
                fromAtrType = vmapInfo.intAtrType;

                // toInfo (for set)
                toClsName = dmapInfo.domClsName;
                toAtrNames = vmapInfo.domAtrNames;
                toAtrName = vmapInfo.domAtrName;
                toAtrType = vmapInfo.domAtrType;
                toAtrProp = vmapInfo.domAtrProp;
                if (vmapInfo.toDomFilter.filterId != null)
                    filter = vmapInfo.toDomFilter;
                if (vmapInfo.toDomMap != null)
                    submap = vmapInfo.toDomMap;
                if (vmapInfo.toDomExpr != null)
                    fltrExpr = vmapInfo.toDomExpr;
                if (vmapInfo.toDomCondExpr != null)
                    condExpr = vmapInfo.toDomCondExpr;
                isJavaExpr = vmapInfo.isToDomJExpr;
                isJavaCond = vmapInfo.isToDomJCond;
                toArrayElmnt = vmapInfo.toDomArrElmnt;

                pageSize = vmapInfo.vMap.getToDomainPageSize();
                pageNumber = vmapInfo.vMap.getToDomainPageNumber();

                fromAtrTypeName = vmapInfo.intAtrType.getName();
                fromAtrElmntCls = vmapInfo.intAtrElmntCls;
                toAtrElmntCls = vmapInfo.domAtrElmntCls;
            }
            else
            {
                // fromInfo (for get)
                fromClsName = dmapInfo.domClsName;

                fromAtrGetExprSeq.clear();

                for (int i = 0; i < vmapInfo.domAtrNames.size(); i++)
                {
                    String atrName = vmapInfo.domAtrNames.get(i);
                    if ("this".equals(atrName) ||
                        (vmapInfo.toIntExpr != null &&
                         !isCompositeType(vmapInfo.domAtrType)))
                    {
                        // This one is a java expr. In order to satisfy
                        // the getFromAttr method, a redundant from attr
                        // must be used at runtime.
                        fromAtrGetExprSeq.add( "" );
                    }
                    else
                    {
                        String getExpr = null;
                        if (VAM.isDataPathAtr(atrName))
                        {
                            JavaClass nthFromAtrType =
                                VAM.getDataPathType(m_reflectMgr,
                                                    dmapInfo.domCls,
                                                    atrName);
                            String preGetExpr =
                                dmapInfo.readDataPath(fromClsName,
                                                      "fromObj",
                                                      atrName,
                                                      nthFromAtrType);
                            getExpr = "(" + nthFromAtrType.getName() + ")" +
                                      preGetExpr;
                            isAnyFromAtrsDPath = true;
                        }
                        else if (accssByIsMthd(atrName, dmapInfo.domCls))
                        {
                            getExpr = "is" + atrName + "()";
                        }
                        else
                        {
                            getExpr = "get" + atrName + "()";
                        }
                        // Register method property name (getter)
                        fromAtrGetExprSeq.add(getExpr);
                    }
                }
                fromAtrName = vmapInfo.domAtrName;
                fromAtrGetExpr = fromAtrGetExprSeq.get(0);
                fromAtrType = vmapInfo.domAtrType;

                // toInfo (for set)
                if (vmapInfo.vMapKind == ValueMapKind.relationalCN)
                    toClsName = dmapInfo.rMapDomClsName;
                else
                    toClsName = dmapInfo.intClsName;
                toAtrNames = vmapInfo.intAtrNames;
                toAtrName = vmapInfo.intAtrName;
                toAtrType = vmapInfo.intAtrType;
                toAtrProp = vmapInfo.intAtrProp;
                if (vmapInfo.toIntFilter.filterId != null)
                    filter = vmapInfo.toIntFilter;
                if (vmapInfo.toIntMap != null)
                    submap = vmapInfo.toIntMap;
                if (vmapInfo.toIntExpr != null)
                    fltrExpr = vmapInfo.toIntExpr;
                if (vmapInfo.toIntCondExpr != null)
                    condExpr = vmapInfo.toIntCondExpr;
                isJavaExpr = vmapInfo.isToIntJExpr;
                isJavaCond = vmapInfo.isToIntJCond;
                toArrayElmnt = vmapInfo.toIntArrElmnt;

                pageSize = vmapInfo.vMap.getToIntermediatePageSize();
                pageNumber = vmapInfo.vMap.getToIntermediatePageNumber();

                fromAtrTypeName = vmapInfo.domAtrType.getName();
                fromAtrElmntCls = vmapInfo.domAtrElmntCls;
                toAtrElmntCls = vmapInfo.intAtrElmntCls;
            }

            if (VAM.isDataPathAtr(toAtrName))
            {
                isToAtrDPath = true;
            }
            else
            {
                readOnlyList =
                        toAtrType.isCollection() && getSetter(toAtrProp) == null;
            }

            isMthdTypeVoid = isVoidByMapKind(vmapInfo);
            mthdName = generateMthdName();
            if (mthdName == null || mthdName.length() == 0)
            {
                throw new AIFDataMapException(dmapInfo.dMap,
                                              vmapInfo.vMap,
                                              LStr.make("msgPMMethodNameFailure").toString());
            }

            pageSize = PMG_Constants.normalizeStr(pageSize);
            pageNumber = PMG_Constants.normalizeStr(pageNumber);

            return ret;
        }

        private JavaMethod getSetter(JavaAttribute atr)
        {
            String setterName = "set" + atr.getName();
            JavaClass cls = atr.getDeclaringClass();

            JavaMethod[] methods = new JavaMethod[0];

            methods = cls.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getReturnType().equals(
                    m_reflectMgr.getNamedClass("void")) &&
                    methods[i].getParameterTypes().length == 1 &&
                    methods[i].getName().equals(setterName))
                {
                    return methods[i];
                }
            }

            return null;
        }

        private String generateMthdName()
        {
            if (filter != null && filter.filterName.length() > 0)
                return filter.filterName + "__Wrapper_" + mthdIndex;

            String from = fromAtrName;
            String to = toAtrName;

            if (VAM.isDataPathAtr(fromAtrName))
                from = "DATAPATH";
            if (VAM.isDataPathAtr(toAtrName))
                to = "DATAPATH";

            if (fltrExpr != null)
                return "expr_Wrapper_" + from + "_To_" + to + "_" + mthdIndex;
            else
                return "noFilterMethodOrExpr_" + from + "_To_" + to +
                        "_" + mthdIndex;
        }

        private boolean isVoidByMapKind(PMG_VMapData vmapInfo)
        {
            if (vmapInfo.vMapKind == ValueMapKind.classMapCN)
            {
                if (toAtrNames.size() == 1 && toAtrName.equals("Class"))
                    return false;
            }
            else if (vmapInfo.vMapKind == ValueMapKind.pkMapCN)
            {
                if (direction == Direction.intermediateToBizCN)
                    return false;
                else
                    return true;
            }

            return true;
        }

        private boolean needLooping()
        {
            if (toArrayElmnt)
            {
                return true;
            }

            if (fltrExpr == null && filter == null &&
                (isCompositeType(fromAtrType) && isCompositeType(toAtrType) &&
                 !fromAtrElmntCls.equals(toAtrElmntCls)))
            {
                return true;
            }

            return false;
        }

    } // end of PMG_MthdData

    //*****************************************************************
    //
    //  PMG_FilterData
    //
    //*****************************************************************

    private static class PMG_FilterData
    {
        private String filterClsName = null;
        private String filterName = null;
        private String filterId = null;

        private JavaClass returnType = null;
        private boolean isFilterVoidType = false;
        private ReflectionManager m_reflectMgr = null;

        private int setFilterInfo (String filterStr,
                                   ReflectionManager reflectMgr,
                                   ValueMap vmap)
            throws AIFDataMapException
        {
            m_reflectMgr = reflectMgr;

            int rtn = 0;

            if (filterStr == null || filterStr.length() == 0)
                return rtn;

            int colon = filterStr.indexOf(':');
            if (colon <= 0)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMInvalidFilterString",
                                                filterStr).toString());
            }

            filterClsName = filterStr.substring(0,colon);
            int openParen = filterStr.indexOf('(',colon);
            if (openParen <= 0)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMInvalidFilterString",
                                                filterStr).toString());
            }
            String fName = filterStr.substring(colon + 2,openParen);
            String signature = filterStr.substring(openParen);

            JavaClass cls = reflectMgr.getNamedClass(filterClsName);
            if (cls == null)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMClassNotFoundInFilterString",
                                                filterClsName).toString());
            }

            JavaMethod method = null;
            JavaMethod[] methods = getFilterMethodsByName(cls,fName);

            if (methods != null && methods.length > 0)
            {
                if (methods.length == 1)
                {
                    method = methods[0];
                }
                else
                {
                    try
                    {
                        List<String> params = ReflectionUtil.getSignatureParams(signature);
                        for (int i=0; i<methods.length && method==null; i++)
                        {
                            JavaClass[] mparams = methods[i].getParameterTypes();
                            if (mparams.length == params.size())
                            {
                                method = methods[i];
                                for (int p=0; p<mparams.length && method!=null; p++)
                                {
                                    if (!mparams[p].getName().equals(params.get(p)))
                                    {
                                        method = null;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // an unparsable signature leaves method unresolved
                    }
                }
            }

            if (method == null)
            {
                throw new AIFDataMapException(vmap.getOwner(),
                                              vmap,
                                              LStr.make("msgPMMethodNotFoundInFilterString",
                                                fName,
                                                filterClsName).toString());
            }

            filterName = method.getName();
            returnType = method.getReturnType();
            if (returnType.equals(m_reflectMgr.getNamedClass("void")))
            {
                isFilterVoidType = true;
            }

            filterId = fName;

            return 0;
        }

        private static JavaMethod[] getFilterMethods(JavaClass cls)
        {
            List<JavaMethod> methods = new ArrayList<>();
            while (cls != null)
            {
                JavaMethod[] m = cls.getMethods();
                for (int i=0; i<m.length; i++)
                {
                    if (Modifier.isStatic(m[i].getModifiers()) &&
                        Modifier.isPublic(m[i].getModifiers()))
                    {
                        methods.add(m[i]);
                    }
                }
                cls = cls.getSuperclass();
            }
            return methods.toArray(new JavaMethod[methods.size()]);
        }

        private static JavaMethod[] getFilterMethodsByName(JavaClass cls, String mName)
        {
            List<JavaMethod> methods = new ArrayList<>();

            JavaMethod[] m = getFilterMethods(cls);
            for (int i=0; i<m.length; i++)
            {
                if (m[i].getName().equals(mName))
                {
                    methods.add(m[i]);
                }
            }

            return methods.toArray(new JavaMethod[methods.size()]);
        }

    } // end of PMG_FilterData

    private static class VAM {

        private static final char DATAPATH_SEPERATOR = ':';


        private static final int domainCN = 0;
        private static final int intermediateCN = 1;


        public static  String autoConversionExpr(JavaClass from, JavaClass to) {
            return SnapAutoConversion.convertExpression(from, to);
        }


        public static  boolean isAutoConvertable(JavaClass fromCls, JavaClass toCls) {
            return SnapAutoConversion.isAutoConvertable(fromCls, toCls);
        }

        public static  JavaClass getDataPathType(ReflectionManager reflectMgr, JavaClass cls, String dataPath) {
            return DataMapRepositoryUtil.getDataPathType(reflectMgr, cls, dataPath);
        }

        private static boolean needsFilter(ValueMap thisObj,SnapDataMap dMap,JavaClass intermClass, JavaClass domainClass, 
            DirectionHolder vMapDir, ReflectionManager reflectMgr) {
            JavaClass domAtrType = null, intAtrType;
            JavaAttribute domAtrProp = null, intAtrProp = null;
            JavaClass anyCls = null;
        
            Direction direction = thisObj.getDirection();
            vMapDir.value = direction;
                      
            if(thisObj.getIntermediateAtrs().length != 1)
            {
               if(thisObj.getMapKind() != ValueMapKind.relationalCN )
                 return true; //need to transform to XMLValueMap
            }  
              
            if(thisObj.getDomainAtrs().length != 1)
               return true; //need to transform to XMLValueMap
                                                        
            if(thisObj.getMapKind() == ValueMapKind.relationalCN )
                return false;
                                                                          
            try {
                String domAtrName = thisObj.getDomainAtrs()[0];                                
                if ("[this]".equals(domAtrName))
                    domAtrType = domainClass;
                else if ("[Class]".equals(domAtrName))
                    domAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                else if ( isDataPathAtr(domAtrName) )
                    domAtrType = getDataPathType(reflectMgr, domainClass, domAtrName);
                else {
                    domAtrProp = findProperty(domainClass, domAtrName);
                    if (domAtrProp == null ) 
                        return true; //need to transform to XMLValueMap
                    if(domAtrProp.getType().isCollection() && DAM.isIterative(dMap))
                    domAtrType = domAtrProp.getCollectionType();
                    else
                    domAtrType = domAtrProp.getType();
                }

                String intAtrName = thisObj.getIntermediateAtrs()[0];

                if ("[this]".equals(intAtrName))
                    intAtrType = intermClass;
                else if ("[Class]".equals(intAtrName))
                    intAtrType = reflectMgr.getNamedClass(ReflectionManagerBase.classClsStrCN);
                else if ( isDataPathAtr(intAtrName) )
                    intAtrType = getDataPathType(reflectMgr, intermClass, intAtrName);
                else {
                    intAtrProp = findProperty(intermClass, intAtrName);
                    if ( intAtrProp == null )
                        return true; //need to transform to XMLValueMap
                    intAtrType = intAtrProp.getType();
                    if(intAtrType == null)
                       return true; //need to transform to XMLValueMap 
                }
                
                if(domAtrProp == null)
                    anyCls = domAtrType;
                else
                    anyCls = domAtrProp.getType();
                
                if(isXmlVMap( anyCls,intAtrType, intermClass))
                    return false;

                if (thisObj.getMapKind() == ValueMapKind.fkMapCN) {
                    String keyValue = domAtrType.getPrimaryKeyName();
                    JavaAttribute mAttr = domAtrType.getAttribute(keyValue);
                    JavaClass pkAtrType = mAttr.getType();
                    if ( pkAtrType == null )
                        return true;

                    domAtrType = pkAtrType;
                }
                if ( isCompositeType(intAtrType) && isCompositeType(domAtrType) ) {
                    intAtrType = getComponentType(intAtrType, intermClass, intAtrName);
                    domAtrType = getComponentType(domAtrType, domainClass, domAtrName);
                }
                if ( domAtrType.isEnum() && (isPrimitiveClass(intAtrType) || intAtrType.isEnum())) 
                    return false;

                if ( intAtrType.isEnum() && (isPrimitiveClass(domAtrType) || domAtrType.isEnum())) 
                    return false;

                if ( (isPrimitiveClass(intAtrType) || intAtrType.isEnum() 
                    || intAtrType.equals(reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN)) )
                    && reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN) != null 
                    && reflectMgr.getNamedClass(ReflectionManagerBase.encodedClsStrCN)
                        .isAssignableFrom(domAtrType))
                    return false;

                int filterNeeded = 0;
                Direction valueToSet = Direction.bothCN;

                if(direction != Direction.intermediateToBizCN)
                    if( ! isAutoConvertable(domAtrType, intAtrType)) {
                        filterNeeded |= 1<<intermediateCN; 
                        valueToSet = Direction.bizToIntermediateCN;
                    }

                if(direction != Direction.bizToIntermediateCN) {
                    if(!isAutoConvertable(intAtrType, domAtrType)) {
                        filterNeeded |= 1<<domainCN; 
                        valueToSet = Direction.intermediateToBizCN;
                }
                }
                    
                if (filterNeeded == 0)
                    return false;
                vMapDir.value = valueToSet;
                return true;
                    
            } catch (Exception e) {
                System.err.println(LStr.make("msgPMErrorCheckingIfVMapNeedsFilter", e.getMessage()).toString());
                e.printStackTrace(System.err);
                return false;
            }
        }

        /**
         * Determines whether the value map needs to be converted to an xml value map.
         * Only applies when the intermediate class derives from xmlElement; then it is
         * needed when:
         * 1. intAtrType is an xmlElement that is not auto convertable both ways with domAtrType, or
         * 2. domAtrType and intAtrType are both collections.
         */

        private static boolean isXmlVMap(JavaClass domAtrType, JavaClass intAtrType,JavaClass intermClass){
            
            if(intermClass == null) 
               return false;
               
            ReflectionManager reflectMgr = intermClass.getReflectionManager();

            if( ! (reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN))
                .isAssignableFrom(intermClass)) //if intermediateClass derives from xmlElement.
                return false; 

            if(!( intAtrType != null && domAtrType != null) )
                return false;

            if((reflectMgr.getNamedClass(ReflectionManagerBase.xmlElmntClsStrCN))
                .isAssignableFrom(intAtrType)){
                if (isAutoConvertable(intAtrType, domAtrType) && isAutoConvertable(domAtrType, intAtrType))
                    return false;
                else
                    return true;
			}

			if (intAtrType.isCollection() && domAtrType.isCollection())
				return true;

            return false;
        }

        /**
         * Helper method for needsFilter. 
         */
        private static JavaClass getComponentType(JavaClass type, JavaClass cls, String atrName) {
            if (type.isArray())
                return type.getComponentType();

            if (type.isCollection()) {
                if (isDataPathAtr(atrName))
                    return getDataPathCollType(type.getReflectionManager(), cls, atrName);

                JavaAttribute atrProp = findProperty(cls, atrName);
                if (atrProp != null)
                    return atrProp.getCollectionType();
            }
            return type;
        }

        /**
         * Helper method for getComponentType.
         */
        private static JavaClass getDataPathCollType(ReflectionManager reflectMgr, JavaClass cls, String dataPath) {
            if (cls == null)
                return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
            
            JavaAttribute atrProp = null;
            try {
                String path = dataPath;
                int index;
                String atrName = null;
                while ( (index = path.indexOf(DATAPATH_SEPERATOR)) >= 0) {
                    atrName = path.substring(0, index);
                    atrProp = findProperty(cls, atrName);
                    if (atrProp == null)
                        break;
                    cls = atrProp.getType();
                    path = path.substring(index+1);
                    atrName = path;
                }
                atrProp = findProperty(cls, atrName);

            } catch (Exception e) {
                System.err.println(LStr.make("msgPMDataPathProcessingException"
                    , dataPath, cls.getName(), e.getMessage()).toString()); 
                e.printStackTrace(System.err);
            }
            if (atrProp != null)
                return atrProp.getCollectionType();
            else
                return reflectMgr.getNamedClass(ReflectionManagerBase.objectClsStrCN);
        }

        private static boolean isPrimitiveClass(JavaClass cls) {
            if (cls.isPrimitive())
                return true;

            String clsName = cls.getName();
            for (int i=0; i<PMG_Constants.primitiveObjectClasses.length; i++)
                if (clsName.equals(PMG_Constants.primitiveObjectClasses[i]))
                    return true;

            return false;
        }

        private static void fixAttributesName(ValueMap vmap, boolean isBizSideAttributes, JavaClass dataMapSideClass ) throws AIFDataMapException
        {
            String[] atrs;
            if( isBizSideAttributes)                           
                atrs = vmap.getDomainAtrs();
            else
                atrs = vmap.getIntermediateAtrs();

            if(atrs == null )
                return;

            boolean isClsMap=false;
            String mapClsName = dataMapSideClass.getBinaryName();
            for(int i=0; i< atrs.length; i++) {
                String atrName = atrs[i];
                if(atrName == null || atrName.length() <= 0)
                    throw new AIFDataMapException(vmap.getOwner(),vmap,
                    LStr.make("msgPMNullAttrName",""+i,vmap.toString()).toString()); 

                char seperator = '.';
                if("[Class]".equals(atrName)) {
                    isClsMap = true; 
                    break;
                }

                StringBuffer buf = new StringBuffer(mapClsName);                
                if("[this]".equals(atrName)) {
                    atrName = "this";
                    seperator = DATAPATH_SEPERATOR;
                }
                else if(seperator == DATAPATH_SEPERATOR || 
                        isDataPathAtr(atrName) || 
                        !ReflectionUtil.isSymmetricProperty(dataMapSideClass, atrName)) {        
                    seperator = DATAPATH_SEPERATOR;                            
                } 
                
                buf.append(seperator).append(atrName);
                atrs[i] = buf.toString();    
                            
            }           

            if(isClsMap){
                if(isBizSideAttributes)
                    vmap.setDomainAtrs(null);
                else
                   vmap.setIntermediateAtrs(null);
            }
        } 
  
        private static boolean isDataPathAtr(String atrName) { 
            return atrName.indexOf(DATAPATH_SEPERATOR) > 0; 
        }        

        private static SnapXmlValueMap convertToXmlValueMap(SnapValueMap vmap, SOM som) throws IllegalValueException {
            SnapXmlValueMap xmlVm = (SnapXmlValueMap)som.find(SnapXmlValueMap.class, vmap.getObjName());
            if (xmlVm != null)
                return xmlVm;

            xmlVm = (SnapXmlValueMap)som.getOrCreate(SnapXmlValueMap.class, vmap.getObjName());
            xmlVm.setDirection(vmap.getDirection());
            xmlVm.setDomainAtrs(vmap.getDomainAtrs());
            xmlVm.setIntermediateAtrs(vmap.getIntermediateAtrs());
            xmlVm.setToDomainMethodIndex(vmap.getToDomainMethodIndex());
            xmlVm.setToIntermediateMethodIndex(vmap.getToIntermediateMethodIndex());
            xmlVm.setMapKind(vmap.getMapKind());

            xmlVm.setIsConstraint(vmap.getIsConstraint());
            String flt = vmap.getToDomainFilter();
            if (flt != null && flt.length() > 0) {
                if (flt.equals("mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V")) {
                    xmlVm.setToDomainMethodIndex(-2);
                }else {
                    xmlVm.setIsUserFilterToDmn(true);
                }
            }
            flt = vmap.getToIntermediateFilter();
            if (flt != null && flt.length() > 0) {
                if (flt.equals("mellano.epi.datamanager.xmldatastore.filter.FilterUtility::symbolicMap(Ljava.lang.Object;Ljava.lang.Object;)V")) {
                    xmlVm.setToIntermediateMethodIndex(-2);
                }else {
                    xmlVm.setIsUserFilterToInt(true);
                }
            }
            return xmlVm;
        }
    } // VAM

    private static class DAM
    {
    	// supplementary methods
        private static boolean validateAttributeExpressions(SnapDataMap dm) throws AIFDataMapException
        {
            JavaClass intClass = dm.getIntClass();
            JavaClass domClass = dm.getBizClass();
            boolean valid = true;
            
            // side 0 is the domain side, side 1 the intermediate side
            if ( ! isValidAtrExprs(dm, dm.getDomainValidations(), 0, domClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getIntermediateValidations(), 1, intClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getDomainDefaults(), 0, domClass)) {
                valid = false;
            }
            if ( ! isValidAtrExprs(dm, dm.getIntermediateDefaults(), 1, intClass)) {
                valid = false;
            }
            return valid;
        }
        
        /**
         * Checks if the attributes  'exprs' are valid
         */
        static boolean isValidAtrExprs(SnapDataMap dm, AttributeExpression[] exprs, int side, JavaClass cls)
            throws AIFDataMapException
        {
            if (exprs == null) return true;

            boolean valid = true;

            for (int i = 0; i < exprs.length; i++)
            {
                AttributeExpression obj = exprs[i];
                String atrName = obj.getName();

                if (atrName.equals("this")) continue;
                if (VAM.isDataPathAtr(atrName)) continue;
                if (PMG_MthdGenerator.findProperty(cls, atrName) == null)
                {
                    System.err.println(LStr.make("msgPMReferencingInvalidAttr"
                    ,obj.toString(), atrName, cls.getName()).toString());
                    valid = false;
                }
            }
            return valid;
        }
        
        /**
         * Check whether the specified attribute is among the DataPaths of the dataMap.
         */
        private static boolean isValidDataPathAtr(SnapDataMap dm, int side, String atrName)
        {
            String[] dataPaths;
            if (side == 0) {
                dataPaths = dm.getDomainDataPaths();
            } else {
                dataPaths = dm.getIntermediateDataPaths();
            }
            if (dataPaths != null) {
                for (int i = 0; i < dataPaths.length; i++) {
                    if (atrName.equals(dataPaths[i])) return true;
                }
            }
            return false;
        }

        /**
         * Determines if the dataMap is valid substitution.
         */
        public static boolean isValidSubstitute(SnapDataMap dmap)
        {
            return !isAmbiguousSubstitute(dmap) &&
                    !isCyclicalSubstitute(dmap) &&
                    isSubDataMap(dmap);
        }

        /**
         * Determines if the substitute of this dataMap is replaced by another dataMap.
         */
        private static boolean isAmbiguousSubstitute(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            SnapDataMap dm = sdm.getReplacement();
            if (dm == null || dm.equals(dmap)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Determines if the substitution relationship is cyclical.
         */
        private static boolean isCyclicalSubstitute(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            ArrayList<SnapDataMap> l = new ArrayList<>();
            l.add(dmap);
            while (sdm != null)
            {
                if (l.contains(sdm)) return true;
                l.add(sdm);
                sdm = (SnapDataMap) sdm.getSubstitute();
            }
            return false;
        }

        /**
         * Determines if the dataMap is sub-dataMap of its substitute.
         * SubDataMap is one whose domain and intermediate classes are sub-classes
         * of the substitute's domain and intermediate classes.
         */
        private static boolean isSubDataMap(SnapDataMap dmap)
        {
            SnapDataMap sdm = (SnapDataMap) dmap.getSubstitute();
            if (sdm == null) return false;

            JavaClass intCls = sdm.getIntClass();
            JavaClass dmnCls = sdm.getBizClass();
            JavaClass thisIntCls = dmap.getIntClass();
            JavaClass thisDmnCls = dmap.getBizClass();

            return
                intCls != null && dmnCls != null &&
                thisIntCls != null && thisDmnCls != null &&
                intCls.isAssignableFrom(thisIntCls) &&
                dmnCls.isAssignableFrom(thisDmnCls);
        }

        /**
         * Determines the direction of the dataMap and sets that in the dataMap.
         * Direction is determined based on the direction of its valueMaps.
         * If all the valueMaps have direction BIZ2INT, then the dataMap's direction
         * is BIZ2INT or if they are all INT2BIZ, then the direction is INT2BIZ.
         * If they are mixed or if any of the valueMaps has BOTH as the direction,
         * then the dataMap's direction is BOTH.
         *
         * This method does nothing if the direction is specified in the dataMap.
         */
        private static void determineDirection(SnapDataMap dmap)
        {
            Direction dmDir = dmap.getDirection();
            if (dmDir != null) return;
            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    ValueMap vmap = vms[i];
                    ValueMapKind vMapKind = vmap.getMapKind();
                    if (vMapKind == ValueMapKind.normalCN ||
                            vMapKind == ValueMapKind.fkMapCN ||
                            vMapKind == ValueMapKind.relationalCN ||
                            vMapKind == ValueMapKind.thisMapCN)
                    {
                        Direction vmDir = vmap.getDirection();
                        if (vmDir == Direction.intermediateToBizCN)
                        {
                            if (dmDir != null && dmDir == Direction.bizToIntermediateCN)
                            {
                                dmDir = Direction.bothCN;
                                break;
                            }
                            else
                                dmDir = Direction.intermediateToBizCN;
                        }
                        else if (vmDir == Direction.bizToIntermediateCN)
                        {
                            if (dmDir != null && dmDir == Direction.intermediateToBizCN)
                            {
                                dmDir = Direction.bothCN;
                                break;
                            }
                            else
                                dmDir = Direction.bizToIntermediateCN;
                        }
                        else
                        {
                            dmDir = Direction.bothCN;
                            break;
                        }
                    }
                }
            }
            if (dmDir != null)
                dmap.setDirection(dmDir);
        }

        /**
         * Returns true if this dataMap has more than one primary key value map.
         */
        private static boolean hasNPkMap(SnapDataMap dmap)
        {
            boolean foundOnePKMap = false;

            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    if (vms[i].getMapKind() == ValueMapKind.pkMapCN)
                    {
                        if (foundOnePKMap)
                        {
                            return true;
                        }
                        foundOnePKMap = true;
                    }
                }
            }
            return false;
        }

        /**
         * Fixes the attribute names of all the not yet padded valueMaps of a DataMap
         * against its domain and intermediate classes.
         */
        private static void fixAttributeNames(SnapDataMap dmap) throws AIFDataMapException
        {
            if (dmap.isClsNamePadded()) return;

            JavaClass domCls = dmap.getBizClass();
            if (domCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapBizClassNull").toString());

            JavaClass intCls = dmap.getIntClass();
            if (intCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapIntClassNull").toString());

            ValueMap[] vms = dmap.getValueMaps();
            if (vms != null)
            {
                for (int i = 0; i < vms.length; i++)
                {
                    SnapValueMap vmap = (SnapValueMap)vms[i];
                    if (vmap.isAtrNamePadded()) continue;
                    VAM.fixAttributesName(vmap, true, domCls);
                    VAM.fixAttributesName(vmap, false, intCls);
                    vmap.setAtrNamePadded(true);
                }
            }
        }

        /**
         * Fixes the class names of the dataMap.
         */
        private static void fixClassNames(SnapDataMap dmap, ReflectionManager reflectMgr)
            throws AIFDataMapException
        {
            if (dmap.isClsNamePadded()) return;

            JavaClass domCls = dmap.getBizClass();
            if (domCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapBizClassNull").toString());
            JavaClass intCls = dmap.getIntClass();
            if (intCls == null) throw new AIFDataMapException(dmap, null, LStr.make("msgPMDataMapIntClassNull").toString());

            JavaClass dmObjIntrfCls = reflectMgr.getNamedClass("mellano.epi.reflect.BusinessObject");

            if (Modifier.isAbstract(domCls.getModifiers()) && dmObjIntrfCls.isAssignableFrom(domCls))
            {
                dmap.setDomainClass(domCls.getName() + "Aug");
            }
            else
            {
                dmap.setDomainClass(domCls.getBinaryName());
            }
            if (Modifier.isAbstract(intCls.getModifiers()) && dmObjIntrfCls.isAssignableFrom(intCls))
            {
                dmap.setIntermediateClass(intCls.getName() + "Aug");
            }
            else
            {
                dmap.setIntermediateClass(intCls.getBinaryName());
            }
            dmap.setClsNamePadded(true);
        }

        /**
         * Converts a dataMap to a RelationalDataMap
         * This method is responsible for creating the RelationalDataMap instance
         * and setting its property values.
         */
        private static SnapRelationalDataMap convertToRelDMap(SnapDataMap dmap, SOM som)
            throws AIFDataMapException, IllegalValueException
        {
            //dataMap is already a relationalDataMap, so just return it.
            if (dmap instanceof SnapRelationalDataMap) return (SnapRelationalDataMap) dmap;

            SnapRelationalDataMap relDm = dmap.getRelDMapRef();
            if (relDm != null) return relDm;

            relDm = (SnapRelationalDataMap) som.getOrCreate(SnapRelationalDataMap.class, dmap.getObjName());
            relDm.setApplierClassName(dmap.getApplierClassName());
            relDm.setDirection(dmap.getDirection());
            relDm.setBizClass(dmap.getBizClass());
            relDm.setIntClass(dmap.getIntClass());
            relDm.setDomainClass(dmap.getDomainClass());
            relDm.setIntermediateClass(dmap.getIntermediateClass());
            relDm.setRelationMap(dmap.getRelationMap());
            relDm.setParent(dmap.getParent());
            relDm.setValueMaps(dmap.getValueMaps());
            relDm.setGroupedValueMaps(dmap.getGroupedValueMaps());
            relDm.setClsNamePadded(dmap.isClsNamePadded());
            dmap.setRelDMapRef(relDm);
            return relDm;
        }
        /**
         * Converts a dataMap to a XmlDataMap
         * This method is responsible for creating the XmlDataMap instance
         * and setting its property values.
         */
        private static SnapXmlDataMap convertToXmlDataMap(SnapDataMap dmap, SOM som)
        throws AIFDataMapException, IllegalValueException
        {
            //dataMap is already a relationalDataMap, so just return it.
            if (dmap instanceof SnapRelationalDataMap) return (SnapXmlDataMap)dmap;

            SnapXmlDataMap xmlDm = (SnapXmlDataMap)som.getOrCreate(SnapXmlDataMap.class, dmap.getObjName());
            xmlDm.setDirection(dmap.getDirection());
            xmlDm.setBizClass(dmap.getBizClass());
            xmlDm.setIntClass(dmap.getIntClass());
            xmlDm.setDomainClass(dmap.getDomainClass());
            xmlDm.setIntermediateClass(dmap.getIntermediateClass());
            xmlDm.setUseOnDelete(dmap.getUseOnDelete());
            xmlDm.setApplierClassName(dmap.getApplierClassName());
            SnapValueMap[] vms = (SnapValueMap[])dmap.getValueMaps();
            SnapValueMap[] grVms = (SnapValueMap[])dmap.getGroupedValueMaps();
            if (vms != null)
            {
                for (int i=0; i<vms.length; i++)
                {
                    SnapValueMap vm = vms[i];
                    if (vm instanceof SnapXmlValueMap) continue;
                    vms[i] = VAM.convertToXmlValueMap(vm, som);
                    som.remove(vm);
                    if (grVms != null )
                    {
                        String nm = vms[i].getObjName();
                        for (int j=0; j<grVms.length; j++ )
                        {
                            if ( nm.equals(grVms[j].getObjName()) )
                            {
                                grVms[j] = vms[i];
                                break;
                            }
                        }
                    }
                }
            }
            xmlDm.setValueMaps(vms);
            xmlDm.setGroupedValueMaps(grVms);
            dmap.setValueMaps(null);
            dmap.setGroupedValueMaps(null);
            return xmlDm;
        }

        private static boolean isExcludedValueMap(SnapDataMap dmap, ValueMap valueMap)
        {
            ValueMap[] excluded = dmap.getExcludedMaps();
            if (excluded != null)
            {
                for (int i=0; i<excluded.length; i++)
                {
                    if (excluded[i].equals(valueMap))
                        return true;
                }
            }
            return false;
        }

        /**
         * Extends a dataMap by inheriting settings from the parent
         * and then clears the parent field from the dataMap.
         * The parent's relationMap is kept only if this dataMap has no relationMap
         * of its own and no parent's 'r' valueMap is excluded.
         * @param dmap - dataMap to inherit
         */
        public static void claimInheritance(SnapDataMap dmap)
        {
            SnapDataMap parent = (SnapDataMap)dmap.getParent();
            if (parent == null) return;

            claimInheritance(parent);

            List<ValueMap> combinedVMapSeq = new UniqueList();
            boolean parentRelVMapNotExcluded = true;
            ValueMap[] vmaps = parent.getValueMaps(); //parent maps go first
            for (int i=0; vmaps!=null && i<vmaps.length; i++)
            {
                ValueMap vMap = vmaps[i];
                if ( !isExcludedValueMap(dmap, vMap) )
                {
                    combinedVMapSeq.add(vMap);
                }
                else
                if ( parentRelVMapNotExcluded  &&  vMap.getMapKind() == ValueMapKind.relationalCN  )
                {
                    parentRelVMapNotExcluded = false;
                }
            }
            vmaps = dmap.getValueMaps(); //own maps to the end of the list
            if (vmaps != null)
                combinedVMapSeq.addAll(Arrays.asList(vmaps));
            dmap.setValueMaps((ValueMap[])combinedVMapSeq.toArray(new ValueMap[combinedVMapSeq.size()]));

            combinedVMapSeq = new UniqueList();
            vmaps = parent.getGroupedValueMaps(); //parent's grMaps go first
            for (int i=0; vmaps!=null && i<vmaps.length; i++)
            {
                ValueMap vMap = vmaps[i];
                if ( !isExcludedValueMap(dmap, vMap) )
                {
                    combinedVMapSeq.add(vMap);
                }
            }
            vmaps = dmap.getGroupedValueMaps(); //own grMaps to the end of the list
            if (vmaps != null)
                combinedVMapSeq.addAll(Arrays.asList(vmaps));
            dmap.setGroupedValueMaps((ValueMap[])combinedVMapSeq.toArray(new ValueMap[combinedVMapSeq.size()]));

            // take the parent's rel map only if we have no rel map of our own
            SnapDataMap prntRelMap = (SnapDataMap)parent.getRelationMap();                                   
            if ( prntRelMap != null && dmap.getRelationMap() == null && parentRelVMapNotExcluded ) { 
                dmap.setRelationMap(prntRelMap);
            }
                                    
            dmap.setDomainValidations((Validation[]) 
            		mergeArrays(dmap.getDomainValidations(), parent.getDomainValidations(), new Validation[0]));
            dmap.setIntermediateValidations((Validation[])
            		mergeArrays(dmap.getIntermediateValidations(), parent.getIntermediateValidations(), new Validation[0]));
            dmap.setDomainDefaults((DefaultValue[]) 
            		mergeArrays(dmap.getDomainDefaults(), parent.getDomainDefaults(), new DefaultValue[0]));
            dmap.setIntermediateDefaults((DefaultValue[])
            		mergeArrays(dmap.getIntermediateDefaults(), parent.getIntermediateDefaults(), new DefaultValue[0]));
            
            // merge own and parent's contexts
            List<ContextInfo> list = new UniqueList();
            if ( dmap.getContexts() != null ) { 
            	list.addAll(Arrays.asList(dmap.getContexts()));
            }        	
            if ( parent.getContexts() != null ) { 
            	list.addAll(Arrays.asList(parent.getContexts()));
            }        	
            dmap.setContexts(list.toArray(new ContextInfo[list.size()]));
            
            String expr = dmap.getIntPageCondition();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageCondition(parent.getIntPageCondition());
            }
            expr = dmap.getIntPageSize();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageSize(parent.getIntPageSize());
            }            	
            expr = dmap.getIntPageNumber();
            if (expr == null || expr.length() == 0) {
            	dmap.setIntPageNumber(parent.getIntPageNumber());
            }            	
            expr = dmap.getDomPageCondition();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageCondition(parent.getDomPageCondition());
            }            	
            expr = dmap.getDomPageSize();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageSize(parent.getDomPageSize());
            }            	
            expr = dmap.getDomPageNumber();
            if (expr == null || expr.length() == 0) {
            	dmap.setDomPageNumber(parent.getDomPageNumber());
            }            	
            dmap.setParentDataMap(parent);
            dmap.setParent(null);
        }

        /**
         * Two arrays are merged, with repeated elements added only once.
         * An own expression replaces the parent's expression with the same name.
         */
        private static AttributeExpression[] mergeArrays(AttributeExpression[] own, AttributeExpression[] parents, AttributeExpression[] cast)
        {
            List<AttributeExpression> list = new UniqueList();
            if (parents != null) list.addAll(Arrays.asList(parents));
            for (int i=0; own!=null && i<own.length; i++)
            {
                int index = -1;
                int n = list.size();
                for (int j=0; j<n; j++)
                {
                    AttributeExpression expr = list.get(j);
                    if ( expr.getName().equals(own[i].getName()) )
                    {
                        index = j;
                        break;
                    }
                }
                if (index < 0)
                    list.add(own[i]);
                else
                    list.set(index, own[i]);
            }

            return (AttributeExpression[])list.toArray(cast);
        }

        /**
         * Determines whether this dataMap is iterative or not.
         * Dataflow is iterative if this DataMap has an iterator valueMap or one of the the ancestors
         * has an iterator valueMap.
         */
        public static boolean isIterative(SnapDataMap dmap)
        {
            SnapDataMap p = (SnapDataMap)dmap.getParent();
            if (p != null && isIterative(p))
                return true;

            ValueMap[] vMaps = dmap.getValueMaps();
            if (vMaps != null)
            {
                for (int i=0; i<vMaps.length; i++)
                {
                    if ( vMaps[i].getMapKind() == ValueMapKind.iteratorCN) return true;
                }
            }
            return false;
        }
        
        /**
         * Converts a data store to a SnapXmlDataStore.
         */
        private static SnapXmlDataStore convertToXmlDataStore(SnapDataStore ds, SOM som)
        throws IllegalValueException, AIFDataMapException
        {
            SnapXmlDataStore xmlDs = (SnapXmlDataStore)som.getOrCreate(SnapXmlDataStore.class, ds.getObjName());
            xmlDs.setManagedStore(false);
            xmlDs.setConnector(null);
            SnapDataMap[] dms = (SnapDataMap[])ds.getDataMaps();
            if (dms != null)
            {
                for (int i=0; i<dms.length; i++)
                {
                    SnapDataMap dm = dms[i];
                    if (dm instanceof SnapXmlDataMap) continue;
                    dms[i] = DAM.convertToXmlDataMap(dm, som);
                    som.remove(dm);
                }
            }
            xmlDs.setDataMaps(dms);
            ds.setDataMaps(null);
            return xmlDs;
        }
        
    }  //end of inner class DAM

    private static class DataMapXmlInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String objName;
        private String applierClassName;

        private int bizDefValueIndex;
        private int bizValidObjIndex;
        private int bizValidAtrsIndex;
        private int intDefValueIndex;
        private int intValidObjIndex;
        private int intValidAtrsIndex;
        private ValueMapXmlInfo[] valueMaps;

        private SnapDataMap copyTo(SOM som) {
            SnapDataMap dMap = (SnapDataMap)som.find("DataMap", objName);
            if ( dMap != null ) {
                dMap.setApplierClassName(applierClassName);
                dMap.setBizDefValueIndex(bizDefValueIndex);
                dMap.setBizValidObjIndex(bizValidObjIndex);
                dMap.setBizValidAtrsIndex(bizValidAtrsIndex);

                dMap.setIntDefValueIndex(intDefValueIndex);
                dMap.setIntValidObjIndex(intValidObjIndex);
                dMap.setIntValidAtrsIndex(intValidAtrsIndex);

                for ( ValueMapXmlInfo vinfo: valueMaps == null ? new ValueMapXmlInfo[0] : valueMaps ) {
                    vinfo.copyTo(som);
                }
            }
            return dMap;
        } // copyTo

        private boolean needsBuild() {
            return applierClassName == null;
        } // needsBuild

        private static DataMapXmlInfo valueOf(SnapDataMap dMap) {
            DataMapXmlInfo info = new DataMapXmlInfo();
            info.objName = dMap.getObjName();
            info.applierClassName = dMap.getApplierClassName();
            info.bizDefValueIndex = dMap.getBizDefValueIndex();
            info.bizValidObjIndex = dMap.getBizValidObjIndex();
            info.bizValidAtrsIndex = dMap.getBizValidAtrsIndex();
            info.intDefValueIndex = dMap.getIntDefValueIndex();
            info.intValidObjIndex = dMap.getIntValidObjIndex();
            info.intValidAtrsIndex = dMap.getIntValidAtrsIndex();

            ValueMap[] vMaps = dMap.getValueMaps();
            if ( vMaps != null ) {
                info.valueMaps = new ValueMapXmlInfo[vMaps.length];
                for (int i=0; i< vMaps.length; i++) {
                    info.valueMaps[i] = ValueMapXmlInfo.valueOf((SnapValueMap)vMaps[i]);
                }
            }
            return info;
        } // valueOf

        private static DataMapXmlInfo find(DataMapXmlInfo[] infos, String objName) {
            for ( DataMapXmlInfo info: infos ) {
                if ( objName.equals(info.objName) ) {
                    return info;
                }
            }
            return null;
        } // find
    }

    private static class ValueMapXmlInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String objName;
        private int toDomainMethodIndex;
        private int toIntermediateMethodIndex;

        private SnapValueMap copyTo(SOM som) {
            SnapValueMap vMap = (SnapValueMap)som.find("ValueMap", objName);
            if ( vMap != null ) {

                vMap.setToDomainMethodIndex(toDomainMethodIndex);
                vMap.setToIntermediateMethodIndex(toIntermediateMethodIndex);
            }
            return vMap;
        } // copyTo

        private static ValueMapXmlInfo valueOf(SnapValueMap vMap) {
            ValueMapXmlInfo info = new ValueMapXmlInfo();
            info.objName = vMap.getObjName();
            info.toDomainMethodIndex = vMap.getToDomainMethodIndex();
            info.toIntermediateMethodIndex = vMap.getToIntermediateMethodIndex();
            return info;
        } // valueOf
    }
}
