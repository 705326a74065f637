/*
 * Reads a line-based datamap text format into objects held in a SOM store. getLogicalLine joins
 * physical lines into statements that end in "." or ";", skips "//" lines, and stops at a lone
 * "%". Statements starting with "addmember" create or find objects; other statements set one
 * attribute through a reflective setter. The first DataMap created becomes the result of load.
 * Errors are collected per file rather than thrown, deduplicated, and attached to the result. A
 * reference to a DataMap that is not yet in the store can load another file into the same store by
 * calling loadInternal recursively.
 */
package com.mellano.aif.datamodel;

import mellano.epi.xml.IllegalValueException;

import com.mellano.aif.LStr;
import com.mellano.aif.reflect.JavaClass;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.ClassUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 *  This class is responsible for loading a datamap file into the in-memory representation of the
 * mapping data.
 */
public class DataMapReader
{
	private static final String addmemberCN = "addmember";
	private static final String commentsCN = "//";
	private static final String endOfDatCN = "%";
	private static final String setAttributeCN = "=";
	private static final String unknownCN = "unknown";
	private static final String autoConversionCN = "AutoConversion";
	/**
	 * Splits array values on commas and the whitespace around them, so "a , b,c" gives "a", "b"
	 * and "c".
	 */
	private static final Pattern listPattern = Pattern.compile("\\s*,\\s*");


	protected static final int MAX_BYTES = 4096;

	/**
	 * Set by parseAddmember to the first DataMap met during the current load. If it stays null,
	 * load substitutes an empty DataMap.
	 */
	private DataMap returnValue = null;
	/**
	 * Created once per reader and never reset, so objects from earlier loads stay findable and are
	 * counted by later auto-conversion maps.
	 */
	private SOM mapStorage = null;
	private FileRepository rep = null;
	/**
	 * When true, owners are not set, listeners are not re-enabled, and DataMap references go
	 * through getOrCreate instead of find or load.
	 */
	private boolean bOldDatFiles = false;
	private boolean useSnap = false;
	private String currentFile = null;

	/**
	 * Cleared by each public load method and handed to setErrors of the result.
	 */
	private final List<DataMapFileError> errors = new ArrayList<DataMapFileError>();

	public DataMapReader (boolean useSnap, FileRepository rep)
	{
		mapStorage = new SOM (useSnap);
		this.rep = rep;
		this.useSnap = useSnap;
	}

	public DataMapReader (boolean useSnap, FileRepository rep, boolean oldDatFiles)
	{
		mapStorage = new SOM (useSnap);
		this.rep = rep;
		bOldDatFiles = oldDatFiles;
		this.useSnap = useSnap;
	}

	public DataMap load (File dMapFile)
	{
		// Every error recorded during this load names this path.
		currentFile = dMapFile.getPath ();
		errors.clear ();
		returnValue = null;
		try
		{
			loadInternal (dMapFile);
		}
		catch (Exception exception)
		{
			reportError ("Failed to load datamap file " + dMapFile, exception);
		}
		finally
		{
			if (returnValue == null)
			{
				returnValue = new DataMap ();
			}
		}
		returnValue.setErrors (errors);
		return returnValue;
	}

	private void loadInternal (File dMapFile) throws IllegalValueException, DataMapDuplicateObjectException, DataMapUnsupportedException, IOException, Exception
	{
		// Holds every object touched by addmember, so their listeners can be re-enabled once all
		// attributes are set.
		List<OmdObject> disabledList = new ArrayList<OmdObject> ();
		InputStream is = dMapFile.toURI ().toURL ().openStream ();
		BufferedReader br = new BufferedReader (new InputStreamReader (is));
		if (br == null)
		{
			reportError ("Failed to read from the datamap file " + dMapFile);
		}
		else
		{
			try
			{
				String line = null;
				while ((line = getLogicalLine (br)) != null)
				{
					if (line.length () > 0)
					{
						if (line.startsWith (addmemberCN))
						{
							parseAddmember (line, disabledList);
						}
						else
						{
							parseAttribute (line);
						}
					}
				}
			}
			finally
			{
				br.close ();
				is.close ();
			}
			// Owner links and re-enabled listeners are applied only after the whole file is
			// parsed, so setters run during parsing do not fire listeners.
			if (returnValue != null && !bOldDatFiles)
			{
				for (ContextInfo context : returnValue.getContexts ())
				{
					context.setOwner (returnValue);
				}
				for (ValueMap valueMap : returnValue.getValueMaps ())
				{
					valueMap.setOwner (returnValue);
				}
				for (DefaultValue domainDefault : returnValue.getDomainDefaults ())
				{
					domainDefault.setOwner (returnValue);
				}
				for (DefaultValue intermediateDefault : returnValue.getIntermediateDefaults ())
				{
					intermediateDefault.setOwner (returnValue);
				}
				for (Validation domainValidation : returnValue.getDomainValidations ())
				{
					domainValidation.setOwner (returnValue);
				}
				for (Validation intermediateValidation : returnValue.getIntermediateValidations ())
				{
					intermediateValidation.setOwner (returnValue);
				}
				for (ValueMap groupedValueMap : returnValue.getGroupedValueMaps ())
				{
					groupedValueMap.setOwner (returnValue);
				}
				for (int i = 0; i < disabledList.size (); i++)
				{
					OmdObject omdObject = disabledList.get (i);
					omdObject.enableListeners ();
				}
			}
		}
	}

