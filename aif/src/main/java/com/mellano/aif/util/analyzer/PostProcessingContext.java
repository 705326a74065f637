package com.mellano.aif.util.analyzer;

import java.util.ArrayList;
import java.util.List;

/**
 * PostProcessingContext holds the analyzed item and it's details.
 * this is used as the hinted-context.
 * 
 */
public class PostProcessingContext {

	private APIClass apiClass;
	
	public PostProcessingContext(APIClass apiClass) {
		this.apiClass = apiClass;
	}
	
	public APIClass getApiClass() {
		return apiClass;
	}

	/**
	 * Keeps insertion order and duplicates, and addEnumLikeName drops nulls.
	 */
	private List<String> enumLikeNames = new ArrayList<String>();
	
	/**
	 * @return the names of the attributes that expected to be enum-like
	 */
	public List<String> getEnumLikeNames() {
		return enumLikeNames;
	}

	/**
	 * Adds an attribute name that expected to be enum-like
	 */
	public void addEnumLikeName(String name) {
		if (name != null)
			enumLikeNames.add(name);
	}
	
	/**
	 * just compare the APIClass 
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null || obj.getClass() == null || !(obj instanceof PostProcessingContext))
			return false;
		PostProcessingContext otherContext = (PostProcessingContext)obj;
		return apiClass.equals(otherContext.getApiClass()); 

	}
}
