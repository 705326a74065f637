/*
 * Turns the namespace settings of the web-service descriptor into JAXB annotation work.
 * handleNamespaceDefinitions runs three steps in order. First, each class-specific mapping adds an
 * XmlType namespace annotation when the class is a known DataType, or reports a required action
 * when it is not. Second, each package mapping reports a required XmlSchema package annotation.
 * Third, the general types namespace is requested for every API package. All steps share the
 * AnnotationCreator obtained in the constructor. A RepositoryException from any step ends handle()
 * after its stack trace is printed, so the later steps do not run.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.PackageMapDescriptor;
import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.awsi2jaxws.AnnotationCreator;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;

public class TypesNamespaceMigrationHandler extends MigHandler {

    /**
     * Obtained once per handler from the repository. Only the class-mapping step uses it, to add
     * XmlType annotations.
     */
    AnnotationCreator annotationCreator = null;

    /**
     * Supplies the package names the types namespace is applied to. When it is null, the
     * types-namespace step is skipped.
     */
    AbstractAPIAnalyzer apiAnalyzer;

    public TypesNamespaceMigrationHandler(
            WSDescriptor wsDescriptor,
            Reporter reoprter,
            FileRepository rep,
            ModelObject source,
            AbstractAPIAnalyzer apiAnalyzer) {
        super(wsDescriptor, reoprter, rep, source);
        this.annotationCreator = AnnotationCreator.get(rep, this);
        this.apiAnalyzer = apiAnalyzer;
    }


    public void handle() throws AwsiMigrationException {

        if (this.getWsDescriptor() != null) {
            WSDescriptor awsiDescriptor = this.getWsDescriptor();
            try {
                handleNamespaceDefinitions(awsiDescriptor);
            } catch (RepositoryException e) {
                e.printStackTrace();
            }
        }

    }

    protected void handleNamespaceDefinitions(WSDescriptor awsiDescriptor) throws RepositoryException {
        String typesNamespace = awsiDescriptor.getTypesTargetNS();
        Map classSpecificMaps = awsiDescriptor.getNamespaceMapsClassSpecific();
        PackageMapDescriptor[] packageMaps = awsiDescriptor.getNamespaceMaps();

        handleClassMapping(classSpecificMaps);
        handlePackageNSMapping(packageMaps);
        handleTypesNSDefintions(typesNamespace);
    }

    /**
     * A null or empty namespace means none was declared, so nothing is reported. Otherwise each
     * package from the analyzer gets one required action.
     */
    protected void handleTypesNSDefintions(String typesNamespace) throws RepositoryException {
        if (typesNamespace == null || typesNamespace.length() <= 0) {
            return;
        }
        if (apiAnalyzer == null) {
            return;
        }
        String[] packageNames = apiAnalyzer.getAllAPIPackagesNames();
        if (packageNames == null) {
            return;
        }
        for (String pckgName : packageNames) {
            String action = LStr.make("actionTypesNamespaceMig", typesNamespace, pckgName).toString();
            createOrReportPackageAnnotation(pckgName, typesNamespace, action);
        }
    }

    protected void handlePackageNSMapping(PackageMapDescriptor[] packageMaps) throws RepositoryException {
        if (packageMaps == null) {
            return;
        }
        for (PackageMapDescriptor pckgDesc : packageMaps) {
            String pckgName = pckgDesc.getPkg();
            String ns = pckgDesc.getNamespace();
            String action = LStr.make("actionPackageNamespaceMig", pckgName, ns).toString();
            // Packages under java. and javax. are skipped, so platform packages never get a
            // package annotation request.
            if (!pckgName.startsWith("java.") && !pckgName.startsWith("javax.")) {
                createOrReportPackageAnnotation(pckgName, ns, action);
            }
        }
    }


    /**
     * Only reports a required action; no annotation is created here. The package's model object
     * comes from loadPackageType, which may throw RepositoryException.
     */
    private void createOrReportPackageAnnotation(String pckgName, String ns, String action) throws RepositoryException {
        String annotValue = getNSAnnotationValue(ns);
        reportMessage(Message.Level.RequiredAction,
                action,
                LStr.make("requiredActionPackageAnnotCreation", XmlSchema.class.getName(),
                        pckgName,
                        annotValue).toString(),
                loadPackageType(pckgName));
    }

    /**
     * Map keys are class names and values are PackageMapDescriptors. The raw entries are cast one
     * at a time, so any other key or value type fails with ClassCastException.
     */
    protected void handleClassMapping(Map classSpecificMaps) throws RepositoryException {
        if (classSpecificMaps == null) {
            return;
        }
        Set classEntries = classSpecificMaps.entrySet();
        for (Object classEntry : classEntries) {
            Map.Entry entry = (Map.Entry)classEntry;
            String className = (String) entry.getKey();
            PackageMapDescriptor nsDescriptor = (PackageMapDescriptor) entry.getValue();
            nsDescriptor.getPkg();
            String ns = nsDescriptor.getNamespace();
            String action = LStr.make("actionClassNamespaceMig", className, ns).toString();
            String annotValue = getNSAnnotationValue(ns);
            DataType dt = loadDataType(className);

            // For a class found in the repository, the annotation is added directly and an applied
            // action is reported against the DataType. Otherwise only a required action is
            // reported, with no model object.
            if (dt != null) {
                annotationCreator.addTypeAnnotation(className,
                        XmlType.class.getName(),
                        annotValue);

                reportMessage(Message.Level.AppliedAction, action,
                        LStr.make("appliedActionClassAnnotCreation",
                                XmlType.class.getName(),
                                className,
                                annotValue).toString(),
                        dt);
            } else {
                reportMessage(Message.Level.RequiredAction, action, LStr.make("requiredActionClassAnnotCreation",
                        XmlType.class.getName(),
                        className,
                        annotValue).toString(),
                        null);
            }
        }
    }

    /**
     * Builds the annotation attribute text: for example, ns urn:a gives namespace="urn:a".
     */
    private String getNSAnnotationValue(String ns) {
        return "namespace=\"" + ns + "\"";
    }

    public String getActionDesc() {
        return LStr.make("actionTypesNamespace").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) {
        // AppliedAction gets the applied text. All other levels get the required text.
        if (level == Message.Level.AppliedAction) {
            return LStr.make("appliedActionTypesNamespaceMigDetailed").toString();
        }
        return LStr.make("requiredActionTypesNamespaceMigDetailed").toString();
    }

}
