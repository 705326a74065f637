/*
 * Opens a Jolt session to one configured resource and runs named remote services over it, moving
 * values between plain maps and Jolt parameters. The constructor finds the resource description
 * and its config node, and createTuxedoConnection must run next: it reads null-value substitutes,
 * the list delimiter and the timeouts, then opens the session and keeps the CoreSession for later
 * conversions. executeService builds a remote service for each call, writes extraInputs and then
 * inputs through fillInputs, calls it, and puts typed results back into the outputs map through
 * extractOutputs. isConnectionAlive and close only check or end the stored session.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.util.ConvertType;

import bea.jolt.JoltDefinition;
import bea.jolt.JoltMessage;
import bea.jolt.JoltParam;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.ServiceException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.BindingType;
import com.mellano.config.CNode;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TuxedoServiceConnection extends ConnectionBase
{

	TuxedoServiceConnection(final String resName)
	{
		m_ResourceName = resName;
		m_ResourceDesc = ConsumerUtil.getResourceDesc(m_ResourceName, BindingType.TUXEDO);

		// A resource not configured for the TUXEDO binding fails here, before any session state
		// exists.
		if (m_ResourceDesc == null)
		{
			throw new CoreRuntimeException(LStr.make("expConfigConnRequired", m_ResourceName));
		}

		m_ConfigNode = m_ResourceDesc.getResourceDef().getConfigNode();
		m_NullValueDefinitions = new HashMap();

	} // constructor

	/**
	 * Any failure while reading config or opening the session, including an empty ListDelimiter,
	 * is rethrown as ConnectionError naming the resource.
	 */
	void createTuxedoConnection(CoreSession session, String hostId, String userName, String passWord)
	{
		CNode nullValueDefinitons = null;
		String userPassword = passWord;
		String joltUserRole = "";
		String joltAppPassword = "";
		int joltIdleTimeout = -1;
		int joltRecvTimeout = -1;

		m_CoreSession = session;
		try
		{
			if (m_ConfigNode != null)
			{
				nullValueDefinitons = m_ConfigNode.getChildNode("NullValueDefinitons");
				if (nullValueDefinitons != null)
				{
					// Each child contributes a Name/Value pair, and a later duplicate Name
					// replaces an earlier one in the map.
					List nullValueDefinitionList = nullValueDefinitons.getChildren();
					CNode curNode = null;
					int defsTotal = nullValueDefinitionList.size();
					int i = 0;
					String name, value;
					for (i = 0; i < defsTotal; i++)
					{
						curNode = (CNode) nullValueDefinitionList.get(i);
						name = curNode.getString("Name", "");
						value = curNode.getString("Value", "");
						m_NullValueDefinitions.put(name, value);
					}
				}

				joltUserRole = m_ConfigNode.getString("JoltUserRole", "");
				joltAppPassword = ConsumerUtil.getPassword(m_ConfigNode, "JoltApplicationPassword");

				boolean bClarifyFdAuthenticationServer = m_ConfigNode.getBoolean("AuthenticationServer",
						false);

				// With this flag set, the password sent is the given one plus a trailing space,
				// e.g. "secret" becomes "secret ".
				if (bClarifyFdAuthenticationServer)
				{
					userPassword += " ";
				} // if AuthenticationServer add space to user password

				// Only the first character of the trimmed value is kept, so " ;, " gives ';'.
				String tmp = m_ConfigNode.getString("ListDelimiter", "~");
				tmp = tmp.trim();
				m_DelimiterChar = tmp.charAt(0);
			}

			JoltSessionAttributes sattr = new JoltSessionAttributes();
			sattr.setString("APPADDRESS", hostId);

			if (m_ConfigNode != null)
				joltIdleTimeout = m_ConfigNode.getInt("IDLETIMEOUT", -1);
			// A missing or negative IDLETIMEOUT is sent as 0.
			if (joltIdleTimeout < 0)
				joltIdleTimeout = 0;
			sattr.setInt("IDLETIMEOUT", joltIdleTimeout);

			if (m_ConfigNode != null)
				joltRecvTimeout = m_ConfigNode.getInt("RECVTIMEOUT", -1);

			// RECVTIMEOUT is set only when configured as zero or more, otherwise the session
			// attributes keep their own default.
			if (joltRecvTimeout >= 0)
			{
				sattr.setInt("RECVTIMEOUT", joltRecvTimeout);
			}

			m_JoltSession = new JoltSession(sattr, userName, joltUserRole, userPassword,
					joltAppPassword);
		}
		catch (Throwable t)
		{
			throw new ConnectionError("expTuxJoltSessionException", new String[] { m_ResourceName },
					t);
		}

	} // createTuxedoConnection()

	/**
	 * Writes each map entry as an indexed item of the same name: a null value is skipped unless a
	 * null-value definition exists, a String is split on the delimiter into one item per field, an
	 * array gives one item per element, and any other value is a single item at index 0.
	 */
	void fillInputs(JoltRemoteService tuxService, Map inputs, char delimiter)
	{
		Iterator inValues = inputs.keySet().iterator();
		Object[] tuxparam = new Object[0];
		Object tempObject = null;
		String nullValue = null;

		String nextKey = null;

		while (inValues.hasNext())
		{
			nextKey = (String) inValues.next();
			tuxparam = new Object[0];
			tempObject = inputs.get(nextKey);
			nullValue = (String) m_NullValueDefinitions.get(nextKey);

			if ((tempObject == null) && (nullValue == null)) // value is null
			{
				continue;
			}
			else if (tempObject == null && nullValue != null) // use the defined value for null
			{
				tuxparam = new String[1];
				tuxparam[0] = nullValue;
			}
			else if (tempObject != null)
			{
				if (tempObject instanceof String)
				{
					// Even a String with no delimiter becomes a one-element array here, so "a~b"
					// fills indexes 0 and 1 while "a" fills only index 0.
					tempObject = splitString((String) tempObject, delimiter);
				}

				if (tempObject.getClass().isArray())
				{
					tuxparam = (Object[]) tempObject;
				}
				else
				{
					tuxparam = new Object[1];
					tuxparam[0] = tempObject;
				}
			}

			for (int index = 0; index < tuxparam.length; index++)
			{
				Object value = tuxparam[index];
				if (value == null)
				{
					// Null elements are sent as empty strings.
					value = "";
				}
				if (value instanceof String)
				{
					tuxService.setStringItem(nextKey, index, (String) value);
				}
				else if (value instanceof java.lang.Integer)
				{
					tuxService.setIntItem(nextKey, index, ((Integer) value).intValue());
				}
				else if (value instanceof java.lang.Double)
				{
					tuxService.setDoubleItem(nextKey, index, ((Double) value).doubleValue());
				}
				else if (value instanceof java.lang.Float)
				{
					tuxService.setFloatItem(nextKey, index, ((Float) value).floatValue());
				}
				else if (value instanceof java.lang.Short)
				{
					tuxService.setShortItem(nextKey, index, ((Short) value).shortValue());
				}
				else
				{
					// Any other type is sent as its string form.
					tuxService.setStringItem(nextKey, index, value.toString());
				}
			}
		} // while

	}

	/**
	 * Each outputs value must be a type name such as "Integer" or "String[]"; it is replaced by
	 * the converted result, which is null for zero occurrences, an array when the type is an
	 * array, and otherwise the first occurrence.
	 */
	void extractOutputs(JoltRemoteService tuxService, Map outputs, char delimiter,
			boolean bSamCompatibility)
	{
		JoltMessage myOutputs = tuxService.getOutputs();
		JoltDefinition messageDef = myOutputs.getDefinition();
		Iterator outValues = outputs.keySet().iterator();
		String nextKey = null;
		int maxocc = -1;

		while (outValues.hasNext())
		{
			nextKey = (String) outValues.next();

			maxocc = tuxService.getOccurrenceCount(nextKey);

			JoltParam jparam = messageDef.getParam(nextKey);
			int paramType = jparam.getType();

			Class clazz = null;

			if (!bSamCompatibility)
				clazz = ConvertType.getClassFromTypeName(elementTypeName((String) outputs.get(nextKey)));
			else
				clazz = Object.class;

			// The array element class comes from the type name without its brackets, and a
			// primitive class is widened to Object because an Object[] cannot hold primitive
			// elements.
			final Object[] objs = (Object[]) Array.newInstance(clazz.isPrimitive() ? Object.class : clazz, maxocc);

			for (int occ = 0; occ < maxocc; occ++)
			{
				// A parameter type matched by none of these branches leaves its slots null; in
				// compatibility mode each branch uses the matching wrapper class instead of the
				// declared type.
				if (paramType == 1) // integer
				{
					if (bSamCompatibility)
						clazz = Integer.class;
					objs[occ] = ConvertType.convert(m_CoreSession, new Integer(tuxService
							.getIntItemDef(nextKey, occ, DEFAULT_INTEGER)), clazz);
				}
				else if (paramType == 5) // string
				{
					if (bSamCompatibility)
						clazz = String.class;
					objs[occ] = ConvertType.convert(m_CoreSession, tuxService.getStringItemDef(
							nextKey, occ, DEFAULT_STRING), clazz);
				}
				else if (paramType == 3) // float
				{
					if (bSamCompatibility)
						clazz = Float.class;
					objs[occ] = ConvertType.convert(m_CoreSession, new Float(tuxService
							.getFloatItemDef(nextKey, occ, DEFAULT_FLOAT)), clazz);
				}
				else if (paramType == 4) // double
				{
					if (bSamCompatibility)
						clazz = Double.class;
					objs[occ] = ConvertType.convert(m_CoreSession, new Double(tuxService
							.getDoubleItemDef(nextKey, occ, DEFAULT_DOUBLE)), clazz);
				}
				else if (paramType == 0) // short
				{
					if (bSamCompatibility)
						clazz = Short.class;
					objs[occ] = ConvertType.convert(m_CoreSession, new Short(tuxService
							.getShortItemDef(nextKey, occ, DEFAULT_SHORT)), clazz);
				}
				else if (paramType == 2) // byte
				{
					if (bSamCompatibility)
						clazz = Byte.class;
					objs[occ] = ConvertType.convert(m_CoreSession, new Byte(tuxService
							.getByteItemDef(nextKey, occ, DEFAULT_BYTE)), clazz);
				}

			} // FOR

			// In compatibility mode the shape follows the count: one occurrence gives a scalar,
			// more give the array.
			if (!bSamCompatibility)
				clazz = ConvertType.getClassFromTypeName((String) outputs.get(nextKey));
			else if (objs.length == 0)
				clazz = null;
			else if (objs.length == 1)
				clazz = objs[0].getClass();
			else if (objs.length > 1)
				clazz = objs.getClass();

			if (objs.length == 0)
			{
				outputs.put(nextKey, null);
			}
			else if (clazz.isArray())
			{
				outputs.put(nextKey, objs);
			}
			else
			{
				outputs.put(nextKey, objs[0]);

			}

		} // WHILE
	}

	/**
	 * Create the JoltRemoteService object and execute the Service Get the values from the Object
	 * Array, filling the input parameters
	 * 
	 * @param session
	 * @param serviceName
	 */
	void executeService(CoreSession session, String serviceName, Map extraInputs, Map inputs,
			Map outputs, boolean bSamCompatability)
	{
		JoltRemoteService tuxService = null;

		// A dead session is reported as ConnectionError without building a service.
		if (m_JoltSession.isAlive())
		{
			try
			{
				tuxService = new JoltRemoteService(serviceName, m_JoltSession);

			}
			catch (ServiceException e)
			{
				// A ServiceException here means the service could not be set up on this resource
				// and becomes CoreRuntimeException; any other failure is treated as a connection
				// fault.
				throw new CoreRuntimeException(LStr.make("expTuxJoltServiceException", new String[] {
						m_ResourceName, serviceName }), e);
			}
			catch (Throwable t)
			{
				throw new ConnectionError("expTuxJoltSessionException", new String[] { m_ResourceName }, t);
			} // catch1

			try
			{
				tuxService.clear();
				fillInputs(tuxService, extraInputs, m_DelimiterChar);
				// inputs is written after extraInputs, so for a key present in both, inputs writes
				// the same indexes again.
				fillInputs(tuxService, inputs, m_DelimiterChar);
				tuxService.call(null);
				extractOutputs(tuxService, outputs, m_DelimiterChar, bSamCompatability);
			}
			catch (Throwable t)
			{
				// Any failure while filling, calling or reading results is reported against the
				// service name.
				throw new OperationInvocationException(serviceName, t);
			} // catch2
		}
		else
		{
			throw new ConnectionError("expTuxJoltSessionExpired", new String[] { m_ResourceName }, null);
		} // if_else

	} // executeService

	public boolean isConnectionAlive()
	{
		try
		{
			// An exception from the liveness check is reported as not alive.
			if ((m_JoltSession != null) && (m_JoltSession.isAlive()))
				return true;
			else
				return false;
		}
		catch (Exception e)
		{
		}
		return false;

	}

	@Override
	public void close()
	{
		try
		{
			if ((m_JoltSession != null))
			{
				// Only a live session is ended, and any exception during close is swallowed.
				if (m_JoltSession.isAlive())
					m_JoltSession.endSession();
			}
			m_NullValueDefinitions = null;
		}
		catch (Exception e)
		{
		}

	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// Internal helpers
	//
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * Helper returns type name from given name (could be simply class name for single element
	 * argument)
	 */
	private String elementTypeName(String t)
	{
		// Keeps the text before the first '[', e.g. "String []" gives "String", and returns names
		// without brackets unchanged.
		if (t.indexOf("[") > -1)
			return t.substring(0, t.indexOf("[")).trim();
		else
			return t;
	}

	/**
	 * Splits the string so that empty fields are preserved.
	 * 
	 * @param src
	 * @param cSeparator
	 * @return the fields of src
	 */
	public static String[] splitString(String src, char cSeparator)
	{
		// Create a container for the fields
		int nCount = 0;
		// nEnd starts at -1 so both scans begin at index 0.
		int nEnd = -1;

		// The count is one more than the number of separators, e.g. "a~~b" has two and yields
		// three fields.
		do
		{ // Count fields
			nEnd = src.indexOf(cSeparator, nEnd + 1);
			nCount++;
		}
		while (nEnd >= 0);

		String[] strRet = new String[nCount];

		nEnd = -1;
		nCount = 0;

		do
		{
			// Find the boundaries
			int nStart = nEnd + 1;
			nEnd = src.indexOf(cSeparator, nStart);

			String strTmp;
			// Adjacent separators give an empty field, and a trailing separator makes the last
			// substring empty, so "a~" gives "a" and "" and an empty source gives one empty field.
			if (nEnd == nStart)
				strTmp = DEFAULT_STRING; // empty field
			else if (nEnd > nStart)
				strTmp = src.substring(nStart, nEnd);
			else
				strTmp = src.substring(nStart);
			strRet[nCount++] = strTmp;
		}
		while (nEnd >= 0);
		return strRet;
	}

	private JoltSession m_JoltSession = null;
	private CoreSession m_CoreSession = null;
	/**
	 * Replaced by the configured ListDelimiter when the resource has a config node.
	 */
	private char m_DelimiterChar = '~';
	private String m_ResourceName;
	private CNode m_ConfigNode;
	private ResourceDesc m_ResourceDesc;
	/**
	 * Maps an input name to the string sent in place of a null value for that name.
	 */
	private HashMap m_NullValueDefinitions;

	private static final char DEFAULT_DELIMITER = '~';
	/**
	 * These defaults are returned by the item reads when an occurrence holds no value, and
	 * DEFAULT_STRING also fills empty split fields.
	 */
	private static final short DEFAULT_SHORT = (short) 0;
	private static final int DEFAULT_INTEGER = 0;
	private static final String DEFAULT_STRING = "";
	private static final byte DEFAULT_BYTE = (byte) 0;
	private static final float DEFAULT_FLOAT = (float) 0.0;
	private static final double DEFAULT_DOUBLE = (double) 0.0;
}
