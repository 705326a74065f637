/*
 * Scans the context's temporary generation folder for class files, loads each through a
 * URLClassLoader rooted at that folder, and adds every interface annotated with @WebService to the
 * context. The thread's previous context class loader is stored in the context before it is
 * replaced, and any failure goes to WsdlImporter.handleError.
 */
package com.mellano.aif.util;

import com.mellano.aif.exception.CodeParsingException;
import com.mellano.aif.repository.importer.WSDLImportingContext;
import com.mellano.aif.repository.importer.WsdlImporter;

import java.net.URL;
import java.net.URLClassLoader;

import javax.jws.WebService;

public class WsImportClassParser implements ClassParsingToolProvider {
	public WsImportClassParser() {
		// do nothing
	}

	@Override
	public void parse(WSDLImportingContext ctx, Object... arguments) throws CodeParsingException {
		if(ctx != null && ctx.getTempGenFolder() != null) {
			try {
				String[] allClassesArr = FileUtil.scanDir(ctx.getTempGenFolder(), ".*class", null);
				ctx.setOriginalClassLoader(Thread.currentThread().getContextClassLoader());
			
				if(allClassesArr != null) {
					URLClassLoader loader = new URLClassLoader(new URL[]{ctx.getTempGenFolder().toURI().toURL()});
					
					Thread.currentThread().setContextClassLoader(loader);
					String pathToRemove = ctx.getTempGenFolder().getCanonicalPath();
			
					for(String clsName : allClassesArr) {
						// With root /tmp/gen, "/tmp/gen/com/x/Foo.class" becomes "com.x.Foo"; this
						// relies on each scanned path starting with the canonical root.
						clsName = clsName.substring(pathToRemove.length() + 1);
						int pos = clsName.lastIndexOf(".");
						clsName = clsName.substring(0, pos);
						clsName = clsName.replace('\\', '.');
						clsName = clsName.replace('/', '.');
						Class clz = loader.loadClass(clsName);
			
						if(clz.isInterface() && (clz.getAnnotation(WebService.class)) != null) {
							ctx.addClassToImport(clz);
						}
					}
					
					Thread.currentThread().setContextClassLoader(loader);
				}
			} catch(Throwable cause) {
				WsdlImporter.handleError(cause);
			}
		}
	}
}
