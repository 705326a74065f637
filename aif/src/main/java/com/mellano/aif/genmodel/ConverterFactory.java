package com.mellano.aif.genmodel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * 
 * Converters factory.
 * Returns the appropriate converter object for converting between two Java Classes.
 */
public class ConverterFactory {
	//singleton instance
	private static ConverterFactory instance;
	//convertion map
	private Map<TypeConverterEntry, Class<? extends TypeConverter>> conversionMap;
	
	/**
	 * Private Ctor 
	 */
	private ConverterFactory() {
		// Only these exact source and target pairs are registered. Lookup does not follow
		// subclasses, so a Date subclass as source finds no entry.
		initConverterEntries();
	}
	
	/**
	 * Builds the conversion map
	 */
	private void initConverterEntries() {
		conversionMap = new HashMap<TypeConverterEntry, Class<? extends TypeConverter>>();
		{ //"Date to GregorianCalendar" Converter Entry
			TypeConverterEntry date2GregorianCalendarEntry = new TypeConverterEntry(Date.class, GregorianCalendar.class);
			conversionMap.put(date2GregorianCalendarEntry, DateToGregorianCalendarConverter.class);
		}
		{ //"Date to XMLGregorianCalendar" Converter Entry
			TypeConverterEntry date2XMLGregorianCalendarEntry = new TypeConverterEntry(Date.class, XMLGregorianCalendar.class);
			conversionMap.put(date2XMLGregorianCalendarEntry, DateToXMLGregorianCalendarConverter.class);
		}
		{ //"GregorianCalendar to XMLGregorianCalendar" Converter Entry
			TypeConverterEntry gregorianCalendar2XMLGregorianCalendarEntry = new TypeConverterEntry(GregorianCalendar.class, XMLGregorianCalendar.class);
			conversionMap.put(gregorianCalendar2XMLGregorianCalendarEntry, GregorianCalendarToXMLGregorianCalendarConverter.class);
		}
	}

	/**
	 * Gets or creates a new ConverterFactory instance.
	 * @return A ConverterFactory instance.
	 */
	public static ConverterFactory getInstance() {
		// Creation is done once under the class lock; every later call returns the same instance.
		synchronized (ConverterFactory.class) {
			if (instance == null) {
				instance = new ConverterFactory();
			}
		}
		return instance;
	}
	
	/**
	 * The ConverterFactory main method
	 * @param source the "from" class
	 * @param target the "to" class
	 * @return An object that implements TypeConverter (according to the given parameters) or null, if there's no converter designed for the given classes.
	 * @throws Exception
	 */
	public TypeConverter getConverter(Class source, Class target) throws Exception {
		TypeConverter typeConverter = null;
		TypeConverterEntry tce = new TypeConverterEntry(source, target);
		Class typeConvClass = conversionMap.get(tce);
		if (typeConvClass != null){
			// A fresh converter is created on every call, so each registered class needs a
			// no-argument constructor that is reachable here.
			typeConverter = (TypeConverter)typeConvClass.newInstance();
		}else if (source.isArray() && Collection.class.isAssignableFrom(target)){
			//Handle Arrays - Collections conversion
			typeConverter = new ArrayToCollectionConverter(target);
		}else if (target.isArray() && Collection.class.isAssignableFrom(source)){
			// The target array's component type decides the runtime type of the array produced.
			typeConverter = new CollectionToArrayConverter(target.getComponentType());
		}
		
		// Null when no converter applies; callers must check.
		return typeConverter;
	}
	
	/**
	 * Map key for a source and target pair. It compares by canonical name rather than Class
	 * identity, and hashCode is consistent with that. Example: for (Date, GregorianCalendar) the
	 * hash is 3*h("java.util.Date") + 5*h("java.util.GregorianCalendar"), so swapping the pair
	 * normally gives a different hash.
	 */
	private class TypeConverterEntry {
		private Class source;
		private Class target;
		
		public Class getSource() {
			return source;
		}

		/**
		 * Changing source or target on an entry already stored in a map makes it unreachable by
		 * lookup.
		 */
		public void setSource(Class source) {
			this.source = source;
		}

		public Class getTarget() {
			return target;
		}

		public void setTarget(Class target) {
			this.target = target;
		}

		public TypeConverterEntry(Class source, Class target){
			this.source = source;
			this.target = target;
		}
		
		public boolean equals(Object obj){
			if (obj instanceof TypeConverterEntry){
				TypeConverterEntry other = ((TypeConverterEntry)obj);
				return ((source == other.getSource()) ||
						(source != null && source.getCanonicalName().equals(other.getSource().getCanonicalName())))
					  && ((target == other.getTarget()) || 
						  (target != null && target.getCanonicalName().equals(other.getTarget().getCanonicalName())));
			}
			return false;
		}
		
		public int hashCode(){
			int ret = 0;
			if (source != null){
				ret+= 3 * source.getCanonicalName().hashCode();
			}
			if (target != null){
				ret+= 5 * target.getCanonicalName().hashCode();
			}
			return ret;
		}
	}
	
