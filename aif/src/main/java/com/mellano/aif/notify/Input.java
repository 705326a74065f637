/*
 * Contract for a key-value container with typed getters and setters for strings, ints, longs,
 * doubles, booleans, Dates, nested Inputs and Serializable objects, each in scalar and array form.
 * It adds an untyped getValue/setValue pair, contains, size and keysIterator. It extends
 * Serializable, so whole Inputs can be serialized along with their values.
 */
package com.mellano.aif.notify;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

public interface Input
  extends Serializable
{
  public String getString(String key);

  public void setString(String key, String value);

  public String[] getStrings(String key);

  public void setStrings(String key, String[] values);

  public int getInt(String key);

  public void setInt(String key, int value);

  public int[] getInts(String key);

  public void setInts(String key, int[] values);

  public long getLong(String key);

  public void setLong(String key, long value);

  public long[] getLongs(String key);

  public void setLongs(String key, long[] values);

  public double getDouble(String key);

  public void setDouble(String key, double value);

  public double[] getDoubles(String key);

  public void setDoubles(String key, double[] values);

  public boolean getBoolean(String key);

  public void setBoolean(String key, boolean value);

  public boolean[] getBooleans(String key);

  public void setBooleans(String key, boolean[] values);

  public Date getDate(String key);

  public void setDate(String key, Date value);

  public Date[] getDates(String key);

  public void setDates(String key, Date[] values);

  public Input getInput(String key);

  public void setInput(String key, Input value);

  public Input[] getInputs(String key);

  public void setInputs(String key, Input[] values);

  public Serializable getObject(String key);

  public void setObject(String key, Serializable value);

  public Serializable[] getObjects(String key);

  public void setObjects(String key, Serializable[] values);

  public Serializable getValue(String key);

  public void setValue(String key, Serializable value);

  public boolean contains(String key);

  public int size();

  /**
   * Returns a raw Iterator; FlatInput casts each element to String, so implementations must
   * iterate String keys.
   */
  public Iterator keysIterator();
}
