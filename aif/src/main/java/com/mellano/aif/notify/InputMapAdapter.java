/*
 * Presents an Input through the java.util.Map interface by turning each Map operation into calls
 * on the wrapped Input's contains, getValue, setValue, size and keysIterator. No state is held
 * besides the delegate, so reads reflect the Input at the time of the call. Removal and clearing
 * are done by writing null, so their effect depends on how the delegate treats null; MapInput, for
 * example, drops the key.
 */
package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Exposes an <code>Input</code> as a <code>java.util.Map</code>.
 */
public class InputMapAdapter
  implements Map
{
  private Input m_Delegate;

  public InputMapAdapter(Input delegate)
  {
    m_Delegate = delegate;
  }

  public void clear()
  {
    // Iterates a copied key set, so setting values on the delegate does not disturb this loop.
    Iterator i = keySet().iterator();
    while (i.hasNext())
    {
      String key = (String) i.next();
      m_Delegate.setValue(key, null);
    }
  }

  public boolean containsKey(Object key)
  {
    return m_Delegate.contains((String)key);
  }

  public boolean containsValue(Object value)
  {
    // Null is never reported as contained, even if a key maps to null.
    if (value == null) return false;
    String key;
    Object val;
    Iterator i = m_Delegate.keysIterator();
    while (i.hasNext())
    {
      key = (String) i.next();
      val = m_Delegate.getValue(key);
      if (value.equals(val))
      {
        return true;
      }
    }
    return false;
  }

  public Set entrySet()
  {
    Set ret = new HashSet();
    Iterator i = m_Delegate.keysIterator();
    while (i.hasNext())
    {
      final String key = (String) i.next();
      // Each entry reads and writes the delegate on demand. Its getValue sees later changes, and
      // its setValue writes straight through to the Input.
      Entry entry = new Entry()
      {
        public Object getKey()
        {
          return key;
        }

        public Object getValue()
        {
          return m_Delegate.getValue(key);
        }

        public Object setValue(Object value)
        {
          Object prev = getValue();
          m_Delegate.setValue(key, (Serializable)value);
          return prev;
        }};
      ret.add(entry);
    }
    return ret;
  }

  public Object get(Object key)
  {
    return m_Delegate.getValue((String)key);
  }

  public boolean isEmpty()
  {
    return m_Delegate.size() == 0;
  }

  public Set keySet()
  {
    // The returned set is a copy, so adding to or removing from it does not change the Input.
    Set ret = new HashSet();
    Iterator i = m_Delegate.keysIterator();
    while (i.hasNext())
    {
      String key = (String) i.next();
      ret.add(key);
    }
    return ret;
  }

  public Object put(Object key, Object value)
  {
    Object prev = get(key);
    // Keys must be Strings and values must be Serializable; otherwise the casts throw
    // ClassCastException.
    m_Delegate.setValue((String)key, (Serializable)value);
    return prev;
  }

  public void putAll(Map t)
  {
    Iterator i = t.entrySet().iterator();
    while (i.hasNext())
    {
      Entry entry = (Entry) i.next();
      put(entry.getKey(), entry.getValue());
    }
  }

  public Object remove(Object key)
  {
    Object prev = get(key);
    m_Delegate.setValue((String)key, null);
    return prev;
  }

  public int size()
  {
    return m_Delegate.size();
  }

  public Collection values()
  {
    String key;
    Collection values = new ArrayList();
    Iterator i = m_Delegate.keysIterator();
    while (i.hasNext())
    {
      key = (String) i.next();
      values.add(m_Delegate.getValue(key));
    }
    return values;
  }
}
