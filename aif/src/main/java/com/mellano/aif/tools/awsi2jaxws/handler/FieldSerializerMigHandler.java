/*
 * Adds an @XmlAccessorType annotation with XmlAccessType.FIELD to each data type that the WS
 * descriptor lists a field serializer for. handle() walks the descriptor's field serializer
 * entries, loads each class from the file repository and asks the AnnotationCreator to add the
 * type annotation. Annotated types are queued for saving and reported as applied actions, while
 * classes missing from the repository produce required-action messages. A failure while annotating
 * is reported as an error and, unless unsupported migrations are ignored, stops the run with a
 * fatal exception.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.FieldSerDescriptor;
import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Annotation;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AnnotationCreator;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationFatalException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

import javax.xml.bind.annotation.XmlAccessType;

/**
 * Migrate fieldSerializers availability
 * 
 * If data type has field serializer this handler will generate @XmlAccessorType(FIELD) on this data type.
 */
public class FieldSerializerMigHandler extends MigHandler {
    
    private final String XML_ACCESSOR_TYPE_ANNOTATION_CLASS = "javax.xml.bind.annotation.XmlAccessorType";
    private final String XML_ACCESS_TYPE_ANNOTATION_PARAMS = "javax.xml.bind.annotation.XmlAccessType.FIELD";
    AnnotationCreator m_annotationCreator = null;

    
    /**
     * Annotation member name used when building the parameter string in handle.
     */
    public static String VALUE = "value";
    
    public FieldSerializerMigHandler(WSDescriptor ws_desriptor, Reporter reoprter, FileRepository rep, Interface intf) {
        super(ws_desriptor, reoprter, rep, intf);      
        // Obtained from the repository and this handler, then kept for every data type handled by
        // this instance.
        m_annotationCreator = AnnotationCreator.get(rep, this);
    }
   
    @Override
    public void handle() throws  AwsiMigrationFatalException {
        
        // get field serialisers descriptors
        Attribute attr = null;
        FieldSerDescriptor[] fsdArr = null;
        Annotation.Parameter[] annotParams = new Annotation.Parameter[1];
        Annotation.Parameter annotParam = null;
        
        // A null array means there are no field serializers, so nothing is done or reported; null
        // entries inside the array are skipped.
        fsdArr = m_WsDescriptor.getFieldSerDescriptors();
        
        String clsName = "";
        
        // nothing to do when the WS descriptor has no field serializers
        if( fsdArr != null )
        {
            DataType currentType = null;
            // iterate over all field serializer descriptors
            for( FieldSerDescriptor fsd : fsdArr )
            {
                if( null != fsd )
                {
                    // get the class name to search it in the file repository    
                    clsName = fsd.getJavaClass().getName();
                    // loadDataType returns null when the class is not in the repository, when
                    // loading throws a RepositoryException, or when no repository is set; each of
                    // these leads to the required-action branch.
                    DataType dt = loadDataType(clsName);
                    if( null != dt )
                    {
                        // Builds value=javax.xml.bind.annotation.XmlAccessType.FIELD from the
                        // enum's class name and its constant name.
                        String annotParamStr = VALUE + "=" + XmlAccessType.class.getName() + "." + XmlAccessType.FIELD.toString();
                        annotParams[0] = annotParam;
                        String action = LStr.make("actionFieldSerializerMig").toString();
                                                                
                        try
                        {
                            m_annotationCreator.addTypeAnnotation(clsName, XML_ACCESSOR_TYPE_ANNOTATION_CLASS, annotParamStr);
                            // save the datatype object into AIF repository
                            currentType = dt;
                            // Only types that were annotated without an exception are queued for
                            // saving.
                            handleObjectSave(currentType);
                           
                            // The loaded data type is passed as the message source in place of the
                            // interface held by the handler.
                            reportMessage(Message.Level.AppliedAction, action, 
                                    LStr.make("appliedActionTypeAnnotCreation", clsName).toString(),
                                        currentType);
                        }
                        
                        catch(Exception e)
                        {
                            // The error is reported first, so it is recorded even when the
                            // exception below ends the migration.
                            reportMessage(Message.Level.Error, action, 
                                    LStr.make("errMigFailure").toString());
                          String errMsg = LStr.make("actionFieldSerializerMig").toString();
                          // With ignoreUnsupportedMigration set, processing continues with the
                          // next field serializer.
                          if (!ignoreUnsupportedMigration)
                          	throw new AwsiMigrationFatalException(errMsg);
                        }
                    }
                    else
                    {
                        String action = LStr.make("actionFieldSerializerMig").toString();
                        // The message names the class, so the annotation can be added by hand.
                        reportMessage(Message.Level.RequiredAction, action, 
                                LStr.make("requiredActionTypeAnnotCreation", clsName).toString());                
                    }
                }
            }

        }       
    }

    @Override
    public String getActionDesc() {
        return LStr.make("actionFieldSerializerMig").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) {
        // Any level other than AppliedAction gets the required-action text.
        if( level == Message.Level.AppliedAction ) 
            return LStr.make("appliedActionFieldSerializerMigDetailed").toString();
        else 
            return LStr.make("requiredActionFieldSerializerMigDetailed").toString();
    }
    
    private void saveBackup(String cls_name)
    {
        
    }

}
