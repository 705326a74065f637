/*
 * Supplies template settings for a map adapter built from a key class name and a value class name.
 * It uses XmlAdapterMapImpl.ftl and always writes into the fixed adapters package. The template
 * receives the two class names, the generated class name and the package as attributes. If either
 * class name is null, no class name is derived and getOutputFiles returns none.
 */
package com.mellano.aif.genmodel.xmladapter;

import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.genmodel.BasicGenerationWrapper;
import com.mellano.aif.genmodel.GenerationContext;

import java.util.HashMap;
import java.util.Map;

public class XmlAdapterMapGenerator extends XmlAdapterAbstractGenerator 
{
	protected String keyClassName;
	protected String valueClassName;
	
	private static final String FTL_FILE_NAME = "XmlAdapterMapImpl.ftl";

	private static final String KEY_CLASS_ATTR_NAME = "keyClass";

	private static final String VALUE_CLASS_ATTR_NAME = "valueClass";
	
	private static final String XML_TYPE_ATTR_NAME = "xmlClass";
	
	private static final String XML_PACKAGE_ATTR_NAME = "xmlPackage";




	public XmlAdapterMapGenerator(GenerationContext genContext, String keyClassName, String valueClassName) {
		super(genContext);
		this.keyClassName= keyClassName;
		this.valueClassName = valueClassName;
	}


	@Override
	public BasicGenerationWrapper[] getWrapperObjects(){
		// No wrapper objects; the template gets all its input through getAttributes.
		return new BasicGenerationWrapper[]{};
	}


	/* (non-Javadoc)
	 * @see com.mellano.aif.genmodel.xmladapter.XmlAdapterAbstractGenerator#getAttributes()
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	@Override
	public Map getAttributes() {
		Map attributes = super.getAttributes();
		
		if (attributes == null){
			attributes = new HashMap();
		}
		
		attributes.put(KEY_CLASS_ATTR_NAME, keyClassName);
		attributes.put(VALUE_CLASS_ATTR_NAME, valueClassName);
		// This entry is null when either class name is null.
		attributes.put(XML_TYPE_ATTR_NAME,getOriginalJavaClassName());
		attributes.put(XML_PACKAGE_ATTR_NAME, calculatPackagePath());
		
		return attributes;
	}


	@Override
	public String getFTLFileName() {
		return FTL_FILE_NAME;
	}


	@Override
	public String calculatPackagePath() {
		return DEFAULT_ADAPTERS_PACKAGE_NAME;
	}

	@Override
	public String getOriginalJavaClassName() {
		// Both names are needed, because the generated name joins them.
		if (keyClassName != null && valueClassName != null){
			return getMapAdapterClassName();

		}
		
		return null;
	}
	
	private String getMapAdapterClassName(){

		String keyCls =  AIFGenerationUtils.getShortClassName(keyClassName);
		String valueCls =  AIFGenerationUtils.getShortClassName(valueClassName);

		if (keyCls != null && valueCls != null){
			// For example, short names String and Integer give StringIntegerXmlType.
			return keyCls+ valueCls + XML_TYPE_SUFFIX;
		}
		
		return null;
		
	}

}
