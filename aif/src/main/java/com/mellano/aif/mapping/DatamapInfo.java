package com.mellano.aif.mapping;

import java.io.Serializable;
import java.util.Map;

/**
 * Object of this class is a transport of
 * informational elements in/out Datamapper mapping process.
 */
public class DatamapInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The maps are kept by reference: setters store the caller's map and getters return that same
   * instance. Serializing this object fails at runtime unless both maps and their contents are
   * serializable.
   */
  private Map m_inputCtx;
  private Map m_outputCtx;


  /**
   * This method returns the runtime contexts from Datamapper mapping input part.
   * @return runtime contexts used by Datamapper.
   */
  public Map getInputContexts()
  {
    return m_inputCtx;
  }
  /**
   * This method sets input runtime contexts.
   * @param context input runtime contexts
   */
  public void setInputContexts(Map context)
  {
    m_inputCtx = context;
  }
  /**
   * This method returns the runtime contexts from Datamapper mapping output part.
   * @return runtime contexts used by Datamapper.
   */
  public Map getOutputContexts()
  {
    return m_outputCtx;
  }
  /**
   * This method sets output runtime contexts.
   * @param context output runtime contexts
   */
  public void setOutputContexts(Map context)
  {
    m_outputCtx = context;
  }
}
