/*
 * Turns the namespace settings of the web-service descriptor into JAXB annotations or developer
 * instructions while types are introspected. For each type, handleClassMapping matches the type
 * name against class-specific maps and either adds an @XmlType annotation or asks the developer to
 * add it. For a non-simple type, its package is then processed once. Package-specific maps and the
 * descriptor's types target namespace each lead to a required @XmlSchema package annotation.
 * handledPackages is the state kept across calls that stops a package from being reported twice.
 */
package com.mellano.aif.tools.awsi2jaxws.handler.type;

import mellano.awsi.generator.PackageMapDescriptor;
import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.ArgUtil;
import com.mellano.aif.tools.awsi2jaxws.AnnotationCreator;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeProperty;

import java.beans.IntrospectionException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlType;

public class TypesNamespaceMigHandler extends MigTypeHandler {

    /**
     * Obtained from AnnotationCreator with the repository and this handler. It adds type
     * annotations when the mapped class's data type can be loaded.
     */
    private AnnotationCreator annotationCreator = null;
    
	/**
	 * Used as a set of package names already processed; each key and its value are equal.
	 */
	private Map<String, String> handledPackages = new HashMap<String, String>();
	
	public TypesNamespaceMigHandler(WSDescriptor descriptor, Reporter reporter, FileRepository rep, ModelObject source) 
	{
		super(descriptor, reporter, rep, source);
		annotationCreator = AnnotationCreator.get(rep, this);
	}

	public boolean handle(Type type, List<TypeProperty> typeProperty) throws IntrospectionException {
		// Without a descriptor there are no namespace settings, so the type is passed over.
		if(m_WsDescriptor != null)
        {
			try {
                handleNamespaceDefinitions(type, typeProperty);
			} catch (RepositoryException e) {
				// A repository failure is printed and swallowed, and true is still returned so the
				// remaining handlers run.
				e.printStackTrace();
			}
        }
		return true;
	}

    protected void handleNamespaceDefinitions(Type type, List<TypeProperty> typeProperty) throws RepositoryException
    {
    	// Handle class (Mapping) specific NS entry
    	handleClassMapping(type, typeProperty);
    	
    	// The class mapping above applies even to simple types; only the package-level handling
    	// needs a non-simple type.
    	if(!type.isSimple())//TBD - characterize it better
    	{
    		String pkgName = getPackageName(type);
    		
	    	// if already handled, nothing much to do
	    	// Handle package default NS entry
	    	if(pkgName==null || (handledPackages.get(pkgName)!=null) || pkgName.startsWith("java.") || pkgName.startsWith("javax.")) return;
	    	// The package is recorded before the two steps below, so a later type in the same
	    	// package returns early even if neither step reported anything.
	    	handledPackages.put(pkgName, pkgName);
	    	// Package annotations are only reported to the developer as required modifications.
	    	handlePackageNSMapping(type, typeProperty, pkgName);
	    	handleTypesNSDefintions(type, typeProperty, pkgName);
    	}
    }
    
    protected void handleClassMapping(Type type, List<TypeProperty> typeProperty) throws RepositoryException
    {
    	Map classSpecificMaps = m_WsDescriptor.getNamespaceMapsClassSpecific();
        if(classSpecificMaps != null)
        {
        	Set<Map.Entry> classEntries = classSpecificMaps.entrySet();
        	
        	for(Map.Entry entry : classEntries)
        	{
	            String className = (String)entry.getKey();
	            // Map keys use dots for nested classes, so a name such as com.acme.Outer$Inner is
	            // compared as com.acme.Outer.Inner.
	            String typeName = type.getName().replace('$', '.');
	            if(typeName.equals(className))
	            {
	                PackageMapDescriptor nsDescriptor = (PackageMapDescriptor)entry.getValue();
	                String ns = nsDescriptor.getNamespace();
	                String action = LStr.make("actionClassNamespaceMig", className, ns).toString();
	                String annotValue = getNSAnnotationValue(ns);
	                DataType dt = loadDataType(className);
	                // The annotation is added automatically only when the class's data type loads.
	                // Otherwise the developer is asked to add it, and no data type is attached to
	                // the message.
	                if(dt != null)
	                {
	                	annotationCreator.addTypeAnnotation(className, XmlType.class.getName(), annotValue);
	                	reportMessage(Message.Level.AppliedAction, action, LStr.make("appliedActionClassAnnotCreation", XmlType.class.getName(), className, annotValue).toString(), dt);
	                }
	                else
	                {
	                	reportMessage(Message.Level.RequiredAction, action, LStr.make("requiredActionClassAnnotCreation", XmlType.class.getName(), className, annotValue).toString(), null);
	                }
	            }
        	}
        }
    }
    
    protected void handlePackageNSMapping(Type type, List<TypeProperty> typeProperty, String pkgName) throws RepositoryException
    {
		PackageMapDescriptor[] pkgMaps = m_WsDescriptor.getNamespaceMaps();
		
		if(pkgMaps != null)
    	{
			for(PackageMapDescriptor pkgDesc : pkgMaps)
			{
				String mappedPkgName = pkgDesc.getPkg();
				
				// Only an exact package match counts; subpackages of a mapped package get nothing.
				if(pkgName.equals(mappedPkgName))
				{
					String ns = pkgDesc.getNamespace();
					String action = LStr.make("actionPackageNamespaceMig", pkgName, ns).toString();
					createOrReportPackageAnnotation(pkgName, ns, action);
				}
			}
		}
    }
    
    protected void handleTypesNSDefintions(Type type, List<TypeProperty> typeProperty, String pkgName) throws RepositoryException
    {
	 	String typesNamespace = m_WsDescriptor.getTypesTargetNS();
	 	// An empty or missing types target namespace adds nothing.
	 	if(!ArgUtil.isEmptyStr(typesNamespace))
	 	{
	 		handledPackages.put(pkgName, pkgName);
	 		String action = LStr.make("actionTypesNamespaceMig", typesNamespace, pkgName).toString();
	 		createOrReportPackageAnnotation(pkgName, typesNamespace, action);
	 	}
    }
    
    private void createOrReportPackageAnnotation(String pckgName, String ns, String action) throws RepositoryException
    {
        	String annotValue = getNSAnnotationValue(ns);
        	reportMessage(Message.Level.RequiredAction, action,
        			LStr.make("requiredActionPackageAnnotCreation", XmlSchema.class.getName(), pckgName, annotValue).toString(), loadPackageType(pckgName));
    }
    
    private String getNSAnnotationValue(String ns)
    {
    	// For example, ns urn:orders gives namespace="urn:orders" as the annotation's attribute
    	// text.
    	return "namespace=\"" + ns + "\"";
    }

	public String getActionDesc() {
		return LStr.make("actionTypesNamespace").toString();
	}

	public String getActionDetailDesc(Message.Level level) {
		if(level == Message.Level.AppliedAction)
		{
			return LStr.make("appliedActionTypesNamespaceMigDetailed").toString();
		}
		else
		{
			return LStr.make("requiredActionTypesNamespaceMigDetailed").toString();
		}
	}
	
	private String getPackageName(Type type) {
		String res = null;
		if(type!=null) {
			String typeName = type.getName();
			if(typeName!=null) {
				int x = typeName.lastIndexOf('.');  
				// The x>0 check excludes names without a dot, which yield null; com.acme.Order
				// yields com.acme.
				if(x>0) res = typeName.substring(0, x);
			}
		}
    	return res;
    }
}