	public AutoConversionMap loadAutoConversionMap (String acName)
	{
		currentFile = acName;
		errors.clear ();
		InputStream is = null;
		AutoConversionMap acm = null;
		try
		{
			is = DataMapReader.class.getResourceAsStream (acName);
			// A missing resource is only reported; the map is still built from the AutoConversion
			// objects already in the store.
			if (is == null)
			{
				reportError ("Failed to read from the auto-conversion file " + acName);
			}
			// Turns the resource path into a dotted name, e.g. "/a/b/c.dat" becomes "a.b.c.dat".
			if (acName.charAt (0) == '/')
			{
				acName = acName.substring (1);
			}
			acName = acName.replace ('/', '.');
		}
		finally
		{
			acm = loadAutoConversionMap (is, acName);
		}
		return acm;
	}

	public AutoConversionMap loadAutoConversionMap (File acFile)
	{
		currentFile = acFile.getPath ();
		errors.clear ();
		// The map name comes from the repository id rather than the file path.
		String acName = rep.getIdFromFile (acFile);
		InputStream is = null;
		AutoConversionMap acm = null;
		try
		{
			is = acFile.toURI ().toURL ().openStream ();
			if (is == null)
			{
				reportError ("Failed to read from the auto-conversion file " + acName);
			}
		}
		catch (Exception exception)
		{
			reportError ("Failed to load datamap file " + acFile, exception);
		}
		finally
		{
			acm = loadAutoConversionMap (is, acName);
		}
		return acm;
	}

	private AutoConversionMap loadAutoConversionMap (InputStream is, String acName)
	{
		// With a null stream nothing is parsed, but a map is still returned.
		if (is != null)
		{
			BufferedReader br = new BufferedReader (new InputStreamReader (is));
			String line = null;
			try
			{
				while ((line = getLogicalLine (br)) != null)
				{
					if (line.length () > 0)
					{
						if (line.startsWith (addmemberCN))
						{
							parseAddmember (line, null);
						}
						else
						{
							parseAttribute (line);
						}
					}
				}
			}
			catch (Exception e)
			{
				// The first failing statement stops parsing, and the rest of the stream is
				// skipped.
				reportError ("Failed to process datamap file around line:\n   " + line, e);
			}
			finally
			{
				// Close failures are ignored so the map is still built.
				try
				{
					br.close ();
				}
				catch (Exception e)
				{
				}
				try
				{
					is.close ();
				}
				catch (Exception e)
				{
				}
			}
		}
		// Lists every AutoConversion in the shared store, including any left by earlier loads on
		// this reader.
		List<OmdObject> autoConvList = mapStorage.getObjects (AutoConversion.class);
		AutoConversionMap map = new AutoConversionMap ();
		map.setObjName (acName);
		map.setList (autoConvList.toArray (new AutoConversion [autoConvList.size ()]));
		map.setErrors (errors);
		return map;
	}

	public SOM getSOM ()
	{
		return mapStorage;
	}

