package com.mellano.aif.reflect;

import mellano.core.CoreRuntimeException;
import mellano.epi.reflect.AttributeType;

import com.mellano.aif.LStr;
import com.mellano.aif.repository.DataMapRepositoryUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Java reflection helper class.
 */
public class JavaLangClass implements JavaClass {
	/**
	 * These caches are filled lazily on first use and never reset. The class has no locking, so
	 * concurrent first calls may each build them.
	 */
	private JavaAttribute[] m_attrs = null;
	private JavaMethod[] m_methods = null;
	private JavaClass m_superCls = null;
	private JavaClass[] m_interfaceClasses = null;
	private Class m_javaClass = null;
	private ReflectionManager m_reflectMgr = null;
	/**
	 * attachments and collections are filled together by readFields and stay null until its first
	 * call.
	 */
	Map<String, String> attachments = null;
	Map<String, String> collections = null;
	private final static String m_encodedStrClsNameCN = "mellano.epi.domains.EncodedStringType$EncodedString";
	
	/**
	 * Static, so one wrapper of Class.class is shared by every instance. It is bound to the
	 * manager of whichever instance asked first.
	 */
	private static JavaLangClass classClass = null;

    /**
     * Creates a reflective class view of <code>cls<code>. Optimally use
     * {@link ReflectionManager#getNamedClass} rather than <code>new</code> to obtain
     * instances of this class
     * 
     */
	protected JavaLangClass(Class cls, ReflectionManager reflectMgr) {
        if (cls == null) {
            throw new CoreRuntimeException(LStr.make("expNullArg", "cls"));
		}
		m_javaClass = cls;
		m_reflectMgr = reflectMgr;
	}
	
    /**
     * Returns the attributes of this class.
     * 
     */
	public JavaAttribute[] getAttributes() {
		// Built once, and later calls return the same array. Order follows HashMap iteration, not
		// declaration order.
		if (m_attrs == null) {
			Map<String, JavaAttribute> attrs = new HashMap<String, JavaAttribute>();
			Map<String, Method> gettersMap = new HashMap<String, Method>();
			Map<String, List<Method>> settersMap = new HashMap<String, List<Method>>();			

			// The list holds declared methods first, then superclass methods, then interface
			// methods. When a property name occurs more than once, the last getter in that order
			// replaces earlier ones.
			Method[] methods = getMethods(m_javaClass);
			for (int i = 0; i < methods.length; i++) {
				// A getter has a get/is prefix, a non-void result, no parameters and is not
				// private. Methods declared by Object are excluded, so getClass never becomes an
				// attribute.
				if ((methods[i].getName().startsWith("get") || methods[i].getName().startsWith("is"))
						&& methods[i].getReturnType().getName().equals("void")==false
						&& methods[i].getParameterTypes().length == 0 
						&& (Modifier.isPrivate(methods[i].getModifiers()) == false) 
						&& (methods[i].getDeclaringClass().getName().equals("java.lang.Object") == false)) {
					
					// Property names keep their initial capital: getName gives "Name" and isActive
					// gives "Active". A method named just "get" gives "".
					String name = methods[i].getName().substring(3);
					if (methods[i].getName().startsWith("is"))
						name = methods[i].getName().substring(2);
					gettersMap.put(name, methods[i]);				  
					// An empty setter list is registered so both maps hold the name. The
					// write-only pass skips it because gettersMap also contains the name.
					if (!settersMap.containsKey(name))
						settersMap.put(name, new ArrayList<Method>());
				}
				else if  (methods[i].getName().startsWith("set") && methods[i].getReturnType().getName().equals("void")
						&& methods[i].getParameterTypes().length == 1 
						&& (Modifier.isPrivate(methods[i].getModifiers()) == false)) {
					
					String name = methods[i].getName().substring(3);					
					Class clsType = methods[i].getParameterTypes()[0];  
					// Overloaded setters of one name collect in a single list.
					List<Method> setterTypes = settersMap.get(name);
					if (setterTypes == null) {
						setterTypes = new ArrayList<Method>();
						settersMap.put(name, setterTypes);
					}
					setterTypes.add(methods[i]);						
				}					
			}
		    Iterator<Entry<String, Method>> gettersIterator = gettersMap.entrySet().iterator();
		    while(gettersIterator.hasNext()) {
		        Entry<String, Method> entry = gettersIterator.next();
		        String name = entry.getKey();
				Method entryMethod =  entry.getValue();
				Class getType = entryMethod.getReturnType(); 
				JavaLangClass type = new JavaLangClass(getType, m_reflectMgr);
			    JavaLangAttribute mapAttr = new JavaLangAttribute(name, type, this,  entryMethod.getModifiers());
				// Writable only if some setter's parameter type name equals the getter's return
				// type name. For example, getCount():int with setCount(Integer) stays read-only.
				boolean isReadOnly = true;
				boolean isWritable = false;
				if (settersMap.get(name) != null) {
					List<Method> setMethods =  settersMap.get(name);
					Class setType = null;
					for (Method setMethod : setMethods) {
						setType  = setMethod.getParameterTypes()[0];
						if (setType.getName().equals(getType.getName())) {
							isWritable = true;
						}
					}					
				}
				if (isReadOnly && !isWritable) {
					mapAttr.setReadOnly();
				}
			  // Collection-typed attributes also get an element type, taken from generics or from
			  // an ElementType attachment.
			  if (Collection.class.isAssignableFrom(getType)) {
				  setAtrElementType(mapAttr,entryMethod.getGenericReturnType());	
			  }
			  attrs.put(name, mapAttr);
		     }
		    
		    Iterator<Entry<String, List<Method>>> settersIterator = settersMap.entrySet().iterator();
		    while(settersIterator.hasNext()) {
		    	Entry<String, List<Method>> entry = settersIterator.next();
		        String name = entry.getKey();
		        // Names that have setters but no getter become write-only attributes. When
		        // overloaded, the first setter in the list fixes the type.
		        if (!gettersMap.containsKey(name)) {
		        	List<Method> entryMethodList =  entry.getValue();
		        	if (entryMethodList != null && entryMethodList.size() > 0) {
			        	Method setMethod =  entryMethodList.get(0);
			        	Class setType = setMethod.getParameterTypes()[0];
						JavaLangClass type = new JavaLangClass(setType, m_reflectMgr);
					    JavaLangAttribute mapAttr = new JavaLangAttribute(name, type, this,  setMethod.getModifiers());
						if (Collection.class.isAssignableFrom(setType)) {
							setAtrElementType(mapAttr,setMethod.getGenericParameterTypes()[0]);	
						  }
						mapAttr.setWriteOnly();
						attrs.put(name, mapAttr);
		        	}
		        }
		     }
			m_attrs = attrs.values().toArray(new JavaAttribute[attrs.size()]);
		}
		return m_attrs;
	}
	
