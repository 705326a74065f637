package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of <code>Input</code> that is based on a <code>Map</code>.
 * Setting a <code>null</code> value removes the key.
 */
public class MapInput
  extends AbstractInput
{
  private static final long serialVersionUID = -3177808130636311093L;
  /**
   * A key is present exactly when it holds a non-null value, because setValue removes the key
   * instead of storing null.
   */
  private Map m_Map = new HashMap();

  public MapInput()
  {
  }

  /**
   * @see Input#contains(String)
   */
  public boolean contains(String key)
  {
    return m_Map.containsKey(key);
  }

  /**
   * @see Input#size()
   */
  public int size()
  {
    return m_Map.keySet().size();
  }

  /**
   * @see Input#keysIterator()
   */
  public Iterator keysIterator()
  {
    return m_Map.keySet().iterator();
  }

  /**
   * @see Input#getValue(String)
   */
  public Serializable getValue(String key)
  {
    // Null means the key is absent, since null values are never stored.
    return (Serializable) m_Map.get(key);
  }

  /**
   * @see Input#setValue(String, Serializable)
   */
  public void setValue(String key, Serializable value)
  {
    if (value != null)
    {
      m_Map.put(key, value);
    }
    else
    {
      m_Map.remove(key);
    }
  }
}