	/**
	 * Only the first addmember statement is examined; the result is true when its class name is
	 * AutoConversion.
	 */
	public boolean isAutoConversion (String datFileName) throws Exception
	{
		InputStream is = readFile (datFileName);
		BufferedReader br = new BufferedReader (new InputStreamReader (is));
		if (br == null)
		{
			return false;
		}
		try
		{
			String line = null;
			do
			{
				if ((line = getLogicalLine (br)) == null)
				{
					return false;
				}
			}
			while (line.length () <= 0 || !line.startsWith (addmemberCN));
			int commaIndx = line.indexOf (',');
			// The class name is the text between "addmember" and the first comma, e.g. "addmember
			// AutoConversion, \"x\";" gives "AutoConversion".
			String className = line.substring (addmemberCN.length (), commaIndx).trim ();
			if (className.equals (autoConversionCN))
			{
				return true;
			}
		}
		finally
		{
			br.close ();
			is.close ();
		}
		return false;
	}

	/**
	 * Scans addmember statements until one names a class that the SOM reports as unsupported
	 * (checked first) or not valid. Returns null if the input ends first.
	 */
	public InvalidObject searchInvalidObject (String datFileName) throws Exception
	{
		InvalidObject invalidObj = null;
		InputStream is = readFile (datFileName);
		BufferedReader br = new BufferedReader (new InputStreamReader (is));
		if (br == null)
		{
			return null;
		}
		try
		{
			String line = null;
			do
			{
				if ((line = getLogicalLine (br)) == null)
				{
					break;
				}
				if (line.length () > 0)
				{
					if (line.startsWith (addmemberCN))
					{
						int commaIndx = line.indexOf (',');
						String className = line.substring (addmemberCN.length (), commaIndx).trim ();
						if (mapStorage.isCurrentlyNotSupported (className))
						{
							invalidObj = new InvalidObject (className, InvalidObject.EnumType.NOT_SUPPORTED);
						}
						else if (!mapStorage.isValidObject (className))
						{
							invalidObj = new InvalidObject (className, InvalidObject.EnumType.NOT_VALID);
						}
					}
				}
			}
			while (invalidObj == null);
		}
		finally
		{
			br.close ();
			is.close ();
		}
		return invalidObj;
	}


	private void reportError (String msg)
	{
		reportError (msg, null);
	}
	/**
	 * An error with the same file and message as an existing one is dropped, so only the first
	 * cause is kept.
	 */
	private void reportError (String msg, Throwable t)
	{
		for (DataMapFileError error : errors)
		{
			if (error.equals (currentFile, msg))
			{
				return;
			}
		}
		errors.add (new DataMapFileError (currentFile, msg, t));
	}

	/**
	 * Builds one statement. A line ending in neither "." nor ";" is buffered with CRLF and reading
	 * continues. The line that ends the statement closes it. A lone "%" ends the data and returns
	 * whatever was buffered. An empty result is returned as null, which callers treat as end of
	 * input.
	 */
	private String getLogicalLine (BufferedReader br) throws IOException
	{
		StringBuffer buf = new StringBuffer ();
		String line = null;
		boolean bMultiLine = false;
		while ((line = br.readLine ()) != null)
		{
			line = line.trim ();
			// Comment lines are skipped even in the middle of a multi-line statement.
			if (line.startsWith (commentsCN))
			{
				continue;
			}
			else if (line.equals (endOfDatCN))
			{
				break;
			}
			else if (!line.endsWith (".") && !line.endsWith (";"))
			{
				buf.append (line).append ("\r\n");
				bMultiLine = true;
				continue;
			}
			if (bMultiLine)
			{
				buf.append (line);
			}
			else
			{
				// A single-line statement gets a leading space, which the final trim removes.
				buf.append (' ').append (line);
			}
			break;
		}
		line = buf.toString ().trim ();
		if (line.length () == 0)
		{
			return null;
		}
		return line;
	}

	private void parseAddmember (String line, List<OmdObject> disabledList) throws IllegalValueException, DataMapDuplicateObjectException, DataMapUnsupportedException
	{
		// Parses "addmember Class, \"id\";". The id is the text between the first and last double
		// quote, e.g. "addmember DataMap, \"m1\";" gives DataMap and m1.
		int commaIndx = line.indexOf (',');
		String className = line.substring (addmemberCN.length (), commaIndx).trim ();

		int firstIndx = line.indexOf ('\"') + 1;
		int lasrIndx = line.lastIndexOf ('\"');
		String id = line.substring (firstIndx, lasrIndx);

		OmdObject ret = mapStorage.getOrCreate (className, id);
		if (ret != null)
		{
			// Listeners stay off while attributes are applied; loadInternal turns them back on.
			ret.disableListeners ();
			if (disabledList != null)
			{
				disabledList.add (ret);
			}
			// Only the first DataMap becomes the result; later ones, such as those from
			// recursively loaded files, do not replace it.
			if (ret instanceof DataMap && returnValue == null)
			{
				returnValue = (DataMap) ret;
			}
		}

	}