    /**
     * Uses only the first type argument: List<String> gives "java.lang.String" and List<Map<K,V>>
     * gives "java.util.Map". Other argument kinds use their toString text cut before the first
     * '<'.
     */
    private void setAtrElementType(JavaLangAttribute mapAttr,Type genericType) {
    	String elementType = null;
		if (genericType instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
			if (args != null) {
				if (args[0] instanceof Class) {
					elementType = ((Class) args[0]).getName();
				}
				else {
					if (args[0] instanceof ParameterizedType) {
						Type rawType =  ((ParameterizedType) (args[0])).getRawType();
						if (rawType instanceof Class) {
							elementType = ((Class) rawType).getName();
						}
					}
					else {
						elementType = args[0].toString();
						if (elementType.indexOf('<')>0) {
							elementType = elementType.substring(0, elementType.indexOf('<'));
						}
					}
				}
			}
		}					  
		if (elementType == null) {
			// For raw types, the fallback is the ElementType attachment keyed by this attribute's
			// name. The result stays null if there is none.
			readFields();
			elementType = collections.get(mapAttr.getName());
		}
		mapAttr.setCollectionType(elementType);
    }

	/**
	 * Returns the methods of this class.
	 * <p>
	 * 
	 */
	public JavaMethod[] getMethods() {
		// Built once, with one wrapper per reflected method, including repeats inherited through
		// several paths.
		if (m_methods == null) {
			Method[] classMethods = getMethods(m_javaClass);
			m_methods = new JavaMethod[classMethods.length];
			for (int i = 0; i < classMethods.length; i++) {
				m_methods[i] = new JavaLangMethod(m_reflectMgr, classMethods[i]);

			}
		}
		return m_methods;
	}

