/*
 * Migrates the type definitions of the web-service descriptor, field by field. A field marked
 * required gets an XmlElement annotation with required=true through AnnotationCreator when its
 * type exists in the repository as a DataType; otherwise only a required action is reported.
 * Independently of that flag, a map field gets a generated XML adapter written to srcOutFolder.
 * Collection, array and plain fields produce a required action that names the setter or field to
 * review. Repository failures on required fields are reported, not thrown. Adapter generation
 * failures escape as the unchecked CoreRuntimeException.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.ArrayFieldDescriptor;
import mellano.awsi.generator.BaseFieldDescriptor;
import mellano.awsi.generator.CollectionFieldDescriptor;
import mellano.awsi.generator.FieldDescriptor;
import mellano.awsi.generator.FieldSerDescriptor;
import mellano.awsi.generator.MapFieldDescriptor;
import mellano.awsi.generator.TypeDefDescriptor;
import mellano.awsi.generator.WSDescriptor;
import mellano.core.CoreRuntimeException;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.xmladapter.XmlAdapterMapGenerator;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.repository.Util;
import com.mellano.aif.tools.awsi2jaxws.AnnotationCreator;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class TypedefMigHandler extends MigHandler {

    /**
     * Fully qualified name of XmlElement, the annotation added to required fields.
     */
    protected static final String ANOTATION_CLS = XmlElement.class.getName();

    /**
     * Attribute text written inside that annotation. getAnnotationValue returns the same string.
     */
    protected static final String ANOTATION_VAL = "required=true";

    /**
     * Output directory for generated map adapter sources. It is passed to each
     * XmlAdapterMapGenerator and shown in the applied-action message.
     */
    protected String srcOutFolder;

    public static String getAnnotationValue() {
        return ANOTATION_VAL;
    }

    public TypedefMigHandler(
            WSDescriptor ws_desriptor,
            Reporter reoprter,
            FileRepository rep,
            ModelObject source,
            String srcOutFolder) {
        super(ws_desriptor, reoprter, rep, source);
        this.srcOutFolder = srcOutFolder;
    }

    public void handle() throws AwsiMigrationException {
        WSDescriptor wsDescriptor = getWsDescriptor();
        if (wsDescriptor == null) {
            return;
        }
        // The same general action description labels every required-field message in this run.
        String action = getActionDesc();
        //fill all the types
        TypeDefDescriptor[] typeDescriptors = wsDescriptor.getTypeDefs();
        if (typeDescriptors == null) {
            return;
        }
        for (TypeDefDescriptor typeDesc : typeDescriptors) {
            if (typeDesc == null) {
                continue;
            }
            // The typedef's fully qualified class name serves as the repository id for both the
            // lookup and the annotation.
            String typeId = typeDesc.getCls().getName();
            DataType dt = loadDataType(typeId);
            // A non-null DataType means the type is present in the repository and can be annotated
            // in place. Otherwise required fields can only be reported.
            boolean typeIsADT = (dt != null);
            //fill the type fields
            BaseFieldDescriptor[] fieldDescriptors = typeDesc.getFieldDescriptors();
            if (fieldDescriptors == null) {
                continue;
            }
            // A creator is obtained once per typedef that has field descriptors, and is shared by
            // all of that typedef's required fields.
            AnnotationCreator annotationCreator = AnnotationCreator.get(getFileRepository(), this);
            for (BaseFieldDescriptor fieldDescriptor : fieldDescriptors) {
                //Required field
                if (fieldDescriptor.isRequired()) {
                    handleRequiredField(action, typeId, typeIsADT, annotationCreator, fieldDescriptor);
                }
                //Type object/Collection/Array
                if (fieldDescriptor instanceof MapFieldDescriptor) {
                    handleMapDescriptor(fieldDescriptor, typeDesc);
                } else {
                    handleFieldDescriptor(fieldDescriptor, typeDesc);
                }
            }
        }
    }

    /**
     * Reports a required action describing the element or field type of a collection, array or
     * single field. For a class registered as a field serializer the target is written as the
     * field name plus " field"; for any other class it is "set", then Util.toAccessorName of the
     * name, then "() method".
     */
    private void handleFieldDescriptor(BaseFieldDescriptor baseFieldDescriptor, TypeDefDescriptor typeDesc) {
        String action = null;
        Class containerType = typeDesc.getCls();
        String fieldName = baseFieldDescriptor.getFieldName();
        String setFieldName;
        if (isFieldSerializer(containerType)) {
            setFieldName = fieldName + " field";
        } else {
            setFieldName = "set" + Util.toAccessorName(fieldName) + "() method";
        }

        Class fieldType = null;
        // The first matching branch wins. For collections and arrays the element type is reported,
        // not the container type.
        if (baseFieldDescriptor instanceof CollectionFieldDescriptor) {
            CollectionFieldDescriptor colFieldDescriptor = (CollectionFieldDescriptor) baseFieldDescriptor;
            action = "actionTypeDefColMig";
            fieldType = colFieldDescriptor.getElementType();
        } else if (baseFieldDescriptor instanceof ArrayFieldDescriptor) {
            ArrayFieldDescriptor arrFieldDescriptor = (ArrayFieldDescriptor) baseFieldDescriptor;
            action = "actionTypeDefArrMig";
            fieldType = arrFieldDescriptor.getElementType();
        } else if (baseFieldDescriptor instanceof FieldDescriptor) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) baseFieldDescriptor;
            action = "actionTypeDefFldMig";
            fieldType = fieldDescriptor.getFieldType();
        }

        // A descriptor that matches none of the three kinds, or has a null type, leaves fieldType
        // null and produces no message.
        if (fieldType != null) {
            // The action key chosen above is resolved with the container class, field name and
            // type as its arguments.
            action = LStr.make(action, new Object[]{containerType, fieldName, fieldType}).toString();
            String reqAction = LStr.make("requiredActionTypedefFldMigDetailed", new Object[]{
                    containerType.getName(),
                    setFieldName,
                    fieldType.getName()
            }).toString();
            reportMessage(Message.Level.RequiredAction, action, reqAction);
        }
    }

    /**
     * Generates an XmlAdapter for a map field's key and value types into srcOutFolder. It then
     * reports the annotation the user must add, followed by the applied generation.
     */
    private void handleMapDescriptor(BaseFieldDescriptor fieldDescriptor, TypeDefDescriptor typeDesc) {
        MapFieldDescriptor mapDescriptor = (MapFieldDescriptor) fieldDescriptor;
        Class keyClass = mapDescriptor.getKeyType();
        Class valueClass = mapDescriptor.getValueType();
        GenerationContext genContext = new GenerationContext(
                new GenerationConfiguration() {
                    public String getOutputDir() {
                        return srcOutFolder;
                    }
                });
        // A missing key or value type ends handling silently: no adapter is generated and no
        // message is reported.
        if (keyClass == null || valueClass == null) {
            return;
        }
        XmlAdapterMapGenerator generator = new XmlAdapterMapGenerator(genContext, keyClass.getName(), valueClass.getName());
        try {
            generator.generate();
        } catch (AIFGenerationException e) {
            // A generation failure is wrapped in CoreRuntimeException, which is unchecked, so it
            // escapes handle() even though handle() declares only AwsiMigrationException.
            throw new CoreRuntimeException(e);
        }
        String action = LStr.make("actionTypeDefMapMig", keyClass.getName(), valueClass.getName()).toString();
        // The adapter reference joins the short names of the key and value classes and appends
        // .Adapter.class.
        String keyClassShortName = AIFGenerationUtils.getShortClassName(keyClass.getName());
        String valueClassShortName = AIFGenerationUtils.getShortClassName(valueClass.getName());
        reportMessage(Message.Level.RequiredAction
                , action
                , LStr.make("requiredActionTypedefMapFieldMigDetailed",
                        new Object[]{
                                XmlJavaTypeAdapter.class.getName(),
                                mapDescriptor.getFieldName(),
                                typeDesc.getCls().getName(),
                                keyClassShortName + valueClassShortName + "." + "Adapter" + ".class"
                        }).toString());
        reportMessage(Message.Level.AppliedAction
                , action
                , LStr.make("appliedActionTypedefMapFieldMigDetailed",
                        new Object[]{
                                keyClass.getName(),
                                valueClass.getName(),
                                srcOutFolder
                        }).toString());
    }


    /**
     * Returns true when cls is the same Class object as the Java class of some field-serializer
     * descriptor. The loop stops at the first match.
     */
    private boolean isFieldSerializer(Class cls) {
        boolean res = false;
        FieldSerDescriptor fsds[] = this.m_WsDescriptor.getFieldSerDescriptors();
        for (FieldSerDescriptor fsd : fsds) {
            if (cls == fsd.getJavaClass()) {
                res = true;
                break;
            }
        }
        return res;
    }


    /**
     * When the type is in the repository, annotates the required field and saves the reloaded
     * DataType through handleObjectSave. If the repository throws, it reports an error plus a
     * manual required action instead. When the type is absent, only the required action is
     * reported.
     */
    private void handleRequiredField(String action, String typeId, boolean typeIsADT,
                                     AnnotationCreator annotationCreator, BaseFieldDescriptor fieldDescriptor)
            throws AwsiMigrationException {
        if (typeIsADT) {
            try {
                annotationCreator.addPropertyAnnotation(typeId,
                        fieldDescriptor.getFieldName(),
                        ANOTATION_CLS, ANOTATION_VAL, 2, action);
                // The type is loaded again from the repository after annotating, and that fresh
                // object is what gets saved.
                handleObjectSave(this.rep.loadDataType(typeId));
            } catch (RepositoryException e) {
                reportMessage(Message.Level.Error,
                        action,
                        LStr.make("errMigFailure").toString());
                reportMessage(Message.Level.RequiredAction,
                        action,
                        LStr.make("requiredActionTypedefRequiredMigDetailed",
                                fieldDescriptor.getFieldName(),
                                typeId).toString());
            }
        } else {
            reportMessage(Message.Level.RequiredAction,
                    action,
                    LStr.make("requiredActionTypedefRequiredMigDetailed",
                            fieldDescriptor.getFieldName(),
                            typeId).toString());
        }
    }

    public String getActionDesc() {
        return LStr.make("actionTypedefMig").toString();
    }

    /**
     * AppliedAction gets a detail text. Any other level returns an empty string.
     */
    @Override
    public String getActionDetailDesc(Message.Level level) {
        if (level == Message.Level.AppliedAction) {
            return LStr.make("appliedActionTypedefMigDetailed").toString();
        }
        return "";
    }

}
