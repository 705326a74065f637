/*
 * Base for analyzers that build an array of API classes: subclasses supply getAPIRelatedClasses
 * and the hint map, and the helpers here derive package names and the input, output and fault
 * subsets from that array. The hint group set here is read by subclasses while classes are
 * analyzed, so it has to be set before the first analysis to take effect.
 */
package com.mellano.aif.util.analyzer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractAPIAnalyzer {
	
	PostProcessingHintGroup postProcessingHintGroup;
	
	public abstract Map<Class, PostProcessingHint> getPostProcessingHints();
	
	public abstract APIClass[] getAPIRelatedClasses();

	public void setPostProcessingHintGroup(
			PostProcessingHintGroup postProcessingHintGroup) {
		this.postProcessingHintGroup = postProcessingHintGroup;
	}

	/**
	 * A null array returns null and a null filter returns the same array; otherwise a new array
	 * keeps the matched entries in their original order.
	 */
	public static APIClass[] filterApiClasses(APIClass[] apiClassArray,
			APIClassFilter filter) {

		if (apiClassArray == null)
			return null;
		
		if (filter == null)
			return apiClassArray;
		
		List<APIClass> filtered = new ArrayList<APIClass>();
		for (APIClass apiClass : apiClassArray) {
			if (filter.isMatched(apiClass))
				filtered.add(apiClass);
		}
		
		return filtered.toArray(new APIClass[0]);
	}

	/**
	 * A null wrapper yields the empty string; a non-null wrapper is expected to hold a class with
	 * a package.
	 */
	public static String getPackageName(APIClass cls) {
		String packName = "";
		if (cls != null) {
			Class javaClass = cls.getJavaClass();
			Package pack = javaClass.getPackage();
			packName = pack.getName();
		}
		return packName;
	}

	/**
	 * Keeps first-seen order and drops repeated names with a linear contains check;
	 * getAPIRelatedClasses is called once for the null test and again for the loop.
	 */
	public String[] getAllAPIPackagesNames() {
		List<String> packageList = new ArrayList<String>();
		if (this.getAPIRelatedClasses() != null) {
			for (APIClass apiClass : this.getAPIRelatedClasses()) {
				String packageName = getPackageName(apiClass);
				if (!packageList.contains(packageName))
					packageList.add(packageName);
			}
		}
		
		return (String[])packageList.toArray(new String[0]);
	}
	
	/**
	 * Same pattern in all three subset helpers: entries with a null class are skipped, and a class
	 * flagged for several roles appears in each matching subset.
	 */
	protected APIClass[] getAPIExceptionClasses() {
		List<APIClass> exceptionList = new ArrayList<APIClass>();
		if (this.getAPIRelatedClasses() != null) {
			for (APIClass apiClass : this.getAPIRelatedClasses()) {
				if (apiClass.getJavaClass() != null && 
						apiClass.isFaultRef()) {
						exceptionList.add((APIClass) apiClass);
				}
			}
		}
		return (APIClass[])exceptionList.toArray(new APIClass[0]);
	}
	
	protected APIClass[] getAPIInputsRefClasses() {
		List<APIClass> inputClassList = new ArrayList<APIClass>();
		if (this.getAPIRelatedClasses() != null) {
			for (APIClass apiClass : this.getAPIRelatedClasses()) {
				if (apiClass.getJavaClass() != null &&
						apiClass.isInputsRef()) {
					inputClassList.add((APIClass)apiClass);
				}
			}
		}
		return (APIClass[])inputClassList.toArray(new APIClass[0]);
	}

	protected APIClass[] getAPIOutputRefClasses() {
		List<APIClass> outputClassList = new ArrayList<APIClass>();
		if (this.getAPIRelatedClasses() != null) {
			for (APIClass apiClass : this.getAPIRelatedClasses()) {
				if (apiClass.getJavaClass() != null &&
						apiClass.isOutputRef()) {
					outputClassList.add((APIClass)apiClass);
				}
			}
		}
		return (APIClass[])outputClassList.toArray(new APIClass[0]);
	}
	
}