	// add recursively methods from deeper ancestors
	private Method[] getMethods(Class cls){
		// Private declared methods are included. Nothing is de-duplicated, so a method reached
		// through both a superclass and an interface appears more than once.
		Method[] clsMth = cls.getDeclaredMethods();    
		List<Method> mthList = new ArrayList<Method>(Arrays.asList(clsMth));
        Class superClass = cls.getSuperclass();
        if(superClass != null){
        	Method[] superMth = getMethods(superClass);
            for (int i = 0; i < superMth.length; i++) {
                mthList.add(superMth[i]);
            }
        }
        // support for interface method
        Class[] interfaces = cls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Method[] intMth = getMethods(interfaces[i]);
            for (int j = 0; j < intMth.length; j++) {
                mthList.add(intMth[j]);
            }
        }
		return mthList.toArray(new Method[mthList.size()]);
    }
	
	/**
	 * Returns the binary name of this class. See
	 * {@link Class#getName()
	 * Class.getName()}.
	 * <p>
	 * 
	 */
	public String getBinaryName() {
		return m_javaClass.getName();
	}

	/**
	 * Returns the name of this class. For example, the name of
	 * <code>com.mellano.xyz.A.B</code> is <code>com.mellano.xyz.A.B</code> see
	 * {@link JavaClass#getName()} and the Java
	 * Reflection API
	 * <code>java.lang.Class#getName()<code> method.
	 * <p>
	 * 
	 */
	public String getName() {
		return getClassName(m_javaClass);
	}

	/**
	 * Arrays and nested classes use source-style names: String[][] gives "java.lang.String[][]"
	 * and a.B$C gives "a.B.C". getBinaryName keeps the '$'.
	 */
	private String getClassName(Class cls){
		if (cls.isArray()) {
            return getClassName(cls.getComponentType()) + "[]";
        }
        return cls.getName().replace('$', '.');        	
	}

	/**
	 * Returns the implemented interfaces this class implements.
	 * <p>
	 * 
	 */
	public JavaClass[] getInterfaces() {
		// Collects only interfaces declared directly by this class and its superclasses, not their
		// super-interfaces. Repeats are kept.
		if (m_interfaceClasses == null) {
			ArrayList<JavaClass> interfaces = new ArrayList<JavaClass>();
			
			for (Class currClass=m_javaClass; currClass!=null; 
			currClass=currClass.getSuperclass()){
			    Class[] clss = currClass.getInterfaces();
			    for (int i = 0; i < clss.length; i++) {
			        interfaces.add(m_reflectMgr.getNamedClass(clss[i].getName())); 
			    }
			}
			m_interfaceClasses = interfaces.toArray(new JavaClass[interfaces.size()]);
		}
		return m_interfaceClasses;
	}

	/**
	 * Returns the super class of this class.
	 * <p>
	 * 
	 */
	public JavaClass getSuperclass() {
		// Stays null for Object, interfaces and primitives, so for those the lookup is repeated on
		// every call.
		if (m_superCls == null) {
			Class javaSuper = m_javaClass.getSuperclass();
			if (javaSuper != null){
				m_superCls = m_reflectMgr.getNamedClass( javaSuper.getName());
			}
		}
		return m_superCls;
	}

	protected void readFields() {
		// ElementType attachments are keyed by entity name (the attribute) into collections. All
		// others are keyed by attachment name into attachments.
		if (attachments == null || collections == null) {
			attachments = new HashMap<String, String>();
			collections = new HashMap<String, String>();
			Collection<mellano.epi.reflect.Attachment> col = BcelAttachment
					.findAttachments(m_javaClass);
			Iterator<mellano.epi.reflect.Attachment> it = col.iterator();
			while (it.hasNext()) {
				mellano.epi.reflect.Attachment att = it.next();
				String key = att.getEntityName();
				String entity = att.getName();
				String value = att.getValue();
				if (entity.equalsIgnoreCase("ElementType")) {
					// we store only the first occurrence of the attribute
					if (!collections.containsKey(key)) {
						collections.put(key, value);
					}
				} else {
					// we store only the first occurrence of the attribute
					if (!attachments.containsKey(entity)) {
						attachments.put(entity, value);
					}
				}
			}
		}
	}

	/**
	 * Returns all the attachments of this class. if there are no attachments it
	 * returns an empty array.
	 * <p>
	 * 
	 */
	public Attachment[] getAttachments() {
		// One Attachment per distinct name, in HashMap order.
		readFields();
		Set<String> setKeys = attachments.keySet();
		Attachment[] attArray = new Attachment[setKeys.size()];
		Iterator<String> it = setKeys.iterator();
		int i = 0;
		while (it.hasNext()) {
			String attKey = it.next();
			String attValue = attachments.get(attKey);
			Attachment att = new Attachment(attKey, attValue);
			attArray[i++] = att;
		}
		return attArray;
	}

	/**
	 * Returns all the attachments of this class for the specified entity name
	 * (there can be many attachments to one entity). if there are no
	 * attachments it returns an empty array.
	 * <p>
	 * 
	 */
	public Attachment[] getAttachments(String entityName) {
		// The array holds at most one element, since readFields keeps only the first value per
		// name.
		readFields();
		String value = attachments.get(entityName);
		Attachment[] attArray;
		if (value != null) {
			attArray = new Attachment[1];
			attArray[0] = new Attachment(entityName, value);
		} else
			attArray = new Attachment[0];
		return attArray;
	}

	/**
	 * Returns the attribute with the name <code>attributeName</code>. if not
	 * exist returns null.
	 * <p>
	 * 
	 */
	public JavaAttribute getAttribute(String attributeName) {
		// The pseudo names "[Class]" and "[this]" and data paths are checked before ordinary
		// attributes. A null name returns null.
		if (attributeName != null) {
			if (attributeName.equals("[Class]"))
				return getClassAtr();
			else if (attributeName.equals("[this]"))
				return getThisAtr();
			else if (DataMapRepositoryUtil.isDataPath(attributeName))
				return getDataPathAtr(attributeName);
			JavaAttribute[] tmpAttrs = getAttributes();
			for (int i = 0; i < tmpAttrs.length; i++) {
				if (tmpAttrs[i].getName().equals(attributeName))
					return tmpAttrs[i];
			}
		}
		return null;
	}
	
	/**
	 * Walks a colon-separated path one attribute per token, so "a:b" returns attribute b of a's
	 * type. The result is null as soon as a step is missing, or when the path has no tokens.
	 */
	public JavaAttribute getDataPathAtr(String dataPath) {
		JavaClass cls = this;
		JavaAttribute atr = null;
		StringTokenizer st = new StringTokenizer(dataPath, ":");
		while (st != null && st.hasMoreTokens()) {
			String atrName = st.nextToken();
			atr = cls.getAttribute(atrName);
			if (atr == null) {
				break;
			}
			cls = atr.getType();
		}
		return atr;
	}

	/**
	 * Returns the Java reflection modifiers<code>int</code> of this class.
	 * <p>
	 * 
	 */
	public int getModifiers() {
		return m_javaClass.getModifiers();
	}

	/**
	 * Returns true if the class is Java primitive, such as boolean, int, etc.
	 * <p>
	 * 
	 */
	public boolean isPrimitive() {
		return m_javaClass.isPrimitive();
	}

	/**
	 * Returns true if this is primitive class, including object primitives
	 * (such as Boolean, Double, etc.).
	 * <p>
	 * 
	 */
	public boolean isPrimitiveClass() {
		// Java primitives always qualify. Wrapper types are decided by the manager.
		if (m_javaClass.isPrimitive() || m_reflectMgr.isPrimitiveClass(this)) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true if this type is an array type.
	 * <p>
	 * 
	 */
	public boolean isArray() {
		return m_javaClass.isArray();
	}
	
	/**
	 *  @return true if the class is assignable to java.util.Collection or java.util.Set types,
	 *  or their sub types such as List, etc.
	 */	 
	public boolean isCollection() {
		return Collection.class.isAssignableFrom(m_javaClass);
	}

	/**
	 * Returns true if this type is enum type
	 * <p>
	 * 
	 */
	public boolean isEnum() {
		return AttributeType.isEnum(m_javaClass);
	}
	
	/**
	 * 
	 * @param cls
	 * @return true if this class is super of the passed class.
	 */
	public boolean isAssignableFrom(JavaClass cls) {
		// Only JavaLangClass arguments can match; any other JavaClass implementation gives false.
		if (cls != null && cls instanceof JavaLangClass){
			return m_javaClass.isAssignableFrom(((JavaLangClass)cls).m_javaClass);
		}	
		return false;
	}	
	
	public JavaClass getDeclaringClass() {
		Class cls = m_javaClass.getDeclaringClass();
		if (cls != null){
			return m_reflectMgr.getNamedClass(cls.getName());
		}
		return null;
	}

	public JavaMethod[] getMethodsByName(String methodName) {
		JavaMethod[] mthds = getMethods();		
		List<JavaMethod> mthdL = new ArrayList<JavaMethod>();


		if (methodName != null) {
			for (int i = 0; i < mthds.length; i++) {
				if (mthds[i].getName().equals(methodName)) {
					mthdL.add(mthds[i]);
				}
			}
		}
		return (JavaMethod[]) mthdL.toArray(new JavaMethod[0]);
	}

	public JavaClass getComponentType() {
		Class cls = m_javaClass.getComponentType();
		if (cls != null){
			return m_reflectMgr.getNamedClass(cls.getName());
		}
		return null;
	}
	
	
	public JavaMethod getMethodFromSignature(String methodName, String methodSignature){
		return ReflectionUtil.getMethodFromSignature(this, methodName, methodSignature);
	}

	/**
	 * Indicates whether this JavaClass is equal to the specified object.
	 * <p>
	 * 
	 */
	public boolean equals(Object obj) {
		// Equality and hashCode depend only on the described Class, so wrappers built separately
		// for the same class compare equal.
		if (obj != null && obj instanceof JavaLangClass){
			return m_javaClass.equals(((JavaLangClass)obj).m_javaClass);
		}
		return false;
	}

	/**
	 * Returns the hashCode of this JavaClass.
	 * <p>
	 * 
	 */
	public int hashCode() {
		return m_javaClass.hashCode();
	}

	/**
	 * Returns the name of this JavaClass.
	 * 
	 */
	public String toString() {
		return getName();		
	}
	
	/**
	 * @return the described Java language class.
	 */
	public Class getDescribedClass(){
		return m_javaClass;
	}

	public boolean isVoid() {
		if (m_javaClass.getName().equals(Void.TYPE.getName()))
			return true;
		else
			return false;
	}

	/*get Getter method for property */
	public JavaMethod getGetter(String atrName) {
		// The first match in getMethods order wins, and private methods count here. atrName is
		// compared with the capitalized suffix, e.g. "Name" for getName.
		Method[] methods = getMethods(m_javaClass);
		for (Method mthd : methods) {
			String mthdName = null;
			if (mthd.getName().startsWith("get") && mthd.getName().length() > 3) {
				mthdName = mthd.getName().substring(3);
			} else if (mthd.getName().startsWith("is") && mthd.getName().length() > 2) {
				mthdName = mthd.getName().substring(2);    
			}
			if (mthdName != null && mthdName.equals(atrName) 
					&& mthd.getReturnType().getName().equals(Void.TYPE.getName()) == false 
					&& mthd.getParameterTypes().length == 0) {
				return new JavaLangMethod(m_reflectMgr,mthd);
			}
		}
		return null;
	}

	/*get Setter method for property */
	public JavaMethod getSetter(String atrName) {
		// Returns the first void one-argument setX, whatever its parameter type.
		Method[] methods = getMethods(m_javaClass);
		for (Method mthd : methods) {
			String mthdName = null;
			if (mthd.getName().startsWith("set") && mthd.getName().length() > 3) {
				mthdName = mthd.getName().substring(3);
			}

			if (mthdName != null && mthdName.equals(atrName)
					&& mthd.getReturnType().getName().equals(Void.TYPE.getName()) == true
					&& mthd.getParameterTypes().length == 1) {
				return new JavaLangMethod(m_reflectMgr,mthd);
			}
		}
		return null;
	}

	public String getPrimaryKeyName() {
		readFields();
		return attachments.get("PrimaryKey");
	}

	public boolean isInterface() {
		return  m_javaClass.isInterface();
	}
	
	/**
	 * @return true if class is assignable to mellano.epi.domains.EncodedStringType$EncodedString
	 */
	public boolean isEncodedString(){
		JavaClass encodedStrigCls = m_reflectMgr.getNamedClass(m_encodedStrClsNameCN);
		return encodedStrigCls.isAssignableFrom(this);
	}
	
	/** @return the reflection manager */
	public ReflectionManager getReflectionManager(){
		return m_reflectMgr;
	}
	
	/**
	 * Returns pseudo class attribute for "[Class]" name. 
	 */
	public JavaAttribute getClassAtr() {
		// Created on the first call and reused afterwards by every instance.
		if (classClass == null) {
			classClass = new JavaLangClass(Class.class, m_reflectMgr);
			
		}
		return new JavaLangAttribute("[this]", classClass, this, getModifiers());
	}
	
	/**
	 * Returns pseudo class attribute for "[this]" name. 
	 */
	public JavaAttribute getThisAtr() {
		return new JavaLangAttribute("[this]", this, this, getModifiers());
	}
}
