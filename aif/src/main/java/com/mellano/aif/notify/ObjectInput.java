/*
 * Exposes a JavaBean's properties as Input keys. The constructor fetches one Attribute per
 * property, holding its getter and setter, from a class-wide cache filled by java.beans
 * introspection; each key lookup then scans that array by name. Reads call the getter and turn
 * arrays, primitive arrays and collections into Serializable arrays before passing them to Util,
 * while writes call the setter. The cache is keyed by Class and its entries are never removed.
 * Equality, hash code and text all come from the wrapped object.
 */
package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An implementation of <code>Input</code> that is based on
 * a Class with get and set methods. For example, the Bean attributes:
 * countOfSomething, owner, status would be represented by methods
 * such as <code>getOwner()</code> and <code>setOwner(String)</code>.
 *
 * <p>
 * Because this class depends on reflection to set/get attributes, there
 * is a global map that maps Classes to arrays of attributes.  Therefore,
 * caution should be taken when creating Classes dynamically that there is
 * not a problem with leaking resources via that map.
 * </p>
 */
public class ObjectInput
  extends AbstractInput
{
  private static final long serialVersionUID = -3088019224272004080L;
  private Serializable m_Object;

  /**
   * Holds one bean property's name with its read and write methods. Either method is null when the
   * property lacks it, and get or set then fails with the same CoreRuntimeException as a failed
   * call.
   */
  private static class Attribute 
  {
    String m_Name;

    Method m_Get;
    Method m_Set;
    private static final Object[] NO_ARGS = new Object[0];
    Object get(Object obj)
    {
      try
      {
        return m_Get.invoke(obj, NO_ARGS);
      }
      catch (Exception e)
      {
        throw new CoreRuntimeException
          (LStr.make("msgAttributeGetFailure",
              new String[] { m_Name, obj.toString() }, e));
      }
    }

    void set(Object obj, Object value)
    {
      try
      {
        m_Set.invoke(obj, new Object[] { value });
      }
      catch (Exception e)
      {
        throw new CoreRuntimeException
          (LStr.make("msgAttributeSetFailure",
              new String[] { m_Name, obj.toString() }, e));
      }
    }

    Attribute(String name, Method get, Method set)
    {
      m_Name = name;
      m_Get = get;
      m_Set = set;
    }
  } // end inner class Attribute

  /**
   * Shared by all instances and threads; the synchronized wrapper protects individual get and put
   * calls.
   */
  private static Map attributesMap = Collections.synchronizedMap(new HashMap());
  Attribute[] attributes;

  public ObjectInput(Serializable obj)
  {
    if (obj == null)
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "obj"));
    m_Object = obj;
    // The attribute array is shared with every other ObjectInput of the same class.
    attributes = getAttributes(obj.getClass());
  }

  /**
   * @see Input#getValue(String)
   */
  public Serializable getValue(String key)
  {
    Attribute attr = keyToAttribute(key);
    // Unknown keys and null property values both read as null, so callers cannot tell them apart
    // through getValue.
    if (attr == null) return null;
    Object obj = attr.get(m_Object);
    if (obj == null) return null;
    Class cls = obj.getClass();
    if (cls.isArray())
    {
      if (obj instanceof Serializable[])
        return Util.toNativesOrInputs((Serializable[]) obj);
      // Primitive arrays are boxed element by element; for example, an int[] {1, 2} becomes two
      // Integer objects.
      Serializable[] objs = new Serializable[Array.getLength(obj)];
      for (int i = 0; i < objs.length; i++)
        objs[i] = (Serializable) Array.get(obj, i);
      return Util.toNativesOrInputs(objs);
    }
    else if (Collection.class.isAssignableFrom(cls))
    {
      Collection col = (Collection) obj;
      Serializable[] objs = new Serializable[col.size()];
      // toArray fills the given array because it is exactly the collection's size. Elements that
      // are not Serializable make it throw ArrayStoreException.
      col.toArray(objs);
      return Util.toNativesOrInputs(objs);
    }
    else
    {
      return Util.toNativeOrInput((Serializable) obj);
    }
  }

  /**
   * @see Input#setValue(String, Serializable)
   */
  public void setValue(String key, Serializable value)
  {
    Attribute attr = keyToAttribute(key);
    if (attr != null)
    {
      attr.set(m_Object, value);
    }
    else
    {
      // Keys that name no property are refused rather than added, since a bean's properties are
      // fixed by its class.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * @see Input#contains(String)
   */
  public boolean contains(String key)
  {
    return keyToAttribute(key) != null;
  }

  /**
   * @see Input#size()
   */
  public int size()
  {
    return attributes.length;
  }

  /**
   * @see Input#keysIterator()
   */
  public Iterator keysIterator()
  {
    // Keys come out in the order Introspector returned the properties, with "class" left out.
    List keys = new ArrayList(attributes.length);
    for (int i = 0; i < attributes.length; i++)
    {
      keys.add(attributes[i].m_Name);
    }
    return keys.iterator();
  }

  private Attribute keyToAttribute(String key)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (attributes[i].m_Name.equals(key))
      {
        return attributes[i];
      }
    }
    return null;
  } 

  private Attribute[] getAttributes(Class cls)
  {
    Attribute[] attributes =
      (Attribute[]) attributesMap.get(cls);
    if (attributes == null)
    {
      // Not cached, we need to load
      BeanInfo info;
      try
      {
        info = Introspector.getBeanInfo(cls);
      }
      catch (IntrospectionException e)
      {
        throw new CoreRuntimeException(LStr.make("msgReflectionFailure",
            cls.getName()), e);
      }
      PropertyDescriptor[] properties = info.getPropertyDescriptors();
      List attributesList = new ArrayList();
      for (int i = 0; i < properties.length; i++)
      {
        String name = properties[i].getName();
        // Introspector reports getClass() as a property named "class". It is skipped so it never
        // becomes a key.
        if (!name.equals("class"))
        {
          Method get = properties[i].getReadMethod();
          Method set = properties[i].getWriteMethod();
          attributesList.add(new Attribute(name, get, set));
        }
      }
      attributes = new Attribute[attributesList.size()];
      attributesList.toArray(attributes);
      attributesMap.put(cls, attributes);
    }
    return attributes;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ObjectInput)) return false;
    ObjectInput other = (ObjectInput) obj;
    // Two ObjectInputs are equal when their wrapped objects are equal, whatever their attributes;
    // this pairs with hashCode below.
    return m_Object.equals(other.m_Object);
  }

  public int hashCode()
  {
    return m_Object.hashCode();
  }

  public String toString()
  {
    return m_Object.toString();
  }
}
