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

    try
    {
      if( tmpXml.exists()) tmpXml.delete();

      fileWriter = new FileWriter( tmpXml);
      printWriter = new PrintWriter( fileWriter);

      DatXmlWriter xmlWrite = new DatXmlWriter( printWriter);
      xmlWrite.write(mapData);
      xmlWrite.end();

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
        if (xml.exists()) xml.delete();
        tmpXml.renameTo( xml);
      }
      catch (Exception ignored) { }
    }
  }
}
