/*
 * Input decorator that flattens nested Input values and arrays into scalar entries in a delegate
 * Input, joining parent and child keys with Util.concatKey. setValue, setObject and setObjects
 * route each value. Natively supported values go straight to the delegate, others are converted to
 * an Input and expanded key by key in setInput, and arrays of Inputs are merged column-wise by
 * setInputs into one delimited string per nested key. m_NestedValues holds the Inputs on the
 * current expansion path so that self-referencing structures stop instead of recursing forever.
 * Scalar getters pass through, while the array and Input getters throw because values are stored
 * flat.
 */
package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is a utility that flattens nested Object values into non-Object values.
 * This implementation delegates input calls to this object's delegate Input. An instance
 * of a particular Input implementation is passed at the time of this object's creation.
 * An Input implementation passed to this class's constructor can be of transient type
 * (for example MapInput), or it can be of the type that is often used to communicate data over
 * an external service (for example StringInput).
 */

public class FlatInput
  implements Input
{
  private static final long serialVersionUID = -8551332894651751254L;

  private Input       m_Delegate;
  /**
   * Inputs on the current expansion path, compared with their equals/hashCode. It is null between
   * top-level calls and shared with the temporary FlatInputs created in setInputs.
   */
  private Set         m_NestedValues;

  public FlatInput(Input delegate)
  {
    m_Delegate                = delegate;
    m_NestedValues                = null;
  }

  public Input getDelegate()
  {
    return m_Delegate;
  }

  public void setInput(String key, Input value)
  {
    if (value == null)
    {
      m_Delegate.setValue(key, null);
    }
    else
    {

      // isRoot marks the outermost call, which alone creates the set and discards it at the end.
      boolean isRoot = false;

      if (m_NestedValues == null)
      {
        m_NestedValues = new HashSet();
        isRoot = true;
      }
      else if (m_NestedValues.contains(value))
      {
        // The value is already on the path, which means a cycle, so this branch is dropped
        // silently.
        return;     // argument's already been flatten at this point
      }

      // Added before recursing and removed afterwards, so an Input reached along two separate
      // branches is still expanded both times; only true cycles are cut.
      m_NestedValues.add(value);

      for (Iterator i = value.keysIterator(); i.hasNext(); )
      {
        String        nestedKey     = (String)i.next();
        Serializable  nestedValue   = value.getValue(nestedKey);
        if (Util.isArray(nestedValue))
        {
          // Keys nest by repeated concatenation: a child Input under "customer" inside key "order"
          // recurses with concatKey("order", "customer") as its prefix.
          setObjects(Util.concatKey(key, nestedKey), (Serializable[])nestedValue);
        }
        else
        {
          setObject(Util.concatKey(key, nestedKey), nestedValue);
        }
      }

      m_NestedValues.remove(value);

      if (isRoot)
      {
        m_NestedValues = null;
      }
    }
  }

  public void setInputs(String key, Input[] values)
  {
    if ((values == null) || (values.length == 0))
    {
      m_Delegate.setValue(key, null);
    }
    else
    {
      boolean isRoot = false;
      if (m_NestedValues == null)
      {
        m_NestedValues = new HashSet();
        isRoot = true;
      }

      for (int i = 0; i < values.length; i++)
      {
        Input value = values[i];
        // A cycle through any one element drops the entire array.
        if (m_NestedValues.contains(value))
        {
          return;     // argument's already been flatten at this point
        }
      }

      Map map = new HashMap();

      // i and k advance together; k is the column slot that each element's values fill.
      for (int i = 0, k = 0; i < values.length; i++)
      {
        Input value = values[i];
        m_NestedValues.add(value);
        // Each element is flattened into its own map-backed FlatInput. It shares the path set, so
        // cycles that pass through the array and its parents are still caught.
        FlatInput flat = new FlatInput(new MapInput());
        flat.m_NestedValues = m_NestedValues;   // for loop prevention
        Util.copy(value, flat);
        m_NestedValues.remove(value);

        for (Iterator j = flat.keysIterator(); j.hasNext(); )
        {
          String nestedKey    = (String)j.next();
          String nestedValue  = flat.getString(nestedKey);
          String[] strs       = (String[])map.get(nestedKey);
          if (strs == null)
          {
            // Each column is sized to the full array, and an element that lacks a key leaves null
            // in its slot, keeping positions aligned. For example, the elements {a:1, b:2} and
            // {a:3} give a=[1,3] and b=[2,null], which are written under concatKey(key,"a") and
            // concatKey(key,"b").
            strs = new String[values.length];
            map.put(nestedKey, strs);
          }
          strs[k] = nestedValue;
        }
        k++;
      }
      for (Iterator i = map.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry entry           = (Map.Entry)i.next();
        String    nestedKey       = (String)entry.getKey();
        String[]  nestedValues    = (String[])entry.getValue();
        setStrings(Util.concatKey(key, nestedKey), nestedValues);
      }

      if (isRoot)
      {
        m_NestedValues = null;
      }
    }
  }

  public void setObject(String key, Serializable value)
  {
    if (value == null)
    {
      m_Delegate.setValue(key, null);
    }
    else if (Util.isNativelySupported(value))
    {
      m_Delegate.setObject(key, value);
    }
    else
    {
      setInput(key, Util.toInput(value));
    }
  }

  public void setObjects(String key, Serializable[] values)
  {
    if ((values == null) || (values.length == 0))
    {
      m_Delegate.setValue(key, null);
    }
    else
    {
      // Only values[0] is tested, and its type decides how the whole array is handled.
      if (Util.isNativelySupported(values[0]))   // if one's supported, all should be
      {
        setStrings(key, Util.toStrings(values));
      }
      else
      {
        // This won't do for all types but anyway
        setInputs(key, Util.toInputs(values));
      }
    }
  }


  public void setValue(String key, Serializable value)
  {
    // Arrays take the setObjects path and everything else takes setObject.
    if (Util.isArray(value))
    {
      setObjects(key, (Serializable[])value);
    }
    else
    {
      setObject(key, value);
    }
  }

  public String getString(String key)
  {
    return m_Delegate.getString(key);
  }

  public void setString(String key, String value)
  {
    m_Delegate.setString(key, value);
  }

  public String[] getStrings(String key)
  {
    // The array getters throw because arrays are stored as a single delimited string; read that
    // string with getString.
    throw new UnsupportedOperationException();
  }

  public void setStrings(String key, String[] values)
  {
    // Every typed array setter ends here, so each array becomes one delimited string in the
    // delegate.
    setString(key, Util.toDelimitedString(values));
  }

  public int getInt(String key)
  {
    return m_Delegate.getInt(key);
  }

  public void setInt(String key, int value)
  {
    m_Delegate.setInt(key, value);
  }

  public int[] getInts(String key)
  {
    throw new UnsupportedOperationException();
  }

  public void setInts(String key, int[] values)
  {
    setStrings(key, Util.toStrings(Util.boxInts(values)));
  }

  public long getLong(String key)
  {
    return m_Delegate.getLong(key);
  }

  public void setLong(String key, long value)
  {
    m_Delegate.setLong(key, value);
  }

  public long[] getLongs(String key)
  {
    throw new UnsupportedOperationException();
  }

  public void setLongs(String key, long[] values)
  {
    setStrings(key, Util.toStrings(Util.boxLongs(values)));
  }

  public double getDouble(String key)
  {
    return m_Delegate.getDouble(key);
  }

  public void setDouble(String key, double value)
  {
    m_Delegate.setDouble(key, value);
  }

  public double[] getDoubles(String key)
  {
    throw new UnsupportedOperationException();
  }

  public void setDoubles(String key, double[] values)
  {
    setStrings(key, Util.toStrings(Util.boxDoubles(values)));
  }

  public boolean getBoolean(String key)
  {
    return m_Delegate.getBoolean(key);
  }

  public void setBoolean(String key, boolean value)
  {
    m_Delegate.setBoolean(key, value);
  }

  public boolean[] getBooleans(String key)
  {
    throw new UnsupportedOperationException();
  }

  public void setBooleans(String key, boolean[] values)
  {
    setStrings(key, Util.toStrings(Util.boxBooleans(values)));
  }


  public Date getDate(String key)
  {
    return m_Delegate.getDate(key);
  }

  public void setDate(String key, Date value)
  {
    m_Delegate.setDate(key, value);
  }

  public Date[] getDates(String key)
  {
    throw new UnsupportedOperationException();
  }

  public void setDates(String key, Date[] values)
  {
    setStrings(key, Util.toStrings(values));
  }

  public Input getInput(String key)
  {
    // Nested Inputs cannot be read back; their leaves appear under concatenated keys instead.
    throw new UnsupportedOperationException();
  }

  public Input[] getInputs(String key)
  {
    throw new UnsupportedOperationException();
  }

  public Serializable getObject(String key)
  {
    return m_Delegate.getObject(key);
  }

  public Serializable[] getObjects(String key)
  {
    throw new UnsupportedOperationException();
  }

  public Serializable getValue(String key)
  {
    return m_Delegate.getValue(key);
  }

  public boolean contains(String key)
  {
    return m_Delegate.contains(key);
  }

  public int size()
  {
    return m_Delegate.size();
  }

  public Iterator keysIterator()
  {
    // These are the delegate's keys, meaning the flattened, concatenated ones.
    return m_Delegate.keysIterator();
  }

}
