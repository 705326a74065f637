/*
 * JAXB binding of the jaxws-descriptor XML document, read and written by field. It holds an EJB
 * reference, the Java and implementation classes, an implementation factory, the operations with
 * their parameter classes, and extra classes. Class values are kept as Class objects and converted
 * to and from strings by Adapter1, except impl-factory, which goes through Adapter2's ImplFactory
 * checks. Lists are created lazily by their getters and have no setters, so callers add to the
 * returned live list.
 */
package com.mellano.aif.tools.java2jaxws.descriptor;

import com.mellano.aif.tools.java2jaxws.ImplFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** 
 * JAXB binding of the jaxws-descriptor document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ejb", "javaClass", "implClass", "implFactory", "operation", "extraClass" })
@XmlRootElement(name = "jaxws-descriptor")
public class JaxwsDescriptor
{
	// No annotation, so with field access it binds to an element named ejb.
	protected Ejb ejb;
    // type = String.class makes the XML side a string, and Adapter1 resolves that name to a Class
    // during unmarshalling.
    @XmlElement(name = "java-class", type = java.lang.String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    protected Class javaClass;
    @XmlElement(name = "impl-class", type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    protected Class implClass;
    // Adapter2 rather than Adapter1, so a named class that is not an ImplFactory fails
    // unmarshalling instead of being stored.
    @XmlElement(name = "impl-factory", type = String.class)
    @XmlJavaTypeAdapter(Adapter2.class)
    protected Class<? extends ImplFactory> implFactory;
    // Unannotated list field, so it maps to repeated operation elements kept in document order.
    protected List<JaxwsDescriptor.Operation> operation;
    // On a List field the adapter applies per item, giving one extra-class string element per
    // Class.
    @XmlElement(name = "extra-class", type = String.class)
    @XmlJavaTypeAdapter(Adapter1.class)
    protected List<Class> extraClass;

    public Ejb getEjb()
    {
        return ejb;
    }

    public void setEjb(Ejb value)
    {
        this.ejb = value;
    }

    public Class getJavaClass()
    {
        return javaClass;
    }

    public void setJavaClass(Class value)
    {
        this.javaClass = value;
    }

    public Class getImplClass()
    {
        return implClass;
    }

    public void setImplClass(Class value)
    {
        this.implClass = value;
    }

    public Class<? extends ImplFactory> getImplFactory()
    {
        return implFactory;
    }

    public void setImplFactory(Class<? extends ImplFactory> value)
    {
        this.implFactory = value;
    }

    // Creates the list on first use; with no setter, callers add operations through this live
    // reference.
    public List<JaxwsDescriptor.Operation> getOperation()
    {
        if (operation == null)
        {
            operation = new ArrayList<JaxwsDescriptor.Operation>();
        }
        return this.operation;
    }

    public List<Class> getExtraClass()
    {
        if (extraClass == null)
        {
            extraClass = new ArrayList<Class>();
        }
        return this.extraClass;
    }


    // EJB reference whose three children are all required and appear in the order jndi-name,
    // home-class, remote-class; both class elements go through Adapter1.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"jndiName", "homeClass", "remoteClass"})
    public static class Ejb
    {
        @XmlElement(name = "jndi-name", required = true)
        protected String jndiName;
        @XmlElement(name = "home-class", required = true, type = String.class)
        @XmlJavaTypeAdapter(Adapter1.class)
        protected Class homeClass;
        @XmlElement(name = "remote-class", required = true, type = String.class)
        @XmlJavaTypeAdapter(Adapter1.class)
        protected Class remoteClass;

        public String getJndiName()
        {
            return jndiName;
        }

        public void setJndiName(String value)
        {
            this.jndiName = value;
        }

        public Class getHomeClass()
        {
            return homeClass;
        }

        public void setHomeClass(Class value)
        {
            this.homeClass = value;
        }

        public Class getRemoteClass()
        {
            return remoteClass;
        }

        public void setRemoteClass(Class value)
        {
            this.remoteClass = value;
        }

    }

    // One operation: the name attribute is required, ws-name is optional, and the parameter
    // children are listed in document order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"parameter"})
    public static class Operation
    {
        protected List<JaxwsDescriptor.Operation.Parameter> parameter;
        @XmlAttribute(required = true)
        protected String name;
        @XmlAttribute(name = "ws-name")
        protected String wsName;

        public List<JaxwsDescriptor.Operation.Parameter> getParameter()
        {
            if (parameter == null)
            {
                parameter = new ArrayList<JaxwsDescriptor.Operation.Parameter>();
            }
            return this.parameter;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String value)
        {
            this.name = value;
        }

        public String getWsName()
        {
            return wsName;
        }

        public void setWsName(String value)
        {
            this.wsName = value;
        }

        // Holds only the parameter's class, written as the required class attribute; the field is
        // named clazz because class is a Java keyword.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Parameter
        {
            @XmlAttribute(name = "class", required = true)
            @XmlJavaTypeAdapter(Adapter1.class)
            protected Class clazz;

            public Class getClazz()
            {
                return clazz;
            }

            public void setClazz(Class value)
            {
                this.clazz = value;
            }
        }

    }

}
