/*
 * For each custom serializer declared on the web-service descriptor, handle() reads the Java
 * type's bean properties into an APIClass and generates an XML adapter class for it into the
 * output directory. It then reports two required actions: one to implement the adapter, and one to
 * annotate the class. Every generation context takes its output directory from the field set in
 * the constructor, through an anonymous GenerationConfiguration. An introspection or generation
 * failure is rethrown as AwsiMigrationException, which stops the loop, so descriptors after the
 * failing one are not processed.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.CustomSerDescriptor;
import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.xmladapter.XmlAdapterAPIClassGenerator;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.analyzer.APIClass;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

public class SerializerMigHandler extends MigHandler {

    /**
     * Target directory for generated adapter sources. It is never null after construction, because
     * the constructor falls back to the working directory.
     */
    private String outDir;

    /**
     * A Regular migration handler Constructor
     */
    public SerializerMigHandler(
            WSDescriptor ws_desriptor, Reporter reoprter,
            FileRepository rep, ModelObject source, String outDir) {
        super(ws_desriptor, reoprter, rep, source);
        // A null outDir is replaced by the JVM's user.dir property, so generation always has a
        // concrete output location.
        if (outDir == null) {
            outDir = System.getProperty("user.dir");
        }
        this.outDir = outDir;
    }

    public void handle() throws AwsiMigrationException {
        WSDescriptor wsDescriptor = getWsDescriptor();
        if (wsDescriptor == null) {
            return;
        }
        CustomSerDescriptor[] customSerDescriptors = wsDescriptor.
                getCustomSerializers();
        if (customSerDescriptors == null) {
            return;
        }
        // Descriptors are processed in array order. Each iteration is independent, except that an
        // exception ends the remaining ones.
        for (CustomSerDescriptor customSerDescriptor : customSerDescriptors) {
            Class cls = customSerDescriptor.getJavaType();
            APIClass apiClass = new APIClass(cls);
            try {
                // Using Object.class as the stop class leaves out properties inherited from
                // Object, such as the class property from getClass(), so only properties declared
                // below Object reach the APIClass.
                BeanInfo bi = Introspector.getBeanInfo(cls, Object.class);
                if (bi != null) {
                    PropertyDescriptor[] pds = bi.getPropertyDescriptors();
                    for (PropertyDescriptor pd : pds) {
                        apiClass.addPropertyDesc(pd);
                    }
                }
            } catch (IntrospectionException e) {
                throw new AwsiMigrationException(LStr.make("errCantIntrospectType", cls).toString(),
                        e);
            }
            // A new configuration is built per descriptor and overrides only the output directory.
            // Every other setting is whatever GenerationConfiguration itself provides.
            GenerationConfiguration genConfig = new GenerationConfiguration() {
                public String getOutputDir() {
                    return outDir;
                }
            };
            GenerationContext genContext = new GenerationContext(genConfig);
            XmlAdapterAPIClassGenerator generator = new XmlAdapterAPIClassGenerator(apiClass, genContext);
            try {
                generator.generate();
            } catch (AIFGenerationException e) {
                throw new AwsiMigrationException(e);
            }
            String clsName = cls.getName();
            Class serCls = customSerDescriptor.getSerializerFactory();
            // Serializer and deserializer factories are optional. A missing one is passed to the
            // message as null instead of causing a failure.
            String serClsName = serCls == null ? null : serCls.getName();
            Class dserCls = customSerDescriptor.getDeserializerFactory();
            String dserClsName = dserCls == null ? null : dserCls.getName();
            String action = getActionDesc();

            String msg = LStr.make("requiredActionImplCustomSerializerAdapter", clsName, serClsName, dserClsName).toString();
            reportMessage(Message.Level.RequiredAction, action, msg);
            // The second message asks for an XmlJavaTypeAdapter annotation on the class, naming
            // the adapter as the class name plus XmlType.Adapter.class; for example, com.x.Money
            // gives com.x.MoneyXmlType.Adapter.class.
            msg = LStr.make("requiredActionClassAnnotCreation", "@javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter",
                    clsName + "XmlType.Adapter.class", clsName).toString();
            reportMessage(Message.Level.RequiredAction, action, msg);
        }
    }

    public String getActionDesc() {
        return LStr.make("actionSerializerMig").toString();
    }

    /**
     * Not supported by this handler: every call throws UnsupportedOperationException with a
     * localized message, so callers must not ask it for detail descriptions.
     */
    @Override
    public String getActionDetailDesc(Message.Level level) {
        throw new UnsupportedOperationException(LStr.make("errNotImplementedMethodCall").toString());
    }

}
