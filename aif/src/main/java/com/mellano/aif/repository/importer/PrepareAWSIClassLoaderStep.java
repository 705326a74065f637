package com.mellano.aif.repository.importer;

import java.net.URLClassLoader;

import org.apache.axis.utils.ClassUtils;

/*
 * this class is responsible to create a new class loader over the external classpath of the context
 * 
 */
public class PrepareAWSIClassLoaderStep implements ImporterStep {

    /*
     * @see com.mellano.aif.repository.importer.ImporterStep#process(com.mellano.aif.repository.importer.WSDLImportingContext)
     */
    public void process(WSDLImportingContext ctx) throws Exception {

        // Saved before the default loader is replaced below, and used as the parent of the new
        // loader.
        ctx.setOriginalClassLoader(ClassUtils.getDefaultClassLoader());
        
        // The context gets the current property value. It is written back only when non-null, so
        // an unset property stays unset.
        ctx.setCompilerClassName(System.getProperty("awsi.compiler.class"));
        URLClassLoader tempDefClassLoader = null;
        if (ctx.getExtClasspath() != null){
            tempDefClassLoader = new URLClassLoader(ctx.getExtClasspath(),ctx.getOriginalClassLoader());
            // The default loader changes only when an external classpath is present.
            ClassUtils.setDefaultClassLoader(tempDefClassLoader);
        }
        if (ctx.getCompilerClassName() != null){
            System.setProperty("awsi.compiler.class", ctx.getCompilerClassName());
        }

        //set next step
        ctx.setNextStep(new AWSIConsumerGenerationStep());
        
    }

}