	/**
	 * For conversions that require using several <code>TypeConverter</code>'s
	 * <br>
	 * This class can do conversion from an object of type  <code>A</code> to an object of type  <code>C</code>
	 * <br>
	 * That's done by using the first <code>Converter</code> of
	 * type <code>A</code> to <code>B</code>
	 * then the second <code>Converter</code> of
	 * type <code>B</code> to <code>C</code> 
	 */
	abstract static class TransitiveConverter<A,B,C> implements TypeConverter<A, C> {
		public abstract TypeConverter<A, B> getFirstTransition();
		
		public abstract TypeConverter<B, C> getSecondTransition();

		public C convertFrom(A obj) throws Exception {
			// Both steps are required. The subclass below builds new converters on every call.
			if (getFirstTransition() == null || getSecondTransition() == null){
				throw new UnsupportedOperationException("Transition cant be null");
			}
			B intermediateObj = getFirstTransition().convertFrom(obj);
			return getSecondTransition().convertFrom(intermediateObj);
		}
		
	}
	
	/**
	 * A <code>TypeConverter</code> that handles the conversion between Arrays and Collections 
	 */
	static class ArrayToCollectionConverter<T> implements TypeConverter<T[], Collection<T>> {
		private Class target;

		/**
		 * Constructs a new ArrayToCollectionConverter with a target collection class
		 * @param target the collection type to create
		 */
		public ArrayToCollectionConverter(Class target) {
			this.target = target;
		}

		@SuppressWarnings("unchecked")
		private Collection<T> newCollection(int size) {
			// Order matters because the first supertype match wins. Collection or List gives
			// ArrayList, Set gives LinkedHashSet, SortedSet gives TreeSet, and Queue or Deque
			// gives LinkedList.
			if (target.isAssignableFrom(ArrayList.class))
				return new ArrayList<T>(size);
			if (target.isAssignableFrom(LinkedHashSet.class))
				return new LinkedHashSet<T>();
			if (target.isAssignableFrom(TreeSet.class))
				return new TreeSet<T>();
			if (target.isAssignableFrom(LinkedList.class))
				return new LinkedList<T>();
			// Any other target must be a concrete class with a no-argument constructor, or an
			// IllegalArgumentException is thrown.
			try {
				return (Collection<T>) target.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot create collection of type " + target.getName(), e);
			}
		}

		public Collection<T> convertFrom(T[] array) {
			// Null maps to null rather than an empty collection.
			if( array == null )
				return null;
			Collection<T> collection = newCollection(array.length);
			for( T o : array ) {
				collection.add(o);
			}
			return collection;
		}
	}
	
	/**
	 * A <code>TypeConverter</code> that handles the conversion between Collections and Arrays 
	 */
	static class CollectionToArrayConverter<T> implements TypeConverter<Collection<T>, T[]> {
		private Class<T> source;
		
		/**
		 * Constructs a new CollectionToArrayConverter with a source class
		 * @param source used for creating arrays
		 */
		public CollectionToArrayConverter(Class source){
			this.source = (Class<T>)source;
		}

		@SuppressWarnings({"SuspiciousToArrayCall", "SuspiciousSystemArraycopy"})
		public T[] convertFrom(Collection<T> collection) {
			if( collection == null )
				return null;
			//noinspection unchecked
			final T[] array = (T[])Array.newInstance(source, 0);
			return collection.toArray(array);
		}
	}
	/**
	 * Converter between Date and GregorianCalendar
	 */
	static class DateToGregorianCalendarConverter implements TypeConverter<Date, GregorianCalendar>{

		public GregorianCalendar convertFrom(Date date) {
			// The calendar takes the default time zone and locale.
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			return calendar;
		}		
	}
	
	/**
	 * Converter between GregorianCalendar and XMLGregorianCalendar
	 */
	static class GregorianCalendarToXMLGregorianCalendarConverter implements TypeConverter<GregorianCalendar, XMLGregorianCalendar>{

		public XMLGregorianCalendar convertFrom(GregorianCalendar gregorianCal) throws DatatypeConfigurationException {
			DatatypeFactory.newInstance();
			XMLGregorianCalendar xmlGrCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorianCal);
			return xmlGrCal;
		}
		
	}
	/**
	 * Converts Date to GregorianCalendar in order to 
	 * eventually get from Date to XMLGregorianCalendar
	 */
	static class DateToXMLGregorianCalendarConverter extends TransitiveConverter<Date, GregorianCalendar, XMLGregorianCalendar>{
		/**
		 * First transition: Date to GregorianCalendar
		 */
		public TypeConverter<Date, GregorianCalendar> getFirstTransition() {
			return new DateToGregorianCalendarConverter(); 
		}
		/**
		 * Second transition: GregorianCalendar to XMLGregorianCalendar
		 */
		public TypeConverter<GregorianCalendar, XMLGregorianCalendar> getSecondTransition() {
			return new GregorianCalendarToXMLGregorianCalendarConverter();
		}
	}
}
