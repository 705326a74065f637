/*
 * Supplies the typed getters and setters of Input on top of getValue, setValue and keysIterator,
 * which this class calls but does not define. Typed setters box primitives and store either a
 * single object or an array under a key; typed getters read back through getObject or getObjects,
 * which reconcile the two shapes, and pass the result to Util for conversion. A single stored
 * value can be read by both scalar and array getters, while an array can be read by a scalar
 * getter only when it holds exactly one element. toString walks nested inputs recursively.
 */
package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements the some of the {@link Input} interface methods.
 * <BR>
 * The getter and setter methods implemented here delegate the call
 * to one of the primitive methods that this class does not implement.
 */
public abstract class AbstractInput implements Input
{
    //-- Input Members ---------------

    /**
     * @inheritDoc
     */
    public String getString(String key)
    {
        Serializable obj = getObject(key);
        return Util.toString(obj);
    }

    /**
     * @inheritDoc
     */
    public void setString(String key, String value)
    {
        setObject(key, value);
    }

    /**
     * @inheritDoc
     */
    public String[] getStrings(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toStrings(objs);
    }

    /**
     * @inheritDoc
     */
    public void setStrings(String key, String[] values)
    {
        setObjects(key, values);
    }

    /**
     * @inheritDoc
     */
    public int getInt(String key)
    {
        Serializable obj = getObject(key);
        return Util.toInt(obj);
    }

    /**
     * @inheritDoc
     */
    public void setInt(String key, int value)
    {
        // Scalars are stored as single boxed objects, not one-element arrays; getInts on this key
        // still works because getObjects wraps a non-array value.
        setObject(key, new Integer(value));
    }

    /**
     * @inheritDoc
     */
    public int[] getInts(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toInts(objs);
    }

    /**
     * @inheritDoc
     */
    public void setInts(String key, int[] values)
    {
        // Stored as an array whatever its length, so a later getInt succeeds only for exactly one
        // element: setInts(k, {5}) then getInt(k) hands Integer 5 from getObject to Util.toInt,
        // while {5, 6} makes getInt throw.
        setObjects(key, Util.boxInts(values));
    }

    /**
     * @inheritDoc
     */
    public long getLong(String key)
    {
        Serializable obj = getObject(key);
        return Util.toLong(obj);
    }

    /**
     * @inheritDoc
     */
    public void setLong(String key, long value)
    {
        setObject(key, new Long(value));
    }

    /**
     * @inheritDoc
     */
    public long[] getLongs(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toLongs(objs);
    }

    /**
     * @inheritDoc
     */
    public void setLongs(String key, long[] values)
    {
        setObjects(key, Util.boxLongs(values));
    }

    /**
     * @inheritDoc
     */
    public double getDouble(String key)
    {
        Serializable obj = getObject(key);
        return Util.toDouble(obj);
    }

    /**
     * @inheritDoc
     */
    public void setDouble(String key, double value)
    {
        setObject(key, new Double(value));
    }

    /**
     * @inheritDoc
     */
    public double[] getDoubles(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toDoubles(objs);
    }

    /**
     * @inheritDoc
     */
    public void setDoubles(String key, double[] values)
    {
        setObjects(key, Util.boxDoubles(values));
    }

    /**
     * @inheritDoc
     */
    public boolean getBoolean(String key)
    {
        Serializable obj = getObject(key);
        return Util.toBoolean(obj);
    }

