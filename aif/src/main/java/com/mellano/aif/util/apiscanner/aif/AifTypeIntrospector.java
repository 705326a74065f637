/*
 * Resolves types against a FileRepository first, loading each name as a DataType or else an
 * EnumType, and falls back to a delegate introspector, a JavaBeanIntrospector unless replaced,
 * when there is no repository or the name is not found there. Each method loads the model object
 * afresh through loadDt. getBaseType resolves the base name through getType, so a base type can
 * itself come from the delegate. Repository types yield new Type(name, false) and AdtProperty
 * lists built from their fields.
 */
package com.mellano.aif.util.apiscanner.aif;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.PrimaryModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.AdtGenUtil;
import com.mellano.aif.tools.ArgUtil;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeIntrospector;
import com.mellano.aif.util.apiscanner.TypeProperty;
import com.mellano.aif.util.apiscanner.java.JavaBeanIntrospector;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * AifTypeIntrospector provides AIF specific DataType and EnumType introspection functionalities.
 * If the type is not  an ADT, the introspection is delegated to another instrospector.  By default it is
 * JavaBeanIntrospector.
 */
public class AifTypeIntrospector implements TypeIntrospector {
    protected FileRepository rep;
    protected TypeIntrospector delegateIntrospector =
            new JavaBeanIntrospector();

    public AifTypeIntrospector(FileRepository rep) {
        this.rep = rep;
    }

    /**
     * @see TypeIntrospector#getType(java.lang.String)
     */
    public Type getType(String typeName) throws IntrospectionException {
        Type res = null;
        if (rep != null) {
            String tname = typeName;
            // Strips every array layer, so the repository is searched by element type name; the
            // Type built below carries the stripped name, while the delegate still receives the
            // original name.
            while (AdtGenUtil.isArray(tname)) {
                tname = AdtGenUtil.stripArray(tname);
            }
            PrimaryModelObject dt = loadDt(tname);
            if (dt != null) {
                res = new Type(tname, false);
            }
        }

        // Reached when rep is null or neither a DataType nor an EnumType of that name could be
        // loaded.
        if (res == null) {
            res = delegateIntrospector.getType(typeName);
        }

        return res;
    }

    /**
     * @see TypeIntrospector#getBaseType(com.mellano.aif.util.apiscanner.Type)
     */
    public Type getBaseType(Type type) throws IntrospectionException {
        Type res = null;
        PrimaryModelObject dt = null;
        if (rep != null) {
            dt = loadDt(type.getName());

            if (dt != null) {
                String baseTypeName = null;
                if (dt instanceof DataType) {
                    baseTypeName = ((DataType) dt).getBaseType();
                } else if (dt instanceof EnumType) {
                    baseTypeName = ((EnumType) dt).getBaseType();
                }

                // A null or empty base name, as ArgUtil.isEmptyStr judges it, means the repository
                // type has no base.
                if (!ArgUtil.isEmptyStr(baseTypeName)) {
                    res = getType(baseTypeName);
                }
            }
        }

        // Keyed on dt, not res: a repository type without a base returns null instead of asking
        // the delegate.
        if (dt == null) {
            res = delegateIntrospector.getBaseType(type);
        }

        return res;
    }

    /**
     * @see TypeIntrospector#getProperties(com.mellano.aif.util.apiscanner.Type)
     */
    public List<TypeProperty> getProperties(Type type)
            throws IntrospectionException {
        List<TypeProperty> res = null;
        if (rep != null) {
            PrimaryModelObject dt = loadDt(type.getName());
            if (dt != null) {
                res = new ArrayList<TypeProperty>();
                // An EnumType leaves res as an empty list, not null, so the delegate is skipped
                // and the enum reports no properties.
                if (dt instanceof DataType) {
                    DataType adt = (DataType) dt;
                    Field[] fields = adt.getFields();
                    for (Field field : fields) {
                        // The field's type string is passed unchanged, so AdtProperty.isIndexed
                        // can see an array form in it.
                        TypeProperty tp = new AdtProperty(adt, field.getType(), field.getName());
                        res.add(tp);
                    }
                }
            }
        }

        if (res == null) {
            res = delegateIntrospector.getProperties(type);
        }

        return res;
    }

    public TypeIntrospector getDelegateIntrospector() {
        return delegateIntrospector;
    }

    public void setDelegateIntrospector(TypeIntrospector delegateIntrospector) {
        this.delegateIntrospector = delegateIntrospector;
    }

    /**
     * Loads a data type or enum type by the name.
     *
     * @param name of the type to load.
     * @return the data-type wrapped in PrimaryModelObject or null.
     */
    private PrimaryModelObject loadDt(String name) {
        // DataType is tried first; a RepositoryException or null result moves on to EnumType, and
        // failure of both returns null, which the callers read as "not a repository type".
        PrimaryModelObject res = null;
        if (rep != null) {
            try {
                res = rep.loadDataType(name);
            } catch (RepositoryException e) {
                // not a data type, try enum type next
            }
            if (res == null) {
                try {
                    res = rep.loadEnumType(name);
                } catch (RepositoryException e) {
                    // not an enum type either
                }
            }
        }
        return res;
    }
}
