/*
 * Static helpers for the notify package. They copy key/value pairs between Input objects and into
 * JMS MapMessages, load and cache custom configuration objects for named resources and
 * connections, and convert Serializable values to strings, numbers, booleans, dates and Inputs.
 * All date conversions use one DateFormat per thread, which starts as the configured default and
 * can be replaced for the calling thread with setDateFormat. The custom-config lookups check the
 * EventPublisherConfigCache from the LifeCycleManager first and fill it on a miss.
 */
package com.mellano.aif.notify;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;

import com.mellano.aif.AifInitializer;
import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.consumer.ConsumerUtil;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class Util {
		
	/**
	 * toDelimitedString puts DELIMITER between elements and puts DELIMITER_ESCAPE in front of any
	 * comma inside an element.
	 */
	public static final char DELIMITER = ',';
	public static final char DELIMITER_ESCAPE = '\\';
	/**
	 * concatKey joins its two keys with KEY_DELIMITER, so ("a","b") gives "a_b".
	 */
	private static final char KEY_DELIMITER = '_';

	/**
	 * Each thread lazily gets its own formatter, taken from the configured default on its first
	 * get. setDateFormat replaces it only for the calling thread, so other threads keep their own.
	 */
	private static ThreadLocal s_DateFormatter = new ThreadLocal() {
		protected Object initialValue() {
			return EventPublisherConfig.get().getDefaultDateFormat();
		}
	};
	
	/**
	 * Only commas are escaped, and backslashes already in an element are copied unchanged. A null
	 * element leaves an empty slot, so {"a,b", null, "c"} becomes "a\,b,,c". An empty array gives
	 * "" and a null array gives null.
	 */
	static String toDelimitedString(String[] strs) {
		if (strs == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		for (int i=0; i<strs.length; i++) {
			if (strs[i] != null) {
				for (int j=0; j<strs[i].length(); j++) {
					char c = strs[i].charAt(j);
					if (c == DELIMITER) {
						buf.append(DELIMITER_ESCAPE);
					}
					buf.append(c);
				}
			}
			
			// Every element except the last is followed by a delimiter, even a null one, so n
			// elements always give n-1 unescaped commas.
			if (i < strs.length - 1 ) {
				buf.append(DELIMITER);
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Walks the source's keys and writes each value to the target with setValue. Either argument
	 * being null raises a CoreRuntimeException before anything is copied.
	 */
	public static void copy(Input source, Input target) {
		if (source == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "source"));
		}
		if (target == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "target"));
		}
		
		Iterator i = source.keysIterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			Serializable value = source.getValue(key);
			target.setValue(key, value);
		}
	}
	
	/**
	 * The values are written through a FlatInput that wraps the target, not to the target
	 * directly.
	 */
	public static void toFlatInput(Input source, Input target) {
		copy(source, new FlatInput(target));
	}
	
	public static void toFlatStringInput(Input source, Input target) {
		copy(source, new FlatStringInput(target));
	}

	/**
	 * Failures from the MapMessage adapter arrive here wrapped in a RuntimeException, so the catch
	 * unwraps them.
	 */
	public static void toMapMessage(Input input, MapMessage message) throws JMSException {
		
		try {
			copy(input, MapMessageInputAdapter.createInput(message));
		}
		catch (RuntimeException e) {
			// extract the JMSException out of the runtime exception
			Throwable t = e.getCause();
			// A JMSException cause is rethrown as the checked exception this method declares. Any
			// other runtime exception propagates unchanged.
			if (t instanceof JMSException) {
				throw (JMSException)t;
			}
			throw e;
		}
	}
	
	/**
	 * The cache is keyed only by resource name. After a miss, the config node is fetched by name,
	 * the class is built through its no-arg constructor, the node is read, and the result is
	 * cached. A later call with the same name but a different class still gets the first cached
	 * object.
	 */
	public static CustomAIFConfig getCustomAifResource(String resourceName, Class customConfigClass) {

		if (resourceName == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "resourceName"));
		}
		if (customConfigClass == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "customConfigClass"));
		}

		LifeCycleManager<EventPublisherConfigCache> lifeManager = LifeCycleManager.getLifeCycleManager();
		EventPublisherConfigCache cache = lifeManager.getInstance(EventPublisherConfigCache.class);
		
		CustomAIFConfig config = cache.getCustomAifResource(resourceName);
		if (config == null) {
			CNode configNode = ConsumerUtil.getCustomResourceByName(resourceName);
			try {
				// Both the constructor failure and a ClassCastException from the cast are inside
				// the try. Either one becomes msgInvalidArgValue naming the class.
				config = (CustomAIFConfig)customConfigClass.newInstance();
			}
			catch (Exception e) {
				throw new CoreRuntimeException(LStr.make("msgInvalidArgValue",
						new String[] {customConfigClass.getName(), "customConfigClass"}), e);
			}
			// read runs before put, so an exception from read leaves nothing in the cache.
			config.read(configNode);
			cache.putCustomAifResource(resourceName, config);
		}
		return config;
	}
	
	/**
	 * Works like getCustomAifResource, but the node comes from getAIFConnection. A
	 * ConfigurationException for a missing connection propagates before anything is built or
	 * cached.
	 */
	public static CustomAIFConfig getCustomAifConnection(String connectionName, Class customConfigClass) throws ConfigurationException {
		if (connectionName == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "connectionName"));
		}
		if (customConfigClass == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "customConfigClass"));
		}

		LifeCycleManager<EventPublisherConfigCache> lifeManager = LifeCycleManager.getLifeCycleManager();
		EventPublisherConfigCache cache = lifeManager.getInstance(EventPublisherConfigCache.class);
		
		CustomAIFConfig config = cache.getCustomAifConnection(connectionName);
		if (config == null) {
			CNode configNode = getAIFConnection(connectionName);
			try {
				config = (CustomAIFConfig)customConfigClass.newInstance();
			}
			catch(Exception e) {
				throw new CoreRuntimeException(LStr.make("msgInvalidArgValue",
						new String[] {customConfigClass.getName(), "customConfigClass"}), e);
			}
			config.read(configNode);
			cache.putCustomAifConnection(connectionName, config);
		}
		return config;
	}
	
	/**
	 * Walks from the AIF root node to its "Connections" child, then to the first child whose
	 * "Name" matches. A missing root, missing Connections node or missing match each raises a
	 * ConfigurationException. A ConfigException from the config API is wrapped with the same key
	 * used for a missing match.
	 */
	private static CNode getAIFConnection(String connectionName) throws ConfigurationException {
		
		try {
			
			CNode aifNode = AifInitializer.getConfigNode();
			if (aifNode == null){
				throw new ConfigurationException(LStr.make("expAifNodeNotFound"));
			}
			CNode connectionsNode = aifNode.getChildNode("Connections");
			if (connectionsNode == null) {
				throw new ConfigurationException(LStr.make("expConnectionsNodeNotFound"));
			}
			List children = connectionsNode.getChildren();	
			CNode conNode = null;		
			Iterator i = children.iterator();
			while (i.hasNext()) {
				CNode childNode = (CNode) i.next();
				// Calling equals on connectionName means children without a Name are skipped
				// without error. If names are duplicated, the first match wins.
				if(connectionName.equals(childNode.getString("Name"))) {
					conNode = childNode;
					break;
				}
			}
			if (conNode == null) {
				throw new ConfigurationException(LStr.make("expInvalidConnectionNode", new String[] {connectionName}));
			}
			return conNode;
		}
		catch (ConfigException e) {
			throw new ConfigurationException(LStr.make("expInvalidConnectionNode", new String[] {connectionName}, e));
		}
	}
	
	/**
	 * Uses setObject, not setValue. Each key must be a String and each value Serializable, or the
	 * casts throw ClassCastException.
	 */
	public static void fromMap(Input input, Map map) {
		if (input == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "input"));
		}
		if (map == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "map"));
		}
		
		Iterator i = map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			Serializable value = (Serializable)entry.getValue();
			input.setObject(key, value);
		}
	}
	
	/**
	 * Adds the whole array at one level, then recurses into each event's associated events. So
	 * [A,B], where A has [C], yields A, B, C. getAssociatedEvents must return an array, even an
	 * empty one, because null trips the missing-argument check. Nothing tracks events already
	 * visited, so the associations must contain no cycle.
	 */
	public static void getAllEvents(PublishedEvent[] events, Collection allEvents) {
		if (events == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "event"));
		}
		if (allEvents == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "allEvents"));
		}
		
		allEvents.addAll(Arrays.asList(events));
		for (int i=0; i<events.length; i++) {
			PublishedEvent[] associatedEvents = events[i].getAssociatedEvents();
			getAllEvents(associatedEvents, allEvents);
		}
	}
	
	public static PublicationOptions modifiablePublicationOption(PublicationOptions options) {
		if (options == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "options"));
		}

		return new PublicationOptions.Modifiable(options);
	}
	
	public static PublicationOptions unmodifiablePublicationOption(PublicationOptions options) {
		if (options == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "options"));
		}

		return new PublicationOptions.Unmodifiable(options);
	}
	
	/**
	 * Formats with the calling thread's current formatter.
	 */
	public static String dateToString(Date date) {
		if (date == null) {
			return null;
		}
		return ((DateFormat)s_DateFormatter.get()).format(date);
	}
	
	public static Date stringToDate(String str) throws ParseException {
		if (str == null) {
			return null;
		}
		return ((DateFormat)s_DateFormatter.get()).parse(str);
	}
	
	public static void setDateFormat(DateFormat dateFormat) {
		if (dateFormat == null) {
			throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "dateFormat"));
		}
		s_DateFormatter.set(dateFormat);
	}
	
	/**
	 * The formats are compared with equals, not identity. A thread format that is equal to the
	 * default therefore counts as not overridden.
	 */
	public static boolean isDateFormatOverridden() {
		DateFormat defaultFormat = EventPublisherConfig.get().getDefaultDateFormat();
		DateFormat currentFormat = (DateFormat)s_DateFormatter.get();
		return !defaultFormat.equals(currentFormat);
	}
	
	/**
	 * Dates go through the thread's formatter, so toDate can read back what this produces.
	 * Everything else uses toString.
	 */
	static String toString(Serializable obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Date) {
			return dateToString((Date)obj);
		}

		return obj.toString();
	}
	
	static String[] toStrings(Serializable[] objs) {
		if (objs == null) {
			return null;
		}
		
		String[] values = new String[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toString(objs[i]);
		}
		return values;
	}
	
	static String toDelimitedString(Serializable[] objs) {
		return toDelimitedString(toStrings(objs));
	}	
	
	/**
	 * A null value gives 0. A Number goes through intValue, which truncates a Double of 3.9 to 3
	 * and wraps a Long outside the int range. Any other value is parsed, so a string of "3.9"
	 * throws NumberFormatException.
	 */
	static int toInt(Serializable obj) {
		if (obj == null) {
			return 0;
		}

		if (obj instanceof Number) {
			return ((Number)obj).intValue();
		}

		return Integer.parseInt(obj.toString());
	}	

	static int[] toInts(Serializable[] objs) {
		if (objs == null) {
			return null;
		}

		int[] values = new int[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toInt(objs[i]);
		}
		return values;
	}	

	/**
	 * Same rules as toInt, with long range and Long.parseLong.
	 */
	static long toLong(Serializable obj) {
		if (obj == null) {
			return 0;
		}

		if (obj instanceof Number) {
			return ((Number)obj).longValue();
		}

		return Long.parseLong(obj.toString());
	}	

	static long[] toLongs(Serializable[] objs) {
		if (objs == null) {
			return null;
		}

		long[] values = new long[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toLong(objs[i]);
		}
		return values;
	}	
	
	/**
	 * Same rules as toInt, but a string such as "3.9" parses to 3.9.
	 */
	static double toDouble(Serializable obj) {
		if (obj == null) {
			return 0;
		}

		if (obj instanceof Number) {
			return ((Number)obj).doubleValue();
		}

		return Double.parseDouble(obj.toString());
	}	

	static double[] toDoubles(Serializable[] objs) {
		if (objs == null) {
			return null;
		}

		double[] values = new double[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toDouble(objs[i]);
		}
		return values;
	}	
	
	/**
	 * A non-Boolean value is true only if its text is "true", ignoring case. Any other text gives
	 * false.
	 */
	static boolean toBoolean(Serializable obj) {
		if (obj == null) {
			return false;
		}		
		
		if (obj instanceof Boolean) {
			return ((Boolean)obj).booleanValue();
		}
		return Boolean.valueOf(obj.toString()).booleanValue();
	}
	
	static boolean[] toBooleans(Serializable[] objs) {
		if (objs == null) {
			return null;
		}

		boolean[] values = new boolean[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toBoolean(objs[i]);
		}
		return values;
	}		
	
	/**
	 * Dates pass through unchanged, and other values are parsed with the thread's formatter. A
	 * ParseException propagates to the caller.
	 */
	static Date toDate(Serializable obj) throws ParseException {
		if (obj == null) {
			return null;
		}
		
		if (obj instanceof Date) {
			return (Date)obj;
		}
		return stringToDate(obj.toString());
	}
	
	static Date[] toDates(Serializable[] objs) throws ParseException {
		if (objs == null) {
			return null;
		}
		
		Date[] values = new Date[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toDate(objs[i]);
		}
		return values;
	}	
	
	/**
	 * An object that is already an Input is returned unchanged, and any other object is wrapped in
	 * an ObjectInput.
	 */
	static Input toInput(Serializable obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Input) {
			return (Input)obj;
		}
		return new ObjectInput(obj);
	}
	
	static Input[] toInputs(Serializable[] objs) {
		if (objs == null) {
			return null;
		}
		
		Input[] values = new Input[objs.length];
		for (int i=0; i<objs.length; i++) {
			values[i] = toInput(objs[i]);
		}
		
		return values;
	}	
	
	/**
	 * Natively supported values pass through, and all others become Inputs.
	 */
	static Serializable toNativeOrInput(Serializable obj) {
		if (obj == null) {
			return null;
		}

		if (isNativelySupported(obj)) {
			return obj;
		}
		return toInput(obj);
	}
	
	/**
	 * The choice rests on the first element only. If objs[0] is native, the whole array is
	 * returned unchanged, with no element converted. Otherwise every element goes through
	 * toInputs. A null first element is not native, so it leads to conversion.
	 */
	static Serializable[] toNativesOrInputs(Serializable[] objs) {
		if (objs == null || objs.length == 0) {
			return objs;
		}
		
		Serializable obj = objs[0];
		if (isNativelySupported(obj)) {
			return objs;
		}
		
		return toInputs(objs);
	}
	
	/**
	 * The box helpers return null for a null array and otherwise copy element by element into
	 * wrapper objects.
	 */
	static Integer[] boxInts(int[] ints) {
		if (ints == null) {
			return null;
		}

		Integer[] ret = new Integer[ints.length];
		for (int i=0; i<ints.length; i++) {
			ret[i] = new Integer(ints[i]);
		}

		return ret;
	}

	static Long[] boxLongs(long[] longs) {
		if (longs == null) {
			return null;
		}

		Long[] ret = new Long[longs.length];
		for (int i=0; i<longs.length; i++) {
			ret[i] = new Long(longs[i]);
		}

		return ret;
	}
	
	static Double[] boxDoubles(double[] doubles) {
		if (doubles == null) {
			return null;
		}

		Double[] ret = new Double[doubles.length];
		for (int i=0; i<doubles.length; i++) {
			ret[i] = new Double(doubles[i]);
		}

		return ret;
	}
	
	static Boolean[] boxBooleans(boolean[] booleans) {
		if (booleans == null) {
			return null;
		}

		Boolean[] ret = new Boolean[booleans.length];
		for (int i=0; i<booleans.length; i++) {
			ret[i] = (booleans[i] ? Boolean.TRUE : Boolean.FALSE);
		}

		return ret;
	}
	
	/**
	 * The supported types are String, Integer, Long, Double, Boolean and Date. A null value is
	 * never native.
	 */
	static boolean isNativelySupported(Serializable obj) {
		return (obj instanceof String ||
				obj instanceof Integer ||
				obj instanceof Long ||
				obj instanceof Double ||
				obj instanceof Boolean ||
				obj instanceof Date);
	}
	
	static boolean isArray(Serializable value) {
		return (value != null && value.getClass().isArray());
	}
	
	/**
	 * Null-safe equality, where two nulls are equal but one null is not.
	 */
	static boolean equals(String s1, String s2) {
		return ((s1 == null && s2 == null) ||
				(s1 != null && s2 != null && s1.equals(s2)));
	}
	
	/**
	 * A null key is appended as the text "null" by StringBuffer.
	 */
	static String concatKey(String key1, String key2) {
		StringBuffer buf = new StringBuffer();
		buf.append(key1);
		buf.append(KEY_DELIMITER);
		buf.append(key2);
		return buf.toString();
	}
}