	/**
	 * Parses "Class:\"id\".attr = value;" or ":=". For example, "Field:\"f1\".Name := \"abc\";"
	 * gives Field, f1, Name and "\"abc\"" (the quotes are kept at this point).
	 */
	private void parseAttribute (String line) throws Exception
	{
		int delimiterIndx = line.indexOf (':');
		String className = line.substring (0, delimiterIndx).trim ();

		int firstIndx = line.indexOf ('\"', delimiterIndx) + 1;
		int nextIndx = line.indexOf ('\"', firstIndx);
		String id = line.substring (firstIndx, nextIndx);

		// The target must already exist from an addmember statement; otherwise the line is
		// reported and skipped.
		OmdObject snapObj = mapStorage.find (className, id);
		if (snapObj == null)
		{
			reportError ("Cannot find object - " + className + ":\"" + id + "\" referenced on line:\n   " + line);
			return;
		}

		firstIndx = line.indexOf ('.', nextIndx) + 1;
		nextIndx = line.indexOf (setAttributeCN, firstIndx);
		// Backs up over the colon of ":=" so it is not part of the attribute name.
		if (line.charAt (nextIndx-1) == ':')
		{
			nextIndx --;
		}
		String attrName = line.substring (firstIndx, nextIndx).trim ();
		firstIndx = line.indexOf (setAttributeCN, firstIndx) + 1;
		// The value runs from just after the first "=" to the last ";", so it may itself contain
		// "=" or ";".
		nextIndx = line.lastIndexOf (';');
		String valueStr = line.substring (firstIndx, nextIndx).trim ();

		Method setter = findSetter (snapObj.getClass (), attrName);
		if (setter == null)
		{
			reportError ("There is no such attribute '" + attrName + "' defined in " + snapObj.getClass ());
			return;
		}

		Object value = null;
		try
		{
			value = decodeValues (valueStr, setter.getParameterTypes () [0]);
			setter.invoke (snapObj, new Object [] { value });
		}
		catch (Exception e)
		{
			// The value is still null in this message when decoding itself failed.
			reportError ("Invalid value '" + value + "' for attribute '" + attrName + "' in " + snapObj.getClass (), e);
		}
	}

