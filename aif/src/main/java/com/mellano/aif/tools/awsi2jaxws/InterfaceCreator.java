package com.mellano.aif.tools.awsi2jaxws;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.tools.java2jaxws.Java2Jaxws;
import com.mellano.aif.tools.java2jaxws.descriptor.JaxwsDescriptor;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds the AIF interface for one web service descriptor by running Java2Jaxws, then reports
 * renamed overloaded methods through the migration reporter.
 */
public class InterfaceCreator {
	
    private WSDescriptor wsDesc = null;
    private String repPath = null;
    private String outPath = null;
    private Reporter migReporter = null;
    
	/**
	 * The reporter must be non-null whenever the generated interface has an operation named
	 * differently from its method.
	 */
	protected InterfaceCreator(WSDescriptor wsDesc, String repPath, 
	                                                String outPath,
	                                                Reporter migReporter) 
	{
		this.wsDesc = wsDesc;
		this.repPath = repPath;
		this.outPath = outPath;
        this.migReporter = migReporter;
	}
	
    protected Interface createInterface() 
    throws AwsiMigrationFatalException, AIFGenerationException 
    {
        // create the output directory
        File outDirFile = FileUtil.createOutDirFile(outPath);
        
        // create the repository
        FileRepository rep = FileUtil.createFileRepository(repPath, 
                                                                    outDirFile);
        
        // create Java2Jaxws generator
        Java2Jaxws java2jaxws = new Java2Jaxws(rep, outDirFile);
        
        // create the "input" for the generation
        JaxwsDescriptor jaxwsDesc = new JaxwsDescriptor();
        
        // A plain Java class wins over the EJB remote path. If neither is set, only the
        // implementation class reaches the descriptor.
        if (wsDesc.getJavaClass() != null)
        {
            jaxwsDesc.setJavaClass(wsDesc.getJavaClass());
        }   
        else if (wsDesc.getRemote() != null)
        {
            JaxwsDescriptor.Ejb ejbDesc = new JaxwsDescriptor.Ejb();
            
            ejbDesc.setJndiName(wsDesc.getJndi());
            
            // Load the home class if it exists.
            String homeClassName = wsDesc.getHome();
            // Stays null when no home name is given or the class cannot be loaded, so the EJB
            // descriptor may get a null home.
            Class homeClass = null;
            if (homeClassName != null)
            {    
                try
                {
                    homeClass = ClassUtil.safeForName(homeClassName);
                }
                catch(ClassNotFoundException e) 
                {
                    // A missing home class is not fatal here; the home class stays null.
                }
            }
            
            ejbDesc.setHomeClass(homeClass);
            
            ejbDesc.setRemoteClass(wsDesc.getRemote());
            
            jaxwsDesc.setEjb(ejbDesc);
        }
        
        Class implClass = null;
        // Any Throwable from loading the implementation class, including linkage errors, leaves it
        // null rather than aborting the migration.
        try
        {
            implClass = wsDesc.getImpl();
        }
        catch(Throwable t)
        {
            implClass = null;
        }

        jaxwsDesc.setImplClass(implClass);
        
        // filled by Java2Jaxws with operation names mapped to the Java method names
        Map<String, String> operation2MethodNames = new HashMap<String, String>();
        
        // calls Java2Jaxws
        Interface intf = java2jaxws.java2jaxws(jaxwsDesc, false, operation2MethodNames);
        
        // A null interface means nothing was imported from the descriptor, which stops the
        // migration.
        if (intf == null)
        {
            String msgStr = LStr.make("errNoInterfaceImportedFromDesc").toString();
            
            Message message = new Message(Message.Level.Error, 
                                          null, // no outfile
                                          msgStr, 
                                          null, //  no location
                                          null);
                    
            // stop processing
            throw new AwsiMigrationFatalException(LStr.make("errNoInterfaceImportedFromDesc").toString());
        }
        
        // specific report for overloaded methods
        reportOverLoadedMethods(intf, operation2MethodNames);
        
        return intf;
    }
    
    /**
     * Reports, at info level, each method of the interface under migration
     * whose operation name differs from its Java method name because it
     * overloads another method.
     */
    protected void reportOverLoadedMethods(Interface     intf, 
                                           Map<String, String> operation2MethodNames) 
    {
        // Keys are operation names and values are Java method names, as filled in by Java2Jaxws.
        Iterator<Map.Entry<String, String>> entryIter = operation2MethodNames.entrySet().iterator();        
        
        while (entryIter.hasNext())
        {
            Map.Entry<String, String> entry = entryIter.next();
            // the method is overloaded when the java method name is different
            // from the operation name that correpond to that method. 
            if (!entry.getKey().equals(entry.getValue()))
            {
               // the method is overloaded. report it.
               reportOverLoadedMethod(entry.getKey(), entry.getValue());                
            }
        }        
     }
    
    private void reportOverLoadedMethod(String operationName, 
                                        String methodName) 
    {
        // The argument order, method then operation, must match the placeholder order of this
        // bundle entry.
        String msg = LStr.make("infoOverLoadedMethodNameChange", methodName, operationName).toString();
        
        Message message = new Message(Message.Level.Info, 
                                      null, // no outfile
                                      msg, 
                                      null, //  no location
                                      null);

        migReporter.reportMessage(message);
    }
}
