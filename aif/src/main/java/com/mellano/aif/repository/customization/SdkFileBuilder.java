/*
 * Builds an SDK archive from a file repository without altering the source. buildSdkFile copies
 * the source root into a temporary directory and opens a FileRepository on that copy. It then
 * rewrites logical type names into physical ones and saves them back into the copy's files.
 * SdkFile packs the copy into the target archive, and the temporary directory is removed
 * afterwards. Every public overload funnels into the five-argument buildSdkFile.
 */
package com.mellano.aif.repository.customization;

import mellano.awsi.util.DirUtils;
import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Constant;
import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.Field;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Parameter;
import com.mellano.aif.datamodel.ValidType;
import com.mellano.aif.repository.FileRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SdkFileBuilder {
	
	/**
	 * Name of the system property that also forces conversion of operations whose save file is
	 * absent from the copy.
	 */
	public static final String PRESERVE_OLD_CONVERSIONS_LOGICS = "aif.sdkbuilder.convertAll";
	
	protected boolean isPreserveConversionLogics(){
		// Boolean.getBoolean is true only when the property is set and equals "true" ignoring
		// case, so an unset property means such operations are skipped.
		return Boolean.getBoolean(PRESERVE_OLD_CONVERSIONS_LOGICS);
	}

	
	/**
	 * Uses the source repository's own customization level, with no extension filter and no type
	 * conversion.
	 */
	public void buildSdkFile(FileRepository source, File sdkTarget) throws IOException {
		int customizationLevel = source.getCustomizationLevel();
		buildSdkFile(source, sdkTarget, customizationLevel);
	}

	
	public void buildSdkFile(FileRepository source, File sdkTarget, int customizationLevel) throws IOException {
		// Null extensions let every file of the copy into the archive, and null valid types leave
		// the copy's types unchanged.
		buildSdkFile(source, sdkTarget, null, customizationLevel, null);
	}
	
	public void buildSdkFile(FileRepository source, File sdkTarget, String[] knownExtensions) throws IOException {
		int customizationLevel = source.getCustomizationLevel();
		buildSdkFile(source, sdkTarget, knownExtensions, customizationLevel, null);		
	}
	
	public void buildSdkFile(FileRepository source, File sdkTarget, String[] knownExtensions, ValidType [] validTypes) throws IOException {
		int customizationLevel = source.getCustomizationLevel();
		buildSdkFile(source, sdkTarget, knownExtensions, customizationLevel, validTypes);		
	}
	
	/**
	 * Only the temporary copy is ever written; the finally block removes it after the archive is
	 * built or has failed.
	 */
	public void buildSdkFile(FileRepository source, File sdkTarget, String[] knownExtensions, int customizationLevel, ValidType[] validTypes) throws IOException {

		File repositoryRoot = copyRepositoryToTemp(source.getRoot());
		FileRepository tempFr = new FileRepository(repositoryRoot.getCanonicalPath());
		tempFr.setGenerationModelProvider(source.getGenerationModelProvider());
		// The copy keeps the source's level, while the customizationLevel argument only reaches
		// the archive manifest through SdkFile.
		tempFr.setCustomizationLevel(source.getCustomizationLevel());
		SdkFile[] custPath = source.getEffectiveCustomizationPath();
		tempFr.setCustomizationPath(custPath);
		// Must run before SdkFile is created, because the archive is packed from the rewritten
		// files on disk.
		convertAllLogicalTypes(tempFr,validTypes);
		SdkFile sdk = null;
		try {
		    sdk = new SdkFile(sdkTarget, repositoryRoot, customizationLevel, knownExtensions);
		}catch (IOException ioex) {
			if(sdk != null)
				try {
					sdk.delete();
				} catch (Throwable th) {}
			
			throw ioex;
		}finally{
			if(repositoryRoot != null && repositoryRoot.exists())
				DirUtils.rm(repositoryRoot);
		}
	}


	private File copyRepositoryToTemp(File src) {
		File target = DirUtils.getTmpDir(null, "AIF-repositry_"); 
		final HashSet<String> fileExtentions = new HashSet<String>();
		fileExtentions.addAll(Arrays.asList(FileRepository.getFileExtensions()));
		// Keeps every directory so the tree can be walked, and only files whose text after the
		// last dot is a FileRepository extension; a file named "x.foo" passes only if "foo" is
		// listed, and a file with no dot never does.
		FileFilter filter = new  FileFilter() {
			@Override
			public boolean accept(File pathname) {
				int pos = pathname.getName().lastIndexOf('.');
				if(pos >= 0 && !pathname.isDirectory()){
				   String ext = pathname.getName().substring(pos+1);
				   if( fileExtentions.contains(ext) ) 
					      return true;
				}
				else if(pathname.isDirectory()){
					return true;
				}
				return false;
			}};
    	copyRepositryDir(src, filter, target);
    	return target;
	}
	
	/**
	 * Recursively mirrors the tree: files are copied into targetDir, and each subdirectory is
	 * copied into a child of targetDir with the same name.
	 */
	private void copyRepositryDir(File dir,FileFilter filter , File targetDir ){
		if (dir != null && filter != null && targetDir != null){
			String parentPath;
   		File[] files = dir.listFiles(filter);
				for( File file : files){
					if( !file.isDirectory() ){
						try {
							DirUtils.copy(file, targetDir);
						} catch (IOException e) {
							throw new CoreRuntimeException(LStr.make("expLogical2Physical"), e);
						}
					}
					else {
						parentPath = file.getParent();
						File innerTargetDir = targetDir;
						if (parentPath != null && parentPath.length() > 0){
							innerTargetDir = new File(targetDir,file.getName());
						}
						copyRepositryDir(file, filter, innerTargetDir);
					}
				}
		}
	}

	private void convertAllLogicalTypes(FileRepository rep , ValidType[] validTypes ) {
		Map<String, String> logical2physical = new HashMap<String, String>();
		// Null or empty validTypes returns before any repository content is loaded.
		if(validTypes == null || validTypes.length ==0)
			return;
		// If two valid types share a logical name, the later one in the array wins, since put
		// overwrites the earlier mapping.
		for( ValidType type : validTypes){
	 		logical2physical.put(type.getLogicalType(), type.getPhysicalType());
		}
		try{
			Interface[] interfaces = rep.loadAllInterfaces();
			com.mellano.aif.datamodel.Package [] packges = rep.loadAllPckgs();
	   		convertOperationParams(rep, logical2physical, interfaces);
	   		convertADTlogicalTypes(rep, logical2physical,packges);
		}
		catch(Exception e){
			// Any load or save failure is rethrown unchecked, which ends buildSdkFile before the
			// archive is built.
			throw new CoreRuntimeException(LStr.make("expLogical2Physical"), e);
		}
	}

	/**
	 * Replaces base type, constant types and field types by exact key match; each data type is
	 * saved at most once, and only when something changed.
	 */
	private void convertADTlogicalTypes(FileRepository rep,
			Map<String, String> logical2physical,  com.mellano.aif.datamodel.Package [] packges) throws Exception {
		if(packges != null){
	   		for (com.mellano.aif.datamodel.Package pkg : packges){
	   			DataType[] types = pkg.getDataTypes();
	   			if(types != null){
	   				for(DataType type : types){
	   					boolean changed = false;
	   					if( logical2physical.containsKey(type.getBaseType()) ){
	   						String key = type.getBaseType();
	   						type.setBaseType(logical2physical.get(key));
	   						changed = true;
	   					}
	   					Constant[] consts = type.getConstants();
	   					if(consts != null){
	   						for (Constant constant : consts){
	   							if( logical2physical.containsKey(constant.getType()) ){
	   	   						   String key = constant.getType();
   	   						   constant.setType(logical2physical.get(key));
   	   						   changed = true;
	   							}
	   						}
	   					}
	   					Field[] fields = type.getFields();
	   					if( fields != null){
	   						for(Field fld : fields){
	   							if( logical2physical.containsKey(fld.getType()) ){
	   	   						   String key = fld.getType();
	   	   						   fld.setType(logical2physical.get(key));
	   	   						   changed = true;
	   							}
	   						}
	   					}
	   					if (changed){
	   						rep.save(type);	   					   	
	   					}
	   				}
	   			}
	   		}
   		}
	}

	private void convertOperationParams(FileRepository rep,
			Map<String, String> logical2physical, Interface[] interfaces)
			throws Exception {
		if(interfaces != null){
	   		for ( Interface intf : interfaces){
	   			Operation[] opers = intf.getOperations();
	   			if(opers != null){
	   				for(Operation oper : opers){
	   					File operFile =rep.getSaveFile(oper); 
	   					// Operations without a save file in the copy are skipped unless the
	   					// property is set; a null save file never causes a skip.
	   					if(!isPreserveConversionLogics() && operFile != null && !operFile.exists()) continue;
		   				Input[] inputs = oper.getInputParameters();
		   				Output[] outputs = oper.getOutputParameters();
		   				oper.getFaults();
		   				// Both arrays are converted before the test, so outputs are rewritten even
		   				// when inputs already changed, and one save covers both.
		   				boolean b1 = convertLogical2PhysicalType(logical2physical, inputs);
		   				boolean b2 = convertLogical2PhysicalType( logical2physical, outputs);
		   				if ( b1 || b2 )
		   					rep.save(oper);
	   				}
	   			}
	   		}
   		}
	}

	/**
	 * With the map {"Amount"→"decimal"}, a parameter typed "Amount" becomes "decimal" and the
	 * method returns true. Unmatched types stay as they are, and a null map or array returns
	 * false.
	 */
	private boolean convertLogical2PhysicalType(
			Map<String, String> logical2physical, Parameter[] parameters) {
		boolean res = false;
		if( logical2physical == null || parameters == null) return res;
		for(Parameter p : parameters){
			String logicalName = p.getDataType();
			if( logical2physical.containsKey(logicalName) ){
				p.setDataType(logical2physical.get(logicalName));
				res = true;
			}
		}
		return res;
	}


}
