package com.mellano.aif.mapping;

import mellano.core.CoreSession;
import mellano.epi.datamanager.DataMap;
import mellano.epi.datamanager.DataMapException;
import mellano.epi.datamanager.Direction;
import mellano.epi.mapping.DataMapper;
import mellano.epi.mapping.DataMapperException;

import com.mellano.aif.LStr;
import com.mellano.aif.RefCoreSession;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DatamapContext class is used for context and mapping service management.
 */
public class DatamapContext
{

  /**
   * The name of DatamapContext node in the AIF configuration tree.
   */
  public static final String DATAMAPCTX_NODE = "DatamapContext";

  /**
   * Used only by the map and mapWithContext calls; submap and log run without it.
   */
  private final CoreSession m_session;
  /**
   * Both validation flags start false and are only set through the setters below.
   */
  private boolean m_datamapValidationEnabled = false;
  private boolean m_atrValidationEnabled = false;

  /**
   * Instances come only from createContext and getCurrentDatamapContext.
   */
  private DatamapContext(CoreSession session)
  {
    m_session = session;
  }

  /**
   * This method initializes DatamapContext by setting up the required data
   * maps context.
   * Configuration node for this component is as follows:
   * <pre>
   *   &lt;DatamapContext&gt;
   *     &lt;IgnoreUnfoundXml&gt;...&lt;/IgnoreUnfoundXml&gt;
   *     &lt;SkipInvalidDataMaps&gt;...&lt;/SkipInvalidDataMaps&gt;
   *     &lt;XmlFiles&gt;
   *       &lt;XmlFile&gt;...&lt;/XmlFile&gt;
   *       &lt;XmlFile&gt;...&lt;/XmlFile&gt;
   *             ...
   *     &lt;/XmlFiles&gt;
   *   &lt;/DatamapContext&gt;
   * </pre>
   * @param aif configuration node
   */
  public static void initialize(CNode aif)
  {
    //Now initialize the DatamapContext
    //Get the DatamapContext node
    if(aif == null) return;
    // A null tree, a missing node or an unreadable node returns without touching DataMapper,
    // leaving its previous setup in place.
    CNode mapCtx;
    try
    {
      mapCtx = aif.getChildNode(DATAMAPCTX_NODE);
      if(mapCtx == null)
        return;
    }
    catch (ConfigException e)
    {
      return;
    } //catch

    //Create a String[] of the names of XML files for the contexts
    boolean ignoreUnfoundXml = false;
    // Both flags default to false when their keys are absent.
    boolean skipInvalidDataMaps = false;
    String[] xmlFileNames = null;
    try
    {
      ignoreUnfoundXml = mapCtx.getBoolean("IgnoreUnfoundXml",
          ignoreUnfoundXml);
      skipInvalidDataMaps = mapCtx.getBoolean("SkipInvalidDataMaps",
          skipInvalidDataMaps);
      // Each array element is expected to hold one XmlFile child; elements without one are
      // skipped.
      List files = mapCtx.getArrayElements("XmlFiles");
      if(files != null && files.size() > 0)
      {
        List<String> strFiles = new ArrayList<String>(files.size());
        for(int i = 0, n = files.size(); i < n; i++)
        {
          CNode filesNode = (CNode)files.get(i);
          CNode file = filesNode.getChildNode("XmlFile");
          if(file != null)
            strFiles.add(file.getString());
        } // for i
        // If every element was skipped the array is empty and is rejected below.
        xmlFileNames = strFiles.toArray(new String[strFiles.size()]);
      }

    }
    catch (DataMapperException dme)
    {
      // The wrapped cause is the DataMapperException's own cause, not the exception itself.
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
    catch (ConfigException e)
    {
      // Do nothing: we'll just use the default value
    }

    // Null means no file list was read, for example after a ConfigException; empty means no usable
    // XmlFile entry. Either is rejected rather than initializing DataMapper with no files.
    if ((xmlFileNames == null) || (xmlFileNames.length == 0))
    {
      throw new DatamapException(LStr.make("InvDatamapCtxConfig"));
    }

    // DataMapper is static, so this setup applies to every DatamapContext. Each call passes a new
    // RefCoreSession.
    DataMapper.initialize(new RefCoreSession(), xmlFileNames,
        ignoreUnfoundXml, skipInvalidDataMaps);
  }

  /**
   * This method creates a DatamapContext instance.
   * See DataMapper for more information..
   * @return DatamapContext object
   */
  public static DatamapContext createContext(CoreSession session)
  {
    // The session is not checked; a null session reaches DataMapper only when mapping.
    DatamapContext mapCtx = new DatamapContext(session);
    return mapCtx;
  }

  /**
   * This method returns the CoreSession object currently held by the to the DataMapper.
   * @return CoreSession object
   */
  public static CoreSession getCoreSession()
  {
    // This is DataMapper's session, not the one held by any DatamapContext instance.
    return DataMapper.getCoreSession();
  }

  /**
   * This method retrieves a specific context by name from storage.
   * @param        name The name (or key) of the context
   * @return The context object. If the specified key is not found, returns null.
   */
  public static Object getMapContext(String name)
  {
    return DataMapper.getMapContext(name);
  }

  /**
   * This method retrieves a specific context by name from storage.
   * Functionality is identical to getMapContext()
   */
  public static Object getContextObject(String name)
  {
    // Same lookup as getMapContext; a name that is not found yields null.
    return DataMapper.getMapContext(name);
  }

  /**
   * This method returns DatamapContext using the current session.
   * @return DatamapContext object
   */
  public static DatamapContext getCurrentDatamapContext()
  {
    // A new instance on every call, so validation flags set on an earlier instance are not carried
    // over.
    return new DatamapContext(getCoreSession());
  }

  /**
   * This method sets data map validation enabled/disabled.
   */
  public void setDataMapValidation(boolean enabled)
  {
    m_datamapValidationEnabled = enabled;
  }

  /**
   * This method evaluates if data map validation is enabled.
   */
  public boolean isDataMapValidationEnabled()
  {
    return m_datamapValidationEnabled;
  }

  /**
   * This method sets attribute validation enabled/disabled.
   */
  public void setAttributeValidation(boolean enabled)
  {
    m_atrValidationEnabled = enabled;
  }

  /**
   * This method evaluates if attribute validation is required for data map.
   */
  public boolean isAttributeValidationEnabled()
  {
    return m_atrValidationEnabled;
  }

  /**
   * This method is responsible for mapping input to output for data map.
   * @param datamap data map name
   * @param input input data
   * @param output output data
   */
  public void map(String datamap, Object input, Object output)
  {
    try
    {
      DataMapper.map(m_session, datamap, input, output);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      // The fully qualified name is required because this package has its own
      // MissingMapContextException. The mellano.epi type is rethrown with the same message and
      // cause, so callers see it rather than a DatamapException.
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      // Message built from the DataMapperException; the exception chain continues from its cause.
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method is responsible for mapping input to object for data map.
   * @param datamap data map name
   * @param input input data
   * @return output - output data
   */
  public Object map(String datamap, Object input)
  {
    try
    {
      return DataMapper.map(m_session, datamap, input);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }
  /**
   * This method is responsible for mapping input to output.
   * @param input input data
   * @param output output data
   */
  public void map(Object input, Object output)
  {
    try
    {
      DataMapper.map(m_session, input, output);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method is responsible for mapping input to object.
   * @param input input data
   * @return output - output data
   */
  public Object map(Object input)
  {
    try
    {
      return DataMapper.map(m_session, input);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method is responsible for mapping input array to output array for certain data map.
   * @param datamap data map name
   * @param input input objects array
   * @return output - output data
   */
  public Object[] map(String datamap, Object[] input)
  {
    try
    {
      return DataMapper.map(m_session, datamap, input);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method maps using the specified context cache
   *  that overrides the stored map cache.
   *  The mapping uses the mapContext specified as last param instead of
   *  the stored mapContext.
   *  The context cache used for mapping is cleared after every call to this method.
   * @param input input data
   * @param output output data
   * @param contextMap  map context as a map of used maps
   */
  public void mapWithContext(Object input, Object output, Map contextMap)
  {
    try
    {
      // The contexts are set on the static DataMapper, so they affect any mapping that runs before
      // the finally block.
      DataMapper.setMapContexts(contextMap);
      DataMapper.map(m_session, input, output);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    } finally
    {
      // The contexts are reset to null even after a failure, not to whatever was set before this
      // call.
      DataMapper.setMapContexts(null);
    }
  }

  /**
   * This method maps using the specified context cache
   *  that overrides the stored map cache.
   * @param datamap data map name
   * @param input input data
   * @param output output data
   * @param contextMap  map context
   */
  public void mapWithContext(String datamap, Object input, Object output, Map contextMap)
  {
    try
    {
      // The context map goes straight to DataMapper; no static state is set or cleared.
      DataMapper.mapWithContext(m_session, datamap, input, output, contextMap);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method maps using the specified context cache
   *  that overrides the stored map cache.
   * @param datamap data map name
   * @param input input data
   * @param contextMap  map context
   * @return output - output data
   */
  public Object mapWithContext(String datamap, Object input, Map contextMap)
  {
    try
    {
      return DataMapper.mapWithContext(m_session, datamap, input, contextMap);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }

  /**
   * This method maps using the specified context cache
   *  that overrides the stored map cache.
   * @param datamap data map name
   * @param input input objects array
   * @param contextMap  map context
   * @return output - output data
   */
  public Object[] mapWithContext(String datamap, Object[] input, Map contextMap)
  {
    try
    {
      return DataMapper.mapWithContext(m_session, datamap, input, contextMap);
    }
    // MissingMapContextException is a subclass of DataMapperException so we
    // need to catch it first
    catch (mellano.epi.mapping.MissingMapContextException mmce)
    {
      throw new mellano.epi.mapping.MissingMapContextException(mmce.getMessage(),
          mmce.getCause());
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }


  /**
   * This method maps input to output for a submap of certain data map. Input
   *   and output are represented as objects.
   * @param datamap data map name
   * @param input input data
   *
   * @return mapped output data
   */
  public Object submap(String datamap, Object input)
  {
    DataMap map = null;
    // Reached only with a non-null name that DataMap.find resolves; otherwise the else branch
    // throws, quoting the name, which may be null.
    if ((datamap != null) && ((map = DataMap.find(datamap)) != null))
    {
      Direction direction = map.getDirection();
      // A two-way map is resolved from the input type. With biz class Order, an Order input maps
      // biz to intermediate; any other input, including null, maps intermediate to biz.
      if (direction == Direction.bothCN)
      {
        direction = map.getBizClass().isInstance(input)
            ? Direction.bizToIntermediateCN : Direction.intermediateToBizCN;
      }
      try
      {
        //try to map input to output for a submap
        return DataMapper.submap(datamap, input, direction);
      }
      catch (DataMapException dme)
      {
        // Unlike the map methods, the DataMapException itself is kept as the cause.
        throw new DatamapException(LStr.make("expDatamapCtxError", dme), dme);
      }
    } else
    {
      throw new DatamapException(LStr.make("expDatamapCtxMissingMap", datamap));
    }
  }


  /**
   * This method maps input to output for a submap of certain data map.  Input
   *   and output are represented as objects.
   * @param datamap data map name
   * @param input input data
   * @param output output data
   */
  public void submap(String datamap, Object input, Object output)
  {
    DataMap map = null;
    if ((datamap != null) && ((map = DataMap.find(datamap)) != null))
    {
      Direction direction = map.getDirection();
      if (direction == Direction.bothCN)
      {
        // Same direction rule as the single-argument submap; a null input selects intermediate to
        // biz.
        direction = map.getBizClass().isInstance(input)
            ? Direction.bizToIntermediateCN : Direction.intermediateToBizCN;
      }

      try
      {
        //put input data into output object for a submap of certain data map
        DataMapper.submap(datamap, input, output, direction);
      }
      catch (DataMapException dme)
      {
        throw new DatamapException(LStr.make("expDatamapCtxError", dme), dme);
      }
    } else
    {
      throw new DatamapException(LStr.make("expDatamapCtxMissingMap", datamap));
    }
  }


  /**
   * This method traces the text through the DataMapper.
   * @param userInfo Free text to be marked as USERINFO
   */
  public void log(String userInfo)
  {
    try
    {
      // Free text goes to DataMapper's trace; a trace failure surfaces as DatamapException.
      DataMapper.trace(userInfo);
    }
    catch (DataMapperException dme)
    {
      throw new DatamapException(LStr.make("expDatamapCtxError", dme),
          dme.getCause());
    }
  }
}
