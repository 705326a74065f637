/*
 * Holds one typed attribute value of an artifact, together with its metadata, the owning artifact
 * container and the artifact. String input is converted to a Java object by the metadata's basic
 * type, either at construction or through setValue(String), while setValue(Object) stores the
 * value unchanged. getEvaluatedValue hands the attribute to AttributeExpressionSupport so that
 * "#{...}" expressions are resolved against the container. getValidValues merges the metadata's
 * valid values with names read from the container through a "validValues" annotation, and may
 * assign a default value as a side effect.
 */
package com.mellano.aif.genmodel;

import mellano.jf.workenv.repository.BasicType;

import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.ModelObject;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Attribute extends ModelObject {

    private static final String DATE_XSD_PATTERN = "yyyy-MM-dd";
    private static final String DATETIME_XSD_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String ALL_FILTER = "ALL";
    private static final String SERVICES_FIELD = "services";

    protected Object                m_value;
    private AttributeMetadata       m_type;

    protected ArtifactContainer artifactContainer;
    protected Artifact artifact;

    /**
     * Only String values go through type conversion; any other object, including null, is stored
     * as given, so a pre-built Integer passed for a STRING attribute stays an Integer.
     */
    Attribute(ArtifactContainer ac, Artifact artifact, AttributeMetadata type, Object value) throws AIFGenerationException {
        artifactContainer = ac;
        this.artifact = artifact;
        m_type = type;
        if (value instanceof String) {
            m_value = convertValueByType ((String)value, type);
        }
        else
        {
            m_value = value;
        }
    }

    public String getName() {
        return m_type.getName();
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
        change();
    }

    /**
     * A call whose argument has the static type Object selects setValue(Object) even when the
     * runtime value is a String; only this overload parses the text by the metadata type before
     * calling change().
     */
    public void setValue(String value) throws AIFGenerationException {
        m_value = convertValueByType (value, m_type);
        change();
    }

    /**
     * Returns type of attribute
     */
    public AttributeMetadata getType() {
        return m_type;
    }

    public boolean isReadOnly() {
        // An attribute counts as read-only exactly when its metadata declares a fixed value;
        // nothing in this class stops setValue from changing it.
        return m_type.getFixedValue() != null;
    }

    /**
     * Returns null for null text or null metadata. Numeric types use the wrapper constructors, so
     * "42" for INT becomes Integer 42, while "4x" throws a NumberFormatException that is not
     * caught here. BOOLEAN yields TRUE only for "true" in any case, and FALSE for any other text.
     * DATE and DATETIME parse with the two patterns above, and a ParseException is wrapped in
     * AIFGenerationException. Basic types not listed fall through and keep the original string.
     */
    private Object convertValueByType(String value, AttributeMetadata attributeMetadata) throws AIFGenerationException {
        if (value == null || attributeMetadata == null) {
            return null;
        }
        try {
            BasicType basicType = attributeMetadata.getType().getBasicType();
            if (basicType.equals(BasicType.STRING)) {
                return value;
            } else if (basicType.equals(BasicType.BOOLEAN)) {
                return new Boolean(value);
            } else if (basicType.equals(BasicType.BYTE)) {
                return new Byte(value);
            } else if (basicType.equals(BasicType.SHORT)) {
                return new Short(value);
            } else if (basicType.equals(BasicType.INT)) {
                return new Integer(value);
            } else if (basicType.equals(BasicType.LONG)) {
                return new Long(value);
            } else if (basicType.equals(BasicType.DOUBLE)) {
                return new Double(value);
            } else if (basicType.equals(BasicType.FLOAT)) {
                return new Float(value);
            } else if (basicType.equals(BasicType.DATE)) {
                return new SimpleDateFormat(DATE_XSD_PATTERN).parseObject(value);
            }
            else if (basicType.equals(BasicType.DATETIME)) {
                return new SimpleDateFormat(DATETIME_XSD_PATTERN).parseObject(value);
           }
        } catch (ParseException pe) {
            throw new AIFGenerationException(pe);
        }
        return value;
    }

    /**
     * @return the artifact container
     */
    public ArtifactContainer getArtifactContainer() {
        return artifactContainer;
    }

    /**
     * @return the artifact
     */
    public Artifact getArtifact() {
        return artifact;
    }

    /**
     * Returns the evaluated value, or the raw value if evaluation yields null.
     * @return the evaluated value
     */
    public Object getEvaluatedValue() {
        // evaluate returns null only when the value is null or a resolved getter returns null; in
        // that case the stored raw value is returned instead.
        Object res = AttributeExpressionSupport.getInstance().evaluate(this);
        if (res == null) {
            res = m_value;
        }
        return res;
    }

    public void copy(Attribute src) {
        // getValue is typed Object, so the Object overload of setValue is chosen and the source
        // value is shared without being converted again.
        setValue(src.getValue());
    }

    /**
     * Annotation values come first, followed by the metadata values. For example, 2 annotation
     * names and 3 metadata values give a 5-element array whose indexes 2 to 4 hold the metadata
     * values. If the annotation resolves to nothing, the metadata values alone are returned.
     */
    public Object[] getValidValues() {
        Object[] metaValidValues = m_type.getValidValues();
        String valuesAnnotation = m_type.getAnnotation("validValues");
        if (valuesAnnotation != null) {
            Object[] annotationValues = getModelObjectValuesForAnnotaion(valuesAnnotation);
            if (annotationValues != null && annotationValues.length > 0) {
                int annotaionValueLength = annotationValues.length;
                int metaValuesLength = metaValidValues.length;
                Object[] allValues = (Object[]) Arrays.copyOf(annotationValues, metaValuesLength + annotaionValueLength);
                for (int i = 0; i < metaValidValues.length; i++) {
                    allValues[i + annotaionValueLength] = metaValidValues[i];
                }
                // Side effect: when the current value is null or an empty string, the first merged
                // entry becomes the value through setValue(Object), which also calls change().
                if (allValues.length > 0 && allValues[0] != null) {
                    Object attribValue = getValue();
                    if (attribValue == null || (attribValue instanceof String && ((String) attribValue).equals(""))) {
                        this.setValue(allValues[0]);
                    }
                }
                return allValues;
            }
        }
        return metaValidValues;
    }

    /**
     * The annotation has the form "field" or "field:filter", for example "services:ALL", and field
     * names a bean property of the container that is read through its getter by introspection.
     * Returns null when the container is not a ModelObject, when the property is missing, lacks a
     * getter or is neither a List nor an array, or when any exception occurs. Returns an empty
     * array when no filter is given.
     */
    private Object[] getModelObjectValuesForAnnotaion(String valuesAnnotation) {
        Object[] ret = null;
        if (artifactContainer instanceof ModelObject) {
            ModelObject modelObject = (ModelObject) artifactContainer;
            try {
                BeanInfo bInfo = Introspector.getBeanInfo(modelObject.getClass());
                String [] annotationProperties = valuesAnnotation.split(":");
                String field = annotationProperties[0];
                String filter = annotationProperties.length > 1? annotationProperties[1] : null;
                PropertyDescriptor[] props = bInfo.getPropertyDescriptors();
                for (int i = 0; i < props.length; i++) {
                    PropertyDescriptor desc = props[i];
                    if (desc.getName().equals(field)) {
                        Method reader = desc.getReadMethod();
                        if (reader != null) {
                            Object obj = reader.invoke(modelObject, (Object[])null);
                            if (obj != null && (obj instanceof List || obj instanceof Object[])) {
                                List<Object> retList = new ArrayList<Object>();
                                List tempList = null;
                                if (obj instanceof Object[]){
                                    tempList = Arrays.asList((Object[]) obj);
                                } else {
                                    tempList = (List)obj;

                                }
                                if (filter != null) {
                                    for(Object listObj : tempList){
                                        if (listObj instanceof ModelObject){
                                            // An element qualifies when the filter is ALL or when
                                            // its toString contains the filter text.
                                            if (filter.equals(ALL_FILTER) || listObj.toString().contains(filter)){
                                                String currentName = ((ModelObject) listObj).getName();
                                                // Names are collected only for the services
                                                // property, and the service named by this
                                                // attribute's own artifact is left out.
                                                if (field.equals(SERVICES_FIELD) && !(this.getArtifact().getServiceName().equals(currentName))){
                                                    retList.add(currentName);
                                                }
                                            }
                                        }
                                    }
                                }
                                ret = retList.toArray();
                                break;
                            }
                        }
                        // The search stops at the first descriptor with the matching name, even
                        // when that descriptor yields no values.
                        break;
                    }
                }
            } catch (Exception e) {
                // values cannot be resolved; fall back to the collected result
            }
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see com.mellano.aif.datamodel.ModelObject#toString()
     */
    @Override
    public String toString() {
        return String.valueOf (this.getValue());
    }
}
