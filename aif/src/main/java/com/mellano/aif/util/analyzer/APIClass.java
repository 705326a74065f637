/*
 * Records one analyzed Java class: its property descriptors, the set of other APIClass objects
 * that refer to it, and flags telling whether it was reached from an operation input, output or
 * fault and whether it was added as a see-also class. Identity rests on the class name alone, so
 * the referencing set holds at most one entry per class name.
 */
package com.mellano.aif.util.analyzer;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class APIClass implements AnalyzedItem {
	Class javaClass;
	/**
	 * Membership uses the name-based equals and hashCode below, so two wrappers of same-named
	 * classes count once.
	 */
	HashSet<APIClass> referencingClasses;
	List<PropertyDescriptor> propertyDescs;
	
	private boolean inputsRef;
	private boolean outputRef;
	private boolean faultRef;
		
	private boolean seeAlsoClass;

	public List<PropertyDescriptor> getPropertyDescs() {
		return propertyDescs;
	}

	public void addPropertyDesc(PropertyDescriptor propertyDesc) {
		// Null descriptors are dropped, so the list holds only non-null entries.
		if (propertyDesc != null)
			propertyDescs.add(propertyDesc);
	}

	public APIClass(Class javaClass) {
		this.javaClass = javaClass;
		referencingClasses = new HashSet<APIClass>();
		propertyDescs = new ArrayList<PropertyDescriptor>();
	}
	
	public Class getJavaClass() {
		return javaClass;
	}

	public void setJavaClass(Class javaClass) {
		this.javaClass = javaClass;
	}

	public HashSet<APIClass> getReferencingClasses() {
		return referencingClasses;
	}
	
	public boolean hasReferencingClasses() {
		return (getReferencingClasses() != null &&
					getReferencingClasses().size() > 0);
	}

	public void addReferencingClass(APIClass referencingClass) {
		// Adding a wrapper whose class name is already present leaves the set unchanged, since
		// equality is by class name.
		if (!referencingClasses.contains(referencingClass))
			referencingClasses.add(referencingClass);
	}

	public boolean isInputsRef() {
		return inputsRef;
	}

	public void setInputsRef(boolean inputsRef) {
		this.inputsRef = inputsRef;
	}

	public boolean isOutputRef() {
		return outputRef;
	}

	public void setOutputRef(boolean outputRef) {
		this.outputRef = outputRef;
	}

	public boolean isFaultRef() {
		return faultRef;
	}

	public void setFaultRef(boolean faultRef) {
		this.faultRef = faultRef;
	}

	public boolean isSeeAlsoClass() {
		return seeAlsoClass;
	}

	public void setSeeAlsoClass(boolean seeAlsoClass) {
		this.seeAlsoClass = seeAlsoClass;
	}
	
	@Override
	public String toString() {
		return "APIClass [javaClass=" + javaClass + ", referencingClasses="
				+ referencingClasses + ", inputsRef=" + inputsRef
				+ ", outputRef=" + outputRef + ", faultRef=" + faultRef + "]";
	}
    
  	/**
  	 * Only the class name feeds the hash, matching equals; a null class hashes to 31 (31 * 1 + 0).
  	 */
  	public int hashCode() {
 		final int prime = 31;
		int result = 1;
		// "javaClass" should be identified by class-name
		result = prime * result
  	+ ((javaClass == null) ? 0 : javaClass.getName().hashCode());

		return result;
 	}
  
  	
 	/**
 	 * Wrappers are equal when both classes are null or their names match, even if the Class
 	 * objects came from different class loaders; a subclass instance never equals a plain
 	 * APIClass.
 	 */
 	public boolean equals(Object obj) {
 		if (this == obj)
 			return true;
 		if (obj == null)
 			return false;
 		if (getClass() != obj.getClass())
 			return false;
 		APIClass other = (APIClass) obj;
 		if (javaClass == null) {
 			if (other.javaClass != null)
 				return false;
 		}
 		// "javaClass" may be different by classLoader, so must compare by name
		else if (!javaClass.getName().equals(other.javaClass.getName()))
 			return false;
 		return true;
 	}
}