	/**
	 * Accepts the first public void single-argument method named "set" plus the attribute, either
	 * as written or with its first letter upper-cased; "name" matches setname or setName.
	 */
	private Method findSetter (Class<? extends OmdObject> cls, String atrName)
	{
		String setterName = "set" + atrName;
		String altSetterName = "set" + atrName.substring (0, 1).toUpperCase () + atrName.substring (1);

		Method [] methods = cls.getMethods ();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods [i].getReturnType () == void.class && methods [i].getParameterTypes ().length == 1
				&& (methods [i].getName ().equals (setterName) || methods [i].getName ().equals (altSetterName)))
			{
				return methods [i];
			}
		}
		return null;
	}

	private Object decodeValues (String line, Class<?> type) throws Exception
	{
		line = line.trim ();
		// The literal unknown decodes to null, or to an empty array when an array is expected.
		if (line.equals (unknownCN))
		{ // as seen in snap - this will be handled as null and not as String
			if (type.isArray ())
			{
				Class<?> elementType = type.getComponentType ();
				ArrayList<Object> list = new ArrayList<Object> ();
				return list.toArray ((Object[]) Array.newInstance (elementType, list.size ()));
			}
			return null;
		}
		if (type.isArray ())
		{
			Class<?> elementType = type.getComponentType ();
			// Each comma-separated item is decoded recursively as the element type, e.g. "\"a\",
			// \"b\"" for String[] gives a and b.
			String [] items = listPattern.split (line);
			ArrayList<Object> list = new ArrayList<Object> ();
			for (int i = 0; i < items.length; i++)
			{
				list.add (decodeValues (items [i], elementType));
			}
			Object [] objs = (Object []) Array.newInstance (elementType, list.size ());
			for (int i = 0; i < list.size (); i++)
			{
				objs [i] = list.get (i);
			}
			return objs;
		}
		else if (type == boolean.class)
		{
			// Any text other than "true", in any case, gives false.
			return Boolean.valueOf (line);
		}
		else if (type == int.class)
		{
			return Integer.parseInt (line);
		}
		else if (type == String.class)
		{
			// The outer quotes are dropped when the text starts with one, then every backslash is
			// removed, so "\"a\\\"b\"" becomes a"b.
			if (line.charAt (0) == '"')
			{
				line = line.substring (1, line.length () - 1);
			}
			line = line.replaceAll ("\\\\", "");
			return line;
		}
		else if (type == JavaClass.class)
		{
			// Drops the first and last characters (the quotes) and resolves the name through the
			// repository's reflection manager.
			String clsName = line.substring (1, line.length () - 1);
			return rep.getReflectionManager ().getNamedClass (clsName);
		}
		else if (type == Class.class)
		{
			String clsName = line.substring (1, line.length () - 1);
			return ClassUtil.safeForName (clsName);
		}
		else if (mellano.epi.reflect.Enum.class.isAssignableFrom (type))
		{

			// The SOM maps the text to a Java constant name, which is passed to the type's static
			// valueOf.
			String javaEnum = SOM.convertSnapEnum (type, line);
			Method valueOf = type.getMethod ("valueOf", String.class);
			Object obj = valueOf.invoke (null, javaEnum);
			return obj;
		}
		else if (OmdObject.class.isAssignableFrom (type))
		{
			// A reference has the form Class:"id"; the id lies between the first quote after the
			// colon and the last quote.
			int colon = line.indexOf (':');
			String clsName = line.substring (0, colon).trim ();

			int firstQuote = line.indexOf ('\"', colon) + 1;
			int lastQuote = line.lastIndexOf ('\"');
			String objid = line.substring (firstQuote, lastQuote);
			OmdObject obj = null;
			// For DataMap references the lookup order is this store, then a repository copy (when
			// not in snap mode), then loading the base datamap file into this same store.
			if (clsName.equals ("DataMap") && !bOldDatFiles)
			{ // read from SOM
				obj = mapStorage.find (clsName, objid);
				if (obj == null)
				{
					if (!useSnap)
					{
						obj = (DataMap) rep.getIfLoaded (DataMap.class, objid);
					}
					if (obj == null)
					{
						try
						{
							File file = this.rep.getBaseDataMapFile (objid);
							File cmFile = this.rep.getCMBaseDataMapFile (file);

							loadInternal (cmFile);
							obj = mapStorage.find (clsName, objid);
							if (obj != null)
							{
								// Marks the object as coming from the SDK when the CM file differs
								// from the base file.
								obj.setFromSdk (file != cmFile);
							}
							if (obj == null)
							{
								reportError ("The referenced DataMap instance '" + objid + "' does not exist");
							}
							else
							{
								if (!useSnap)
								{
									rep.addDataMap ((DataMap) obj);
								}
							}
						}
						catch (Exception e)
						{
							reportError ("The referenced DataMap instance '" + objid + "' does not exist", e);
						}
					}
				}
			}
			else
			{
				// Other referenced objects are created on demand, so a reference may come before
				// its addmember.
				obj = mapStorage.getOrCreate (clsName, objid);
			}
			if (obj == null)
			{
				// A placeholder DataMap keeps the setter from getting null when the reference
				// cannot be resolved.
				obj = new DataMap (objid);
				reportError ("Cannot find the referenced object " + clsName + ":\"" + objid + "\"");
			}
			return obj;
		}
		else
		{
			// Unhandled parameter types are reported, and null is returned.
			reportError ("unrecognized type " + type + " for value: " + line);
		}
		return null;
	}

	private InputStream readFile (String datFileName) throws IOException
	{
		// Classpath resources take precedence; the file system is the fallback, and a missing file
		// raises IOException.
		InputStream is = DataMapReader.class.getResourceAsStream (datFileName);
		if (is == null)
		{
			File file = new File (datFileName);
			if (!file.exists ())
			{
				throw new IOException (LStr.make ("expFileNotFound", datFileName).toString ());
			}
			is = new FileInputStream (file);
		}
		return is;
	}



	/**
	 * Result of searchInvalidObject: the offending class name and whether it is unsupported or not
	 * valid.
	 */
	public static class InvalidObject
	{
		String m_className;
		public enum EnumType
		{
			NOT_SUPPORTED,
			NOT_VALID
		};
		EnumType m_invalidType;

		public InvalidObject (String className, EnumType type)
		{
			m_className = className;
			m_invalidType = type;
		}

		public String getClassName ()
		{
			return m_className;
		}

		public EnumType getType ()
		{
			return m_invalidType;
		}
	}
}