    /**
     * @inheritDoc
     */
    public void setBoolean(String key, boolean value)
    {
        setObject(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * @inheritDoc
     */
    public boolean[] getBooleans(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toBooleans(objs);
    }

    /**
     * @inheritDoc
     */
    public void setBooleans(String key, boolean[] values)
    {
        setObjects(key, Util.boxBooleans(values));
    }

    /**
     * @inheritDoc
     */
    public Date getDate(String key)
    {
        Serializable obj = getObject(key);
        try
        {
            return Util.toDate(obj);
        }
        catch (ParseException e)
        {
            // The checked ParseException from Util.toDate is turned into the unchecked
            // CoreRuntimeException because this method declares no checked exceptions.
            throw new CoreRuntimeException("");
        }
    }

    /**
     * @inheritDoc
     */
    public void setDate(String key, Date value)
    {
        setObject(key, value);
    }

    /**
     * @inheritDoc
     */
    public Date[] getDates(String key)
    {
        Serializable[] objs = getObjects(key);
        try
        {
            return Util.toDates(objs);
        }
        catch (ParseException e)
        {
            throw new CoreRuntimeException("");
        }
    }

    /**
     * @inheritDoc
     */
    public void setDates(String key, Date[] values)
    {
        setObjects(key, values);
    }

    /**
     * @inheritDoc
     */
    public Input getInput(String key)
    {
        Serializable obj = getObject(key);
        return Util.toInput(obj);
    }

    /**
     * @inheritDoc
     */
    public void setInput(String key, Input value)
    {
        setObject(key, value);
    }

    /**
     * @inheritDoc
     */
    public Input[] getInputs(String key)
    {
        Serializable[] objs = getObjects(key);
        return Util.toInputs(objs);
    }

    /**
     * @inheritDoc
     */
    public void setInputs(String key, Input[] values)
    {
        setObjects(key, values);
    }

    /**
     * @inheritDoc
     */
    public Serializable getObject(String key)
    {
        // Chooses between scalar and array storage: a non-array value, including null, is returned
        // as is, while an array is unwrapped only when it has one element.
        Serializable obj = getValue(key);
        if (Util.isArray(obj))
        {
            Serializable[] objs = (Serializable[])obj;
            if (objs.length == 1)
            {
                return objs[0];
            }
            else
            {
                // Arrays of zero elements and of two or more both end here, so a scalar read never
                // picks one of several values.
                throw new CoreRuntimeException(LStr.make("msgMultiValue",
                                                 key));
            }
        }
        else
        {
            return obj;
        }
    }

    /**
     * @inheritDoc
     */
    public void setObject(String key, Serializable value)
    {
        setValue(key, value);
    }

    /**
     * @inheritDoc
     */
    public Serializable[] getObjects(String key)
    {
        Serializable obj = getValue(key);
        // A missing value yields null here rather than an empty array; what each typed array
        // getter returns for it is left to Util.
        if (obj == null) {
            return null;
        }
        if (Util.isArray(obj))
        {
            return (Serializable[])obj;
        }
        else
        {
            // A single value is wrapped so array readers see one element; for example setString(k,
            // "a") then getStrings(k) passes {"a"} to Util.toStrings.
            return new Serializable[] {obj};
        }
    }

    /**
     * @inheritDoc
     */
    public void setObjects(String key, Serializable[] values)
    {
        setValue(key, values);
    }


    //-- internal -----------------------------

    /**
     * Formats a detailed string for this input by flattenning out
     * any child inputs.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // The visited set is shared across the whole recursive walk, so an input reached again,
        // through a cycle or a shared child, is printed in full once and afterwards only by
        // reference.
        toStringBuffer(buf, 0, new HashSet());
        return buf.toString();
    }

    private void toStringBuffer( StringBuffer buffer,
                                 int indent,
                                 Set visited )
    {
        // Membership in the HashSet relies on the inputs' equals and hashCode; without this check
        // a child that contains its parent would recurse without end.
        if ( !visited.contains(this) )
        {
            visited.add(this);

            for ( Iterator i=keysIterator(); i.hasNext(); )
            {
                String key = (String)i.next();
                Serializable value = getValue(key);

                for (int j=0; j < indent; j++)
                {
                    buffer.append('\t');
                }
                buffer.append(key);
                buffer.append(" = ");

                // Only values that are themselves AbstractInput instances are expanded, on a new
                // line and one tab deeper; arrays of inputs and all other values go through
                // Util.toString.
                if ( value instanceof AbstractInput )
                {
                    buffer.append('\n');
                    ((AbstractInput)value).toStringBuffer(buffer, indent+1, visited);
                }
                else
                {
                    buffer.append( Util.toString(value) );
                }

                // The newline is written only between entries, so the output has no trailing line
                // break.
                if ( i.hasNext() )
                {
                    buffer.append('\n');
                }
            }
        }
        else
        {
            for (int j=0; j < indent; j++)
            {
                buffer.append('\t');
            }
            // The superclass here is Object, so a repeat visit prints the class name and hash code
            // instead of the contents.
            buffer.append(super.toString());
        }
    }
}
