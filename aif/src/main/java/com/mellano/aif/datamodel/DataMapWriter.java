package com.mellano.aif.datamodel;

import com.mellano.aif.datamodel.postmapping.SnapDataMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for generating *.dat files from a
 * data map model object. OmdObject.getObjName() is what is used
 * to uniquely identify the object in the *.dat file.
 * 
 */
public class DataMapWriter
{
  OutputStreamWriter writer = null; 
  Map<String, Integer> members = new HashMap<String, Integer>();
  /**
   * Per-key progress stored in members: 0 after addmember is written, 1 after the properties are
   * written.
   */
  int MEMEBER_WRITTEN = 0;
  int PROPERTIES_WRITTEN = 1;
  boolean useSnap = false;

  /**
   * Writes the given data map object to the given file name.
   * 
   * The *.dat file will be overwritten if it already exists.
   * If the directories in the pathname do not exist, then
   * they will not be created.
   * Errors are printed and not rethrown.
   * 
   * @param map 
   * @param fileName
   */
  public void saveDatFile(DataMap map, File fileName)
  {
    // Clearing the table lets one writer be reused for several files. Without it, objects already
    // written to an earlier file would be skipped in the next one.
    members.clear();
    try
    {
      writer = new OutputStreamWriter(new FileOutputStream(fileName), "utf8");
      
      writeMember(map);
      
      // All addmember statements are written before any property statement. A property value that
      // names another object as Type:"name" therefore comes after that object's addmember line, as
      // long as the object is among the members listed here.
      writeMember(map.getContexts());
      writeMember(map.getDomainDefaults());
      writeMember(map.getIntermediateDefaults());
      writeMember(map.getDomainValidations());
      writeMember(map.getIntermediateValidations());
      writeMember(map.getGroupedValueMaps());
      writeMember(map.getExcludedMaps());
      writeMember(map.getValueMaps());
      
      writeProperties(map);
      writeProperties(map.getContexts());
      writeProperties(map.getDomainDefaults());
      writeProperties(map.getIntermediateDefaults());
      writeProperties(map.getDomainValidations());
      writeProperties(map.getIntermediateValidations());
      writeProperties(map.getGroupedValueMaps());
      writeProperties(map.getExcludedMaps());
      writeProperties(map.getValueMaps());
      
      writer.write("%\n");
      writer.flush();
      writer.close();
      
    } catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    } catch (IllegalAccessException e)
    {
      e.printStackTrace();
    } catch (InvocationTargetException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * This method is the same as the one above but for the Snap data map
   */
  public void saveDatFile(SnapDataMap map, File fileName)
  {
    // From here on, getSimpleName drops the Snap prefix from every class name this instance
    // writes.
    useSnap = true;
    members.clear();
    try
    {
      writer = new OutputStreamWriter(new FileOutputStream(fileName), "utf8");
      
      writeMember(map);
      
      writeMember(map.getContexts());
      writeMember(map.getDomainDefaults());
      writeMember(map.getIntermediateDefaults());
      writeMember(map.getDomainValidations());
      writeMember(map.getIntermediateValidations());
      writeMember(map.getGroupedValueMaps());
      writeMember(map.getExcludedMaps());
      writeMember(map.getValueMaps());
      
      writeProperties(map);
      writeProperties(map.getContexts());
      writeProperties(map.getDomainDefaults());
      writeProperties(map.getIntermediateDefaults());
      writeProperties(map.getDomainValidations());
      writeProperties(map.getIntermediateValidations());
      writeProperties(map.getGroupedValueMaps());
      writeProperties(map.getExcludedMaps());
      writeProperties(map.getValueMaps());
      
      writer.write("%\n");
      writer.flush();
      writer.close();
      
    } catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    } catch (FileNotFoundException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    } catch (IllegalArgumentException e)
    {
      e.printStackTrace();
    } catch (IllegalAccessException e)
    {
      e.printStackTrace();
    } catch (InvocationTargetException e)
    {
      e.printStackTrace();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  /**
   * Non-recursive method, writes a single addmember statement to the
   * file. This method will check if a statement has already been
   * written for the same object. If it has then another statement
   * will not be written.
   * 
   * @throws IOException
   */
  public void  writeMember(OmdObject obj) throws IOException
  {
    Class clsObj = obj.getClass();
    String clsName = getSimpleName(clsObj);
    // Objects are deduplicated by simple class name plus object name. For example, a ValueMap
    // named rates gives ValueMap_rates, and a second object with the same pair gets no second
    // addmember line.
    String key = generateMemberKey(obj);
    if (members.get(key) == null)
    {
      members.put(key, MEMEBER_WRITTEN );
      StringBuffer buf = new StringBuffer();
      buf.append("addmember ").append(clsName).append(", \"").append(obj.getObjName()).append("\".\n");
      writer.write(buf.toString());
    }
  }
  
  /**
   * Convenience method. Calls writeMember for each OmdObject in an array.
   * 
   * @param objectList
   * @throws IOException
   */
  public void writeMember(OmdObject[] objectList) throws IOException
  {
    // A null array throws NullPointerException here.
    for (OmdObject obj : objectList)
    {
      writeMember(obj);
    }
  }
  
  
  /**
   * Non-recursive method, writes the properties of a single OmdObject
   * and writes the properties to the *.dat file.
   * This method will check if a statement has already been 
   * written for the same object. If it has then the statement
   * will not be written.
   *
   * @throws Exception
   */
  public void writeProperties(OmdObject obj) throws Exception
  {
    Class clsObj = obj.getClass();
    String key = generateMemberKey(obj);
    // Requires writeMember to have registered this object earlier in the same save. State 0 means
    // only the addmember line is written; setting it to 1 below makes a second call for the same
    // key write nothing.
    if (members.get(key) == MEMEBER_WRITTEN) // then we haven't written out anything
    {
      members.put(key, PROPERTIES_WRITTEN);
      Method[] gets = getGetters(clsObj);
      for (Method method : gets)
      {
        //Filter based on an @DoNotSave annotation
        if (!method.isAnnotationPresent(DoNotSave.class))
        {

          // Any exception from a getter, or from decodeValues below, ends the whole save. The
          // public saveDatFile methods catch and print it.
          Object retObj = method.invoke(obj, (Object[]) null);
          // check for all nulls
          if (retObj != null)
          {
            // getMethods includes Object.getClass, which matches the getter rule, so it is skipped
            // here.
            if (!(method.getName().equals("getClass") && retObj.getClass() == Class.class))
            {
              Class retType = method.getReturnType();
              //general handler
              StringBuffer value = decodeValues(retObj, retType);
              // An empty array produces an empty buffer and so no line. An empty String still
              // yields two quote characters and is written.
              if (value != null && value.length() != 0)
              {
                // Strips the "get" prefix, so getDefaultValue gives DefaultValue. This produces a
                // line such as ValueMap:"rates".DefaultValue := "x";
                String propName = method.getName().substring(3, method.getName().length());
                StringBuffer line = new StringBuffer(getSimpleName(clsObj)).append(":\"").append(obj.getObjName()).append("\".").append(propName).append(" := ").append(value).append(";\n");
                writer.write(line.toString());
              }
            }
          }
        }
      }      
    }
  }
  
  /**
   * Convenience method, just calls writeProperties
   * for each OmdObject.
   * 
   * @param objectList
   * @throws Exception
   */
  public void writeProperties(OmdObject[] objectList) throws Exception
  {
    for (OmdObject obj : objectList)
    {
      writeProperties(obj);
    }
  }
  
  /**
   * Returns an array of getter methods for the given class, if an empty array then none found.
   * A getter method:
   *
   * <ul>
   * <li>starts with the word "get"</li>
   * <li>does not return void</li>
   * <li> accepts zero arguments</li>
   * </ul>
   *
   * @param cls Class for the getter method
   * @return Methods for all the public getters
   */
  private Method[] getGetters(Class cls)
  {
    List<Method> getters = new ArrayList<Method>();

    // getMethods returns public methods, inherited ones included, in no particular order. The
    // order of property lines within one object is therefore not fixed.
    Method[] methods = cls.getMethods();
    for (int i = 0; i < methods.length; i++)
    {
      if (methods[i].getReturnType() != void.class)
      { // not void return type
        if (methods[i].getName().startsWith("get"))
        { // starts with "get"
          if (methods[i].getParameterTypes().length == 0)
          { // no parameters
            getters.add(methods[i]);
          }
        }
      }
    }

    return (Method[]) getters.toArray(new Method[getters.size()]);
  }
  
  /**
   * Decodes the value based on the return type from the passed object.
   * 
   * @param retObject Object that contains the return value
   * @param retType Return type
   * @return StringBuffer value
   * @throws Exception Unrecognized type
   */
  private StringBuffer decodeValues(Object retObject, Class retType) throws Exception
  {

    // Arrays of any other element type fall through the checks below and end in the
    // unrecognized-type exception.
    if (retType.isArray())
    {
      // array handling
      // array can be omdobject, string
      Class elementType = retType.getComponentType();
      if (OmdObject.class.isAssignableFrom(elementType))
      {
        return getOmdObjectArrayValue((OmdObject[])retObject);
      } else if (String.class.isAssignableFrom(elementType))
      {
        String[] strings = (String[])retObject;
        return getStringArrayValue(strings);
      }
    }

    // check for boolean values
    if (retType == boolean.class)
    {
      // Method.invoke returns primitive results boxed, hence the casts to Boolean and Integer.
      return new StringBuffer(String.valueOf(((Boolean)retObject).booleanValue()));
    } else if (retType == int.class)
    {
      return new StringBuffer(Integer.toString(((Integer)retObject).intValue()));
    } else if (retType == String.class)
    {
      return new StringBuffer().append("\"").append((String)retObject).append("\"");
    } else if (retType == Class.class)
    {
      // getClass() is filtered out by the caller; any other Class getter fails here
      String errStr = null;
      errStr.length();
      return new StringBuffer("");
    }
    else if (mellano.epi.reflect.Enum.class.isAssignableFrom(retType))
    {
      String javaEnum = SOM.convertEnumToString(retType, (mellano.epi.reflect.Enum)retObject);
      return new StringBuffer(javaEnum);
    } else if (OmdObject.class.isAssignableFrom(retType))
    {
      // References are written by type and name only, e.g. Context:"main". The referenced object's
      // own properties come from its own writeProperties call.
      String clsTypeName = getSimpleName(retType);
      String clsName = ((OmdObject) retObject).getObjName();
      return new StringBuffer().append(clsTypeName).append(":\"").append(clsName).append("\"");
    } else
    {
      throw new Exception("unrecognized type " + retType + " for value: " + retObject);
    }
  }
  
  /**
   * This methodis called when the value in the get method is a OmdObject array
   * @param objs
   * @return 
   */
  protected StringBuffer getOmdObjectArrayValue(OmdObject[] objs)
  {
    // For omdobject array, go through the list and write objects, comma sep
    int cnt = 0;
    StringBuffer line = new StringBuffer("");
    for (OmdObject obj : objs)
    {
      String type = getSimpleName(obj.getClass());
      String name = obj.getObjName();
      line = line.append(type).append(":\"").append(name).append("\"");
      cnt++;
      // A comma goes only between elements: contexts a and b give Context:"a",Context:"b". An
      // empty array gives an empty buffer.
      if (cnt < objs.length) line = line.append(",");
    }
    return line;
  }
  
  /**
   * This method is called when the value in the get meathod is a String array
   * @param objs
   * @return 
   */
  protected StringBuffer getStringArrayValue(String[] objs)
  {
    int cnt = 0;
    StringBuffer line = new StringBuffer("");
    for (String obj : objs)
    {
      line = line.append("\"").append(obj).append("\"");
      cnt++;
      // Same joining as for object arrays: {"x","y"} gives "x","y".
      if (cnt < objs.length) line = line.append(",");
    }
    return line;
  }
  
  /**
   * Constructs the member key for the OmdObject.
   * Key is used for lookups in a HashMap
   * @param obj
   * @return 
   */
  protected String generateMemberKey(OmdObject obj)
  {
    String clsName = getSimpleName(obj.getClass());
    String name = obj.getObjName();
    return clsName+"_"+name;
  }
  
  protected String getSimpleName(Class clsObj)
  {
    String name = clsObj.getSimpleName();
    
    //When saving a SnapDataMap we need to call a method so that the saved file will contain
    //the ValueMap & other relevant object words and not the Snap<etc> words
    if(useSnap && name.startsWith("Snap"))
    {
      // This applies only when useSnap is set. SnapValueMap becomes ValueMap, so Snap and plain
      // classes with the same remaining name share one member key.
      name = name.substring("Snap".length(), name.length());
    }
    return name;
  }
  
}
