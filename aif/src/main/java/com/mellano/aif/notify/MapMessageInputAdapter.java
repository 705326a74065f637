/*
 * Turns a JMS MapMessage into an Input. A private wrapper reads and writes the message's map
 * entries directly, and createInput hands that wrapper to FlatInput, which is what callers
 * receive. Scalar getters and setters map onto the matching MapMessage calls, while every array
 * variant and nested Input accessor throws UnsupportedOperationException. Dates travel as strings
 * formatted and parsed by Util, so a stored date reads back as a Date through getDate but as a
 * string through getObject. JMS failures are rethrown as a CoreRuntimeException carrying a
 * read-failure or write-failure message.
 */
package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Converts a <code>javax.jms.MapMessage</code> to an
 * <code>com.mellano.aif.notify.Input</code>.
 */
public class MapMessageInputAdapter
{
  public static Input createInput(final MapMessage message)
  {
    // The wrapper holds the message itself, so writes through the returned Input change that
    // message.
    Input messageWrapper = new MessageWrapper(message);
    return new FlatInput(messageWrapper);
  }

  private static class MessageWrapper
    implements Input
  {
    private static final long serialVersionUID = -2497347898548798255L;
    private MapMessage m_Message;

    MessageWrapper(MapMessage message)
    {
      m_Message = message;
    }

    public boolean contains(String key)
    {
      try
      {
        return m_Message.itemExists(key);
      }
      catch (JMSException e)
      {
        // contains reports a JMS failure as a read failure rather than answering false.
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public boolean getBoolean(String key)
    {
      try
      {
        return m_Message.getBoolean(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public Date getDate(String key)
    {
      try
      {
        // Catches every Exception, not just JMSException, so any failure from Util's parsing is
        // reported as the same read failure as a message error.
        return Util.stringToDate(m_Message.getString(key));
      }
      catch (Exception e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public double getDouble(String key)
    {
      try
      {
        return m_Message.getDouble(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public boolean[] getBooleans(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Date[] getDates(String key)
    {
      throw new UnsupportedOperationException();
    }

    public double[] getDoubles(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Input getInput(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Input[] getInputs(String key)
    {
      throw new UnsupportedOperationException();
    }

    public int getInt(String key)
    {
      try
      {
        return m_Message.getInt(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public int[] getInts(String key)
    {
      throw new UnsupportedOperationException();
    }

    public long getLong(String key)
    {
      try
      {
        return m_Message.getLong(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public long[] getLongs(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Serializable getObject(String key)
    {
      try
      {
        // JMS map values are primitive wrappers, Strings or byte arrays, all of which are
        // Serializable, so the cast holds. A date field comes back in its string form because
        // setDate stores strings.
        return (Serializable) m_Message.getObject(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public Serializable[] getObjects(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Serializable getValue(String key)
    {
      // getValue and getObject are the same lookup here: the Input-level value of a key is
      // whatever the message returns for it.
      return getObject(key);
    }

    public String getString(String key)
    {
      try
      {
        return m_Message.getString(key);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
    }

    public String[] getStrings(String key)
    {
      throw new UnsupportedOperationException();
    }

    public Iterator keysIterator()
    {
      // getMapNames is read once, so the iterator walks the names as they stood at this call.
      // remove is refused because a MapMessage offers no way to drop a single item.
      final Enumeration e;
      try
      {
        e = m_Message.getMapNames();
      }
      catch (JMSException e1)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgReadFailure"));
      }
      return new Iterator()
        {
          public boolean hasNext()
          {
            return e.hasMoreElements();
          }
          public Object next()
          {
            return e.nextElement();
          }
          public void remove()
          {
            throw new UnsupportedOperationException();
          }};
    }

    public void setBoolean(String key, boolean value)
    {
      try
      {
        m_Message.setBoolean(key, value);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setDate(String key, Date value)
    {
      try
      {
        // A null date is skipped, leaving any existing entry unchanged.
        if (value != null)
        {
          m_Message.setString(key, Util.dateToString(value));
        }
      }
      catch (Exception e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setBooleans(String key, boolean[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setDates(String key, Date[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setDouble(String key, double value)
    {
      try
      {
        m_Message.setDouble(key, value);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setDoubles(String key, double[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setInput(String key, Input value)
    {
      throw new UnsupportedOperationException();
    }

    public void setInputs(String key, Input[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setInt(String key, int value)
    {
      try
      {
        m_Message.setInt(key, value);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setInts(String key, int[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setLong(String key, long value)
    {
      try
      {
        m_Message.setLong(key, value);
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setLongs(String key, long[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setObject(String key, Serializable value)
    {
      try
      {
        // Dates are routed to setDate so they are stored as strings, matching what getDate parses.
        // Other values go to MapMessage.setObject, which accepts only primitive wrappers, String
        // and byte[]; any other type raises a JMSException that surfaces as the write failure. A
        // null value writes nothing.
        if (value instanceof Date)
        {
          setDate(key, (Date)value);
        }
        else if (value != null)
        {
          m_Message.setObject(key, value);
        }
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setObjects(String key, Serializable[] values)
    {
      throw new UnsupportedOperationException();
    }

    public void setValue(String key, Serializable value)
    {
      // Setting null therefore neither removes nor changes an existing key.
      setObject(key, value);
    }

    public void setString(String key, String value)
    {
      try
      {
        // As with dates, a null string is ignored rather than stored.
        if (value != null)
        {
          m_Message.setString(key, value);
        }
      }
      catch (JMSException e)
      {
        throw new CoreRuntimeException(LStr.make("msgJmsMsgWriteFailure"));
      }
    }

    public void setStrings(String key, String[] values)
    {
      throw new UnsupportedOperationException();
    }

    public int size()
    {
      // Counts by walking a fresh enumeration of names on each call, so the cost grows with the
      // number of entries.
      int count = 0;
      Iterator i = keysIterator();
      while (i.hasNext())
      {
        i.next();
        count++;
      }
      return count;
    }
  }
}
