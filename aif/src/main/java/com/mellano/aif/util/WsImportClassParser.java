package com.mellano.aif.util;

import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.repository.importer.WSDLImportingContext;
import com.mellano.aif.repository.importer.WsdlImporter;

import java.net.URL;
import java.net.URLClassLoader;

import javax.jws.WebService;

public class WsImportClassParser implements ClassParsingToolProvider
{
	//Parse the generated classes information in tempGenFolder and add the classes to the list
	//of interfaces to be used for constructing actual service implementation 
	@Override
	public void parse(WSDLImportingContext ctx, Object... arguments) throws CodeParsingException
	{
		// A missing context or generated-classes folder means there is nothing to parse.
		if (ctx == null || ctx.getTempGenFolder()==null ) 			 
			return;		 
		
		 try{				 
				 //Get all classes from proxy package to find out correct interfaces
				 String[] allClassesArr = FileUtil.scanDir(ctx.getTempGenFolder(), 
						                         ".+\\.class", null);
				 
								
				 // The current context loader is stored before it is replaced below, so it can be
				 // restored later.
				 ctx.setOriginalClassLoader(Thread.currentThread().getContextClassLoader());				 
								 	  	 
					
				 if (allClassesArr != null)
				 {
					 URLClassLoader loader = new URLClassLoader
					 (
							 new URL[]{ctx.getTempGenFolder().toURI().toURL()}
					 );
				      
					 //Set the class loader in the thread context class loader
					 //to help find the right class incase of multi level dependencies
					 Thread.currentThread().setContextClassLoader(loader);
					 
					 String pathToRemove = ctx.getTempGenFolder().getCanonicalPath();
					 
					 for(String clsName: allClassesArr)						 
					 {					
						 // Assumes the scanned paths start with the canonical folder path. For
						 // example, "/tmp/gen/a/b/Foo.class" with folder "/tmp/gen" becomes
						 // "a/b/Foo.class", and then "a.b.Foo".
						 clsName = clsName.substring(pathToRemove.length()+1);
						
						 int pos = clsName.lastIndexOf(".");
						 if (pos != -1){
							 clsName = clsName.substring(0,pos);
							
							 clsName = clsName.replace('\\','.');
							 clsName = clsName.replace('/','.');
							 
							 //Load the class and examine
							 Class clz = loader.loadClass(clsName);
							 // Only interfaces annotated with @WebService are collected.
							 if(clz.isInterface() && 
								clz.getAnnotation(javax.jws.WebService.class) != null)
							 {
								 ctx.addClassToImport(clz);								 
							 }
						 }
					 }
					 Thread.currentThread().setContextClassLoader(loader);
					 
				 }
			 }catch(Throwable t){				
				 // Any failure, including class loading errors, goes to the importer's error
				 // handler.
				 WsdlImporter.handleError(t); 
		  }				 	 
		  return;
	}
}
