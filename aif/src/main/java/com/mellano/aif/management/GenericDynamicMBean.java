/*
 * Exposes a subclass to JMX by reflection. Attribute reads call a declared get<Name> method;
 * attribute writes call set<Name> only after checking the registered attribute metadata;
 * operations call the declared method whose parameter types match the given type names. Subclasses
 * fill the operation, attribute, constructor and notification tables through the protected add
 * methods, and getMBeanInfo turns the current tables into a fresh MBeanInfo on each call. Any
 * reflective failure is logged and rethrown as AifManagementException, with the class name and
 * member name in the message.
 */
package com.mellano.aif.management;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.util.ClassUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ReflectionException;

/**
 * A MBean implementation:
 *
 * - implements DynamicMBean that essentially allows the container to know desc, accessor modes, etc.
 * - extends NotificationBroadcasterSupport that allows for notifications from the MBean
 * - a place to hold (describe) the notifications
 * - a place to hold (describe) the attributes
 *
 */
public class GenericDynamicMBean extends NotificationBroadcasterSupport implements DynamicMBean {

    /**
     * Rebuilt on every getMBeanInfo call, so it always reflects the tables as they are at that
     * moment.
     */
    protected MBeanInfo m_MbeanInfo = null;
    /**
     * Keyed by attribute name, so a second addMBeanAttribute with the same name replaces the
     * first. setAttribute consults this table; getAttribute does not.
     */
    protected Hashtable m_Attributes = new Hashtable();
    protected Hashtable m_Notifications = new Hashtable();
    /**
     * Keyed by the Constructor object itself, so each distinct constructor gets its own entry.
     */
    protected Hashtable m_Constructors = new Hashtable();
    /**
     * Keyed by operation name only, so among overloads registered under one name just the last one
     * added is kept.
     */
    protected Hashtable m_Operations = new Hashtable();
    protected String m_Description = "AIF MBean";
    /**
     * Reported as the MBean class name and used as the prefix in error messages; stays empty until
     * setMBeanInfoName receives a non-null value.
     */
    protected String m_ClassName = "";

    private static final String LOGGER_NAME = GenericDynamicMBean.class.getName();
    private static final Logger LOGGER = Logger.getLogger(LOGGER_NAME);


    /**
     * Sets the MBean description; null is ignored.
     */
    public void setDescription(String desc) {
        if (desc != null) {
            m_Description = desc;
        }
    }

    /**
     * A null argument leaves the previous class name in place.
     */
    public void setMBeanInfoName(String clsName) {
        if (clsName != null) {
            m_ClassName = clsName;
        }
    }

