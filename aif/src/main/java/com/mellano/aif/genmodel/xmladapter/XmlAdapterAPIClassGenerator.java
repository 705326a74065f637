/*
 * Supplies template settings for one APIClass: it uses the XmlAdapterDefaultImpl.ftl template and
 * puts an APITypeGenerationWrapper into the template attributes under the key apiClass. Output
 * goes into the API class's own package. The output name is the class's canonical name followed by
 * XmlType.
 */
package com.mellano.aif.genmodel.xmladapter;

import com.mellano.aif.genmodel.BasicGenerationWrapper;
import com.mellano.aif.genmodel.GenerationContext;
import com.mellano.aif.util.analyzer.APIClass;
import com.mellano.aif.util.analyzer.AbstractAPIAnalyzer;

import java.util.Map;

public class XmlAdapterAPIClassGenerator extends XmlAdapterAbstractGenerator  {

	private APIClass apiClass;
	private BasicGenerationWrapper classWrapper;
	
	private static final String FTL_FILE_NAME = "XmlAdapterDefaultImpl.ftl";

	private static final String CLS_KEY = "apiClass";


	public XmlAdapterAPIClassGenerator(APIClass apiClass, GenerationContext genContext) {
		super(genContext);
		this.apiClass = apiClass;
		// The wrapper gets no attribute map of its own; templates reach it only through the map
		// built in getAttributes.
		classWrapper = new APITypeGenerationWrapper(apiClass,null);
		
	}

	@Override
	public String getFTLFileName(){
		return FTL_FILE_NAME;
	}
	
	@Override
	public BasicGenerationWrapper[] getWrapperObjects(){
		return new BasicGenerationWrapper[]{classWrapper};
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map getAttributes() {
		Map attributes = super.getAttributes();
		
		// Adds to the new map the base class returns, so the entry is not shared between calls.
		attributes.put(CLS_KEY, classWrapper);
		
		return attributes;
	}
	
	@Override
	public String getTemplatesLocation() {
		return XmlAdapterAPIClassGenerator.class.getClassLoader().getResource(TEMPLATE_LOCATION).getFile();
	}
	
	@Override
	public String calculatPackagePath() {
		return AbstractAPIAnalyzer.getPackageName(apiClass);
	}
	
	

	@Override
	public String getOriginalJavaClassName() {
		if (apiClass != null){
			// For a nested class a.b.Outer.Inner this gives a.b.Outer.InnerXmlType.
			return apiClass.getJavaClass().getCanonicalName().replace('$', '.') + XML_TYPE_SUFFIX;
		}
		
		return "";

	}
	
	
}
