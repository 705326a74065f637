package com.mellano.aif.reflect;

import mellano.epi.lock.Lockable;
import mellano.epi.reflect.AbstractBusinessObject;
import mellano.epi.reflect.AbstractObjectCache;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.ObjectCache;

import java.util.Map;

public class BcelAttachment {
    /**
     * JVM field descriptor for String, "Ljava/lang/String;", compared against BCEL field
     * signatures.
     */
    private static final String stringType = ("L" + java.lang.String.class.getName()
                                              + ";").replace('.', '/');

    /**
      * Enumerate all of the attachments defined by the specified class and its interfaces.
      * It is a good idea to cache or memoize the result of this function for performance.
      * @param cls Class to find the attachments from.
      * @return Collection of the attachment objects.
      */
    public static java.util.Collection<mellano.epi.reflect.Attachment> findAttachments(Class cls) {
        return mellano.epi.reflect.Attachment.findAttachments(cls, BcelAtchLoader.loader);
    }

    /**
     * Enumerate all of the attachments for the specified entity name, defined by the specified
     * class and its interfaces.
     * It is a good idea to cache or memoize the result of this function for performance.
     * @param cls Class to find the attachments from.
     * @param entityName Specifies the entity name.
     * @return Collection of the attachment objects.
     */
    public static java.util.Collection<mellano.epi.reflect.Attachment> findAttachments(Class cls, String entityName) {
        return mellano.epi.reflect.Attachment.findAttachments(cls, entityName, BcelAtchLoader.loader);
    }


  /**
   * Lookup an application specific serial version UID read from the class file.
   * Returns null if the class declares none.
   * @param   clazz the Class which needs an application specific serial version UID
   * @return  the application specific serial version UID
   */
  public static String getSerialVersionUID(java.lang.Class clazz) {
    findAttachments(clazz); // populates the serial version UID map
    return BcelAtchLoader.loader.getSerialVersionUID(clazz);
  }

    /**
     * Reads class files through BCEL and, while scanning, records each class's serialVersionUID
     * constant keyed by class name. One shared instance holds the map, and entries are only ever
     * added.
     */
    private static class BcelAtchLoader extends mellano.epi.reflect.Attachment.AtchLoader {
        private Map<String, String> m_ClsNameToSerialVersionUid;

        public BcelAtchLoader() {
            this.m_ClsNameToSerialVersionUid = new java.util.HashMap<String, String>();
        }

        public static BcelAtchLoader loader = new BcelAtchLoader();

        /*@ Return the constant value of the given BCEL field.
          * @return the field value without the surrounding quotes.
          */
        protected String getFieldValue(Object fieldObj) {
            // Callers must pass a BCEL Field that carries a ConstantValue attribute.
            org.apache.bcel.classfile.Field f = (org.apache.bcel.classfile.Field) fieldObj;
            org.apache.bcel.classfile.ConstantValue value = f.getConstantValue();
            String str = value.toString();
            // Out puts the value of the field with quotes around it. " ". This removes the Quotes.
            str = str.substring(1, (str.length() - 1));
            return ( String ) str;
        }
        /*@ Return Fields that we want to be treated as attachments.
          * @param realCls is the class whose attachments are loaded.
          * @return a collection of the Attachments.
          */
        public java.util.Collection<mellano.epi.reflect.Attachment> loadAttachments(java.lang.Class realCls) {
            java.util.Collection<mellano.epi.reflect.Attachment> c = new java.util.ArrayList<mellano.epi.reflect.Attachment>();
            return loadAttachments(realCls.getName(), c);
        }

        /*@ Return Fields that we want to be treated as attachments.
          * @param clsName is a string representing the name of the Class to be loaded.
          * @param c is the Collection of Attachment objects.
          * @return the collection of Attachment objects.
          */
        public java.util.Collection<mellano.epi.reflect.Attachment> loadAttachments(String clsName, java.util.Collection<mellano.epi.reflect.Attachment> c) {
            org.apache.bcel.classfile.JavaClass cls = null;
            try {
                // A class BCEL cannot find ends this branch, and whatever was collected so far is
                // returned unchanged.
                cls = org.apache.bcel.Repository.lookupClass(clsName);
            } catch (java.lang.ClassNotFoundException cnfe) {
                return c;
            }
            if (cls == null) {
                return c;
            }
            // BCEL's class name is used both for the stop list below and as the serialVersionUID
            // map key.
            clsName = cls.getClassName();
            // Framework base types and Object stop the walk, so their constants are never
            // collected and their supertypes are never visited.
            if (clsName.equals(BusinessObject.class.getName())
                || clsName.equals( AbstractBusinessObject.class.getName() )
                || clsName.equals(AbstractObjectCache.class.getName())
                || clsName.equals(ObjectCache.class.getName())
                || clsName.equals(Lockable.class.getName())
                || clsName.equals(Object.class.getName())) {
                return c;
            }

            // Find all java.lang.String final static fields
            org.apache.bcel.classfile.Field[] fields = cls.getFields();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].isStatic() && fields[i].isFinal()
                    && fields[i].getSignature().equals(BcelAttachment.stringType)) {
                    org.apache.bcel.classfile.Field f = (org.apache.bcel.classfile.Field) fields[i];
                    String name = f.getName();
                    mellano.epi.reflect.Attachment atch = createAtchFromFieldName(name, f);
                    if (atch != null) {
                        c.add(atch);
                    }
                }
                // Checked for every field whatever its type; the stored value is the
                // ConstantValue's text, not a parsed long.
                if ("serialVersionUID".equals(fields[i].getName())) {
                    org.apache.bcel.classfile.ConstantValue cv = fields[i].getConstantValue();
                    if (cv != null) m_ClsNameToSerialVersionUid.put(clsName, cv.toString());
                }
            }

            // Embed recursively all of the attachments declared in the super class and interfaces
            String[] interfaces = cls.getInterfaceNames();
            // Interfaces are walked before the superclass, so their attachments come first in c.
            // An interface reachable by several paths is scanned each time it is reached.
            for (int ndx = 0; ndx < interfaces.length; ndx++) {
                loadAttachments(interfaces[ndx], c);
            }
            // In the class file format interfaces also name java.lang.Object as superclass, and
            // the stop list above ends that walk.
            if (cls.getSuperclassName() != null) {
                loadAttachments(cls.getSuperclassName(), c);
            }
            return c;
        }

        /**
         * Lookup an application specific serial version UID read from the class file.
         * Returns null if none has been recorded for the class.
         * @param   clazz the Class which needs an application specific serial version UID
         * @return  the application specific serial version UID
         */
        public String getSerialVersionUID(java.lang.Class clazz) {
            // Null until a class of that name has been scanned and found to have a
            // serialVersionUID constant.
            return (String) m_ClsNameToSerialVersionUid.get(clazz.getName());
        }
    } // End of class BcelAtchLoader
}
