/*
 * Static entry points that configure an AdtGen generator with a JDK version and forward one model
 * element to it. Package and data type calls construct a new generator for each call, holding the
 * given versioning helper, or null through the overloads that take none. Exception and enum calls
 * reuse the shared singleton, so the JDK version they set stays on that instance for later
 * singleton callers.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.EnumType;
import com.mellano.aif.datamodel.ExceptionType;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.VersioningHelper;

/**
 * main builder for the Adt generation routines.
 * 
 */
public final class AdtGenBuilder {

	public static void generateCode(
		com.mellano.aif.datamodel.Package pckg,
		String outDir,
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC,
		FileRepository frep,
		String jdkVersion) {
		// Passing a null versioning helper leaves every element in generic-only generation mode.
		generateCode(null, pckg, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC, frep, jdkVersion);
	}

	public static void generateCode(
		DataType dtp,
		String outDir,
		boolean isMethod,
		ValidType[] validTypes,
		boolean immutable_BC,
		boolean dirtyField_BC,
		String jdkVersion) {
		generateCode(null, dtp, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC, jdkVersion);
	}

	public static void generateCode(
		ExceptionType extp,
		String outDir,
		FileRepository frep,
		ValidType[] validTypes,
		String jdkVersion) {
		// The singleton is created with a null versioning helper, so exception types get generic
		// mode only.
		AdtGen adtGen = AdtGen.getInstance();
		adtGen.setJdkVersion(jdkVersion);
		// Exception generation fixes isMethod to true and both BC flags to false.
		adtGen.generateCode(extp, outDir, frep, true, validTypes, false, false);
	}

	public static void generateCode(
		EnumType entp,
		String outDir,
	    FileRepository frep,
		FileRepository[] linkedReps,
		String jdkVersion
	) {
		AdtGen adtGen = AdtGen.getInstance();
		adtGen.setJdkVersion(jdkVersion);
		adtGen.generateCode(entp, outDir, frep, linkedReps);
		
	}
    
	public static void generateCode(VersioningHelper versioningHelper,
	        com.mellano.aif.datamodel.Package pckg,
			String outDir,
			boolean isMethod,
			ValidType[] validTypes,
			boolean immutable_BC,
			boolean dirtyField_BC,
			FileRepository frep,
			String jdkVersion) {
		// A fresh generator per call keeps this versioning helper off the shared singleton.
		AdtGen adtGen = new AdtGen(versioningHelper);
		// A null or blank version falls back to "5.0" inside setJdkVersion.
		adtGen.setJdkVersion(jdkVersion);
		adtGen.generateCode(pckg, outDir, isMethod, validTypes, immutable_BC, dirtyField_BC, frep);		
	}

	public static void generateCode(VersioningHelper versioningHelper,
	        DataType dtp,
			String outDir,
			boolean isMethod,
			ValidType[] validTypes,
			boolean immutable_BC,
			boolean dirtyField_BC,
			String jdkVersion) {
		AdtGen adtGen = new AdtGen(versioningHelper);
		adtGen.setJdkVersion(jdkVersion);
		// The data type supplies its own repository instead of taking one as a parameter.
		adtGen.generateCode(dtp, outDir, dtp.getRepository(), isMethod, validTypes, immutable_BC, dirtyField_BC);		
	}

}
