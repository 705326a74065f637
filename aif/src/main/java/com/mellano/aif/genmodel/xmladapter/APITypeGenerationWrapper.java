/*
 * Exposes one APIClass to generation templates as class names and JavaBean property descriptors.
 * Each getter reads the wrapped class again on every call. When the wrapped class is null, the
 * name getters return an empty string and the array getters return empty arrays. The property
 * getters each walk the list from getPropertyDescs and keep either all descriptors, those with a
 * read method, those with a write method, their type names or their property names.
 */
package com.mellano.aif.genmodel.xmladapter;

import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.BasicGenerationWrapper;
import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class APITypeGenerationWrapper extends BasicGenerationWrapper
{
	/**
	 * May be null, so every getter checks it before use.
	 */
	APIClass apiClass;
	
	
	public APITypeGenerationWrapper(
			APIClass apiClass,
			Map<String, Object> attributes) {
		super(attributes);
		this.apiClass = apiClass;
	}

	public String getPackageName() {
		if (apiClass != null){
			return AbstractAPIAnalyzer.getPackageName(apiClass);
		}
		
		return "";
	}

	public String getWrapperClassName() {
		if (apiClass != null){
			// Starts from the canonical name, where nested classes already use '.'. The two
			// getters below start from getName, where a nested class reads like Outer$Inner, so
			// their '$' replacement is what turns it into Outer.Inner.
			String shortClassName = AIFGenerationUtils.getInstance().getShortClassName(apiClass.getJavaClass().getCanonicalName());
			return shortClassName.replace("$", ".");
		}
		
		return "";
	}

	public String getOriginalClassName() {
		if (apiClass != null){
			String shortClassName = AIFGenerationUtils.getInstance().getShortClassName(apiClass.getJavaClass().getName());
			return shortClassName.replace("$", ".");
		}
		
		return "";
	}

	public String getWrapperClassNameForImport() {
		if (apiClass != null){
			// Computes exactly the same value as getOriginalClassName.
			String shortClassName = AIFGenerationUtils.getInstance().getShortClassName(apiClass.getJavaClass().getName());
			return shortClassName.replace("$", ".");
		}
		
		return "";
	}
	
	public PropertyDescriptor[] getReadMethodsDesc() {
		List<PropertyDescriptor> getMethods = new ArrayList<PropertyDescriptor>();
		if (apiClass != null){
			List<PropertyDescriptor> descriptors = apiClass.getPropertyDescs();
			
			// Only descriptors with a getter are kept, so write-only properties are dropped.
			for (PropertyDescriptor propertyDescriptor : descriptors) {
				Method method = propertyDescriptor.getReadMethod();
				if (method != null){
					getMethods.add(propertyDescriptor);
				}
			}
			
			
		}
		
		return getMethods.toArray(new PropertyDescriptor[]{});
	}

	public PropertyDescriptor[] getWriteMethodsDescs() {
		List<PropertyDescriptor> setMethods = new ArrayList<PropertyDescriptor>();
		if (apiClass != null){
			List<PropertyDescriptor> descriptors = apiClass.getPropertyDescs();
			
			// Only descriptors with a setter are kept, so read-only properties are dropped.
			for (PropertyDescriptor propertyDescriptor : descriptors) {
				Method method = propertyDescriptor.getWriteMethod();
				if (method != null){
					setMethods.add(propertyDescriptor);
				}
			}
			
			
		}
		
		return setMethods.toArray(new PropertyDescriptor[]{});
	}

	public String[] getPropertiesTypes() {
		List<String> propertiesClasses = new ArrayList<String>();
		if (apiClass != null){
			List<PropertyDescriptor> descriptors = apiClass.getPropertyDescs();
			
			for (PropertyDescriptor propertyDescriptor : descriptors) {
				// Class.getName gives binary names, so primitives appear as int and arrays as
				// forms like [Ljava.lang.String;.
				propertiesClasses.add(propertyDescriptor.getPropertyType().getName());
			}
			
			
		}
		
		return propertiesClasses.toArray(new String[]{});
	}

	public String[] getPropertiesNames() {
		List<String> propertiesNames = new ArrayList<String>();
		if (apiClass != null){
			List<PropertyDescriptor> descriptors = apiClass.getPropertyDescs();
			
			for (PropertyDescriptor propertyDescriptor : descriptors) {
				propertiesNames.add(propertyDescriptor.getName());
			}
		}
		
		return propertiesNames.toArray(new String[]{});
	}
	
	public PropertyDescriptor[] getJavaBeanProperties() {
		List<PropertyDescriptor> propertiesNames = new ArrayList<PropertyDescriptor>();
		if (apiClass != null){
			List<PropertyDescriptor> descriptors = apiClass.getPropertyDescs();
			
			for (PropertyDescriptor propertyDescriptor : descriptors) {
				// Copies every descriptor without filtering into a new array.
				propertiesNames.add(propertyDescriptor);
			}
		}
		
		return propertiesNames.toArray(new PropertyDescriptor[]{});
	}
	
}