    /**
     * DynamicMBean:
     * Default implementation calls the declared "get" + name method through reflection.
     * Subclasses may override it with their own accessor handling.
     */
    public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Object returnObj = null;
        Class c = getClass();
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, so a
            // getter inherited from a superclass is not found. Example: the name Count looks up
            // getCount() with no parameters.
            Method m = c.getDeclaredMethod("get" + name, (Class[]) null);
            returnObj = m.invoke(this, (Object[]) null);
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError"), e);
            // Every failure, including a missing getter or a getter that throws, surfaces as the
            // runtime AifManagementException rather than as the checked JMX exceptions in the
            // signature.
            throw new AifManagementException(LStr.make("expAifMBeanError", m_ClassName + ":" + name), e);
        }

        return returnObj;
    }

    /**
     * DynamicMBean:
     * Reads each attribute through {@link #getAttribute(String)}.
     */
    public AttributeList getAttributes(String[] names) {


        AttributeList aList = new AttributeList();
        // The first attribute that fails aborts the whole call, and no partial list is returned.
        for (int i = 0; i < names.length; i++) {
            try {
                aList.add(new Attribute(names[i], getAttribute(names[i])));
            } catch (Exception e) {
                LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError"), e);
                throw new AifManagementException(LStr.make("expAifMBeanError", m_ClassName + ":" + names[i]), e);
            }
        }
        return aList;
    }


    /**
     * DynamicMBean: rebuilds and returns the MBean info.
     */
    public MBeanInfo getMBeanInfo() {
        buildDynamicMBeanInfo();
        return m_MbeanInfo;
    }


    /**
     * DynamicMBean: invokes the declared method matching the name and signature through reflection.
     */
    public Object invoke(String method, Object[] args, String[] types) throws MBeanException, ReflectionException {
        Object returnObj = null;
        try {

            Class c = getClass();
            Class[] sig = null;
            // When types is null, sig stays null, which getDeclaredMethod treats as a method with
            // no parameters.
            if (types != null) {
                sig = new Class[types.length];
                for (int i = 0; i < types.length; i++) {
                    sig[i] = ClassUtil.safeForName(types[i]);
                }
            }
            // Parameter classes must match the declared signature exactly; args are handed to
            // Method.invoke unchanged.
            Method m = c.getDeclaredMethod(method, sig);
            returnObj = m.invoke(this, args);
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError"), e);
            throw new AifManagementException(LStr.make("expAifMBeanError", m_ClassName + "." + method), e);
        }
        return returnObj;
    }


    /**
     * DynamicMBean:
     * Calls the declared "set" + name method for a registered, writable attribute.
     */
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        String name = attribute.getName();
        Object value = attribute.getValue();

        try {
            Class c = getClass();
            // Only an attribute registered through addMBeanAttribute as writable yields a type; a
            // read-only or unknown name gives null. Example: an attribute added with write=false
            // makes this null, so AttributeNotFoundException is thrown and then wrapped by the
            // catch below.
            String type = getType(name, false, true);
            if (type == null) {
                throw new AttributeNotFoundException(name);
            }
            // The setter is looked up with the class named by the attribute's registered type
            // string, so that string must name the setter's exact parameter type.
            Class[] types = new Class[]{ClassUtil.safeForName(type)};
            Method m = c.getDeclaredMethod("set" + name, types);

            Object[] args = new Object[]{value};
            m.invoke(this, args);
        } catch (Exception e) {
            LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError"), e);
            throw new AifManagementException(LStr.make("expAifMBeanError", m_ClassName + ":" + attribute.getName()), e);
        }
    }


    /**
     * DynamicMBean:
     * Sets each attribute through {@link #setAttribute(Attribute)}.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // Attributes are applied in list order and the loop stops at the first failure, leaving
        // the earlier ones already set. The input list is returned as given.
        Attribute[] atts = attributes.toArray(new Attribute[attributes.size()]);
        for (int i = 0; i < atts.length; i++) {
            Attribute a = atts[i];
            try {
                setAttribute(a);
            } catch (Exception e) {
                LOGGER.log(LogLevel.SEVERE, LStr.make("expAifMBeanError"), e);
                throw new AifManagementException(LStr.make("expAifMBeanError", m_ClassName + ":" + a.getName()), e);
            }
        }
        return attributes;
    }


    /**
     * paramNames and paramDescs must be at least as long as paramTypes. A null paramTypes
     * registers the operation with null parameters.
     */
    protected void addMBeanOperation(String name, String[] paramTypes, String[] paramNames, String[] paramDescs, String desc,
                                     String retType, int type) {

        MBeanParameterInfo[] params = null;
        if (paramTypes != null) {
            params = new MBeanParameterInfo[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++) {
                params[i] = new MBeanParameterInfo(paramNames[i], paramTypes[i], paramDescs[i]);
            }
        }
        addMBeanOperation(name, desc, params, retType, type);
    }

    protected void addMBeanOperation(String name, String desc, MBeanParameterInfo[] params, String retType, int type) {
        m_Operations.put(name, new MBeanOperationInfo(name, desc, params, retType, type));
    }


    protected void addMBeanAttribute(String name, String type, String desc, boolean read, boolean write, boolean is) {
        m_Attributes.put(name, new MBeanAttributeInfo(name, type, desc, read, write, is));
    }


    protected void addMBeanConstructor(Constructor cons, String desc) {
        m_Constructors.put(cons, new MBeanConstructorInfo(desc, cons));
    }


    // Notification info is only descriptive; it doesn't enforce anything.
    protected void addMBeanNotification(String[] notifyTypes, String name, String desc) {
        // Keyed by name, so a later notification with the same name replaces the earlier one.
        m_Notifications.put(name, new MBeanNotificationInfo(notifyTypes, name, desc));
    }


    private void buildDynamicMBeanInfo() {
        // Each array is sized to its table, so Vector.copyInto fills it exactly. Element order
        // follows the Hashtable's iteration order, which is unspecified.
        MBeanOperationInfo[] ops = new MBeanOperationInfo[m_Operations.size()];
        copyInto(ops, m_Operations);
        MBeanAttributeInfo[] atts = new MBeanAttributeInfo[m_Attributes.size()];
        copyInto(atts, m_Attributes);
        MBeanConstructorInfo[] cons = new MBeanConstructorInfo[m_Constructors.size()];
        copyInto(cons, m_Constructors);
        MBeanNotificationInfo[] notify = new MBeanNotificationInfo[m_Notifications.size()];
        copyInto(notify, m_Notifications);

        m_MbeanInfo = new MBeanInfo(m_ClassName, m_Description, atts, cons, ops, notify);
    }


    private void copyInto(Object[] array, Hashtable table) {
        Vector temp = new Vector((table.values()));
        temp.copyInto(array);
    }


    /**
     * Returns the registered type only when every requested kind of access is allowed. Passing
     * false for both read and write accepts any registered attribute.
     */
    private String getType(String attName, boolean read, boolean write) {
        String retStr = null;
        boolean allowed = true;
        if (m_Attributes.containsKey(attName)) {
            MBeanAttributeInfo temp = (MBeanAttributeInfo) m_Attributes.get(attName);
            if (read && !temp.isReadable()) {
                allowed = false;
            }
            if (write && !temp.isWritable()) {
                allowed = false;
            }

            if (allowed) {
                retStr = temp.getType();
            }
        }

        return retStr;
    }
}
