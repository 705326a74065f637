/*
 * Runs a vendor-specific generation step into a jar, named by the interface id and vendor, under
 * the output folder. The jar is registered on the context only if it exists and holds at least one
 * .class entry; otherwise CodeGenerationException is thrown.
 */
package com.mellano.aif.repository.importer;

import com.mellano.aif.consumer.jaxws.JaxWsProxy;
import com.mellano.aif.exception.CodeGenerationException;
import com.mellano.aif.util.FileUtil;

import java.io.File;

public abstract class AbstractVendorBasedConsumerGenerator {
    
    protected abstract JaxWsProxy.JaxWsVendor getImporterType();
    
    /**
     * Writes the generated consumer classes into jarFile; leaving it absent or without classes
     * makes importWSDL fail.
     */
    protected abstract void _importWSDL(WSDLImportingContext ctx, File jarFile) throws Exception;

    public void importWSDL(WSDLImportingContext ctx, String outFolder) throws Exception {
        JaxWsProxy.JaxWsVendor vendorType = getImporterType();
        File outFolderFile = new File(outFolder);
        File jarFile = FileUtil.createConsumerJarFile(ctx.getInterfaceId(), outFolderFile, 
            vendorType);
        _importWSDL(ctx, jarFile);
        
        boolean exists = jarFile.exists();
        String[] classes = exists ? 
        FileUtil.scanArchive(jarFile, ".*\\.class", null) : null;
        
        boolean isEmpty = classes == null || classes.length == 0;
        if( !isEmpty ) {
            ctx.addTempConsumerGeneratedJar(vendorType, jarFile);
        } else {
            throw new CodeGenerationException("No generation results found");
        }
    }
}
