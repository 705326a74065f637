/*
 * FlatInput variant that stores every natively supported scalar in the delegate as a string
 * produced by Util.toString. Its int, long, double, boolean and Date setters box the value and
 * route it through setObject, so they share that path. Unsupported values fall back to FlatInput's
 * flattening.
 */
package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.Date;

public class FlatStringInput
  extends     FlatInput
{
  private static final long serialVersionUID = -1553708040609806383L;

  public FlatStringInput(Input delegate)
  {
    super(delegate);
  }

  public void setObject(String key, Serializable value)
  {
    // Natively supported values are stored as strings
    if (Util.isNativelySupported(value))
    {
      getDelegate().setString(key, Util.toString(value));
    }
    else
    {
      super.setObject(key, value);
    }
  }

  public void setDate(String key, Date value)
  {
    setObject(key, value);
  }

  public void setDouble(String key, double value)
  {
    setObject(key, new Double(value));
  }

  public void setInt(String key, int value)
  {
    setObject(key, new Integer(value));
  }

  public void setLong(String key, long value)
  {
    setObject(key, new Long(value));
  }

  public void setBoolean(String key, boolean value)
  {
    setObject(key, value ? Boolean.TRUE : Boolean.FALSE);
  }
}
