package com.mellano.aif.repository.importer;

import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * initializing JaxWs importer, and execute the import, results that are obtained set by this step to the context of WSDLImportingContext.
 * logic of this step assumes no AWSI procedure performed in addition to JaxWS procedure.
 *
 */
public class JaxWsParlimanaryImportStep implements ImporterStep {

    private static final String XJB_FILE_NAME = "bindings.xjb";

    /**
     * Builds wsimport options in this order: binding files, package, output folder, verbose,
     * optional extension, then the WSDL path last. It runs the tool and then hands over to the
     * parsing step.
     */
    public void process(WSDLImportingContext ctx) throws Exception {
        // detect java wsimport tool, at the moment only defaut implementation added
        ImportingToolMethodProvider tool = ImportingToolMethodFactory.getWSImportToolByAPI();

        // A fresh temporary folder receives the generated sources and is stored in the context for
        // the next step.
        File tempGenDir = FileUtil.createTempFolder();

        // set temp gen folder to context
        ctx.setTempGenFolder(tempGenDir);
        JaxWsWsdlImportingContext jaxwsContext = ctx.getJaxwsContext();

        if (jaxwsContext == null) {
            jaxwsContext = new JaxWsWsdlImportingContext();
            ctx.setJaxwsContext(jaxwsContext);
        }
        List<String> argList = new ArrayList<String>();
        // extract the internal binding file if none exist
        if (jaxwsContext.getBindingFiles() == null || jaxwsContext.getBindingFiles().length == 0) {
            String internalBindingFile = extractBindingFile(tempGenDir);
            if (internalBindingFile != null) {
                ctx.getJaxwsContext().addBindingFile(internalBindingFile);
            }
        }
        // Each binding file gets its own "-b" option, so two files give -b a -b b.
        for (String bindingFile : ctx.getJaxwsContext().getBindingFiles()) {
            argList.add("-b");
            argList.add(bindingFile);
        }

        String packageName = ctx.getJaxwsContext().getPackageName();
        if (packageName != null && packageName.length() > 0) {
            argList.add("-p");
            argList.add(packageName);
        }
        argList.add("-d");
        argList.add(tempGenDir.getCanonicalPath());
        argList.add("-verbose");

        if (ctx.getJaxwsContext().isUseJaxWsExtension()) {
            argList.add("-extension");
        }

        // path is added at last (mutual property for binding and wsimport from outside)
        argList.add(ctx.getWsdlFile().getCanonicalPath());

        // Passed as a String[] so the tool receives these options as the varargs array itself.
        Object[] arguments = argList.toArray(new String[0]);
		tool.exec(ctx, arguments);
        // next step to take.
        ctx.setNextStep(new ParseGeneratedCodeToAifModelStep());
    }

    /**
     * extract internal bindings.xjb resource to file-system in order to allow further binding with tool.
     * this procedure make internal resource available to tool.
     *
     * @return path to available xjb file that can be used for binding with tool.
     */
    private String extractBindingFile(File genDir) {
		 InputStream is;
		 try {
			is = JaxWsParlimanaryImportStep.class.getResourceAsStream("/" + XJB_FILE_NAME);
			if (is == null) {
				is = JaxWsParlimanaryImportStep.class.getResourceAsStream(XJB_FILE_NAME);
			}
			if(is==null){
				return null;
			}
			File xjbFile = new File(genDir, XJB_FILE_NAME);
			FileOutputStream fos = new FileOutputStream(xjbFile);
			int c;
			byte[] buf = new byte[1024];
			// Copies in 1024-byte chunks; read returns -1 at end of stream.
			while ((c = is.read(buf)) > 0) {
				fos.write(buf, 0, c);
			}
			return xjbFile.getCanonicalPath();
		} catch (IOException ioe) {
			// handled in the caller
		}
		// An I/O failure also ends here, so no internal binding file is added.
		return null;
	}

}
