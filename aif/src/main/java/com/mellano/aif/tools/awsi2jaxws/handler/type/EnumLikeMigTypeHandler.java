/*
 * Finds enum-like classes among a type's properties and generates an XML adapter for each one.
 * handle() loads each property's class and wraps it in an APIClass and a PostProcessingContext.
 * When isEnumLike finds public static final fields of the class's own type, it records their names
 * in that context, and EnumLikeAdapterGenerator then writes the adapter into outDir. The apiClass
 * field keeps the class examined last, and getActionDetailDesc builds its names from it, so the
 * messages reported inside handle() describe the class just generated.
 */
package com.mellano.aif.tools.awsi2jaxws.handler.type;

import mellano.awsi.generator.WSDescriptor;
import mellano.epi.util.ClassUtil;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.EnumLikeAdapterGenerator;
import com.mellano.aif.genmodel.GenerationConfiguration;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.genmodel.xmladapter.APITypeGenerationWrapper;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.PostProcessingContext;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeProperty;

import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler that generates XML adapters for enum-like classes.
 */
public class EnumLikeMigTypeHandler extends MigTypeHandler {




	protected APIClass apiClass;
	
	public EnumLikeMigTypeHandler(WSDescriptor descriptor, Reporter reporter, FileRepository rep, ModelObject source, String outDir) {
		super(descriptor, reporter, rep, source);
		this.outDir = outDir;
	}

	@Override
	public boolean handle(Type type, List<TypeProperty> typeProperties) throws IntrospectionException {
		// Anonymous configuration that sends the generated adapters to the directory given to the
		// constructor. The one context is shared by every generator created in the loop.
		GenerationConfiguration conf = new GenerationConfiguration() {
			@Override
			public String getOutputDir() {
				return EnumLikeMigTypeHandler.this.outDir;
			}
		};

		GenerationContext genContext = new GenerationContext(conf);
		
		//loop over all properties of current type
		for(TypeProperty typeProperty:typeProperties){
            try {
				// A property whose class cannot be loaded is skipped by the catch below, and the
				// loop carries on.
				Class cls = ClassUtil.safeForName(typeProperty.getType());
				apiClass = new APIClass(cls);
				
				PostProcessingContext ppc = new PostProcessingContext(apiClass);
				//check if enum like
				if(isEnumLike(cls, ppc)){
					//generate the xml adapter
					EnumLikeAdapterGenerator generator = new EnumLikeAdapterGenerator(ppc,genContext);
					try {
						generator.generate();
						// One generation reports both levels. The applied message names the
						// created wrapper and adapter; the required one gives the
						// @XmlJavaTypeAdapter annotation the developer must add.
						reportMessage(Message.Level.AppliedAction);
						reportMessage(Message.Level.RequiredAction);
					} catch (AIFGenerationException ex) {
						// A generation failure is only logged; no message is reported and the loop
						// moves on to the next property.
						Logger.getLogger(com.mellano.aif.tools.awsi2jaxws.handler.type.EnumLikeMigTypeHandler.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
            } catch (ClassNotFoundException ex) {
                //ignore NotFound.
            }

		}
		// Always true, so MigTypeIntrospector goes on to the next registered handler.
		return true;
	}

	//find if one of the field in class is similar to class type, if so consider this class as enumlike.
	protected boolean isEnumLike(Class cls, PostProcessingContext ppc){
		Field[] members = cls.getDeclaredFields();
		if(members == null){
			return false;
		}
		//count how much similar field's found
		int counter = 0;
		//public static final class(itself) - only then it enum like.
		for (Field memberField:members){
			int mod = memberField.getModifiers();
			if(Modifier.isFinal(mod) && Modifier.isPublic(mod) && Modifier.isStatic(mod)){
				// Passes when the field's type is the class itself or one of its supertypes. For
				// example, in class Color a field public static final Color RED counts and RED is
				// recorded, while public static final int MAX does not.
				if(memberField.getType().isAssignableFrom(cls)){
				  ppc.addEnumLikeName(memberField.getName());	
				  counter++;
				}
			}
		}
		if(counter>0){
			return true;
		} else {
			return false;
		}
	}
    
	public String getActionDesc() {
		return LStr.make("actionTypesAnalyzer").toString();
	}
	
	public String getActionDetailDesc(Message.Level level) {
		String message = null;
		// With wrapper class name N, the messages use NWrapper, NXML and NXmlAdapter, plus the
		// annotation value (value=NXmlAdapter.class,type=<import name>.class).
		String sourceTypeName = new APITypeGenerationWrapper(this.apiClass, null).getWrapperClassNameForImport();
		String wrapperClsName = new APITypeGenerationWrapper(this.apiClass, null).getWrapperClassName()+"Wrapper";
		String targetTypeName = new APITypeGenerationWrapper(this.apiClass, null).getWrapperClassName()+"XML";
		String adapterClsName = new APITypeGenerationWrapper(this.apiClass, null).getWrapperClassName()+"XmlAdapter";
		String anonName = "@XmlJavaTypeAdapter";
		String anonValue = "(value="+adapterClsName+".class,"+"type="+
					sourceTypeName+".class)";

		if(level.equals(Message.Level.AppliedAction)){
			Object params[] = {wrapperClsName,adapterClsName,sourceTypeName,targetTypeName};
		    message = LStr.make("appliedActionXMLAdapterCreation", params).toString();	
		}
		else
		{
			Object params[] = {anonName,sourceTypeName,anonValue};
			message = LStr.make("requiredActionClassAnnotCreation", params).toString();
		}
		return message;
	}
}
