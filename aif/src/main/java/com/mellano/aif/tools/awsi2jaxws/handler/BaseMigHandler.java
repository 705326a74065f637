package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.DataType;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.tools.awsi2jaxws.save.IModelObjectSaver;

/**
 * A base class for the migration handlers that implement handling of the some 
 * single migration action (e.g. FieldSerializer migration).
 */
public abstract class BaseMigHandler {
    
    // Generator/Migration specific artifact name
    public final String JAXWS_ARTIFACT_NAME = "WS_Service_JAXWS";
    
    /**
     * Descriptor whose settings the subclasses read in handle(). It is set by the constructor or
     * by setWsDescriptor.
     */
    protected WSDescriptor m_WsDescriptor = null;
    
    protected Reporter m_reporter = null;
    
    /**
     * An AIF file repository instance.
     */
    protected FileRepository rep;
    
    /**
     * Migration source.
     */
    protected ModelObject source;
    
    /**
     * Ignore any unsupported migration
     */
    protected boolean ignoreUnsupportedMigration = false;
    
    /**
     * A saver for all model object that were changed.
     */
    private IModelObjectSaver saver;
    
    /**
     * A parameter for all handlers that handle artifacs output
     */
    protected String outDir;
    
    /**
     * The saver and outDir are not set here and stay null until their setters run. Until a saver
     * is set, handleObjectSave collects nothing.
     */
    public BaseMigHandler(WSDescriptor ws_desriptor, Reporter reporter, 
            FileRepository rep, ModelObject source) {
        m_WsDescriptor = ws_desriptor;
        m_reporter = reporter;

        this.rep = rep;
        this.source = source;        
    }
    
    /**
     * Report message to reporter
     * 
     * @param level
     * @param action
     * @param detailedAction
     * @param source
     */
    public void reportMessage(Message.Level level, String action, String detailedAction, ModelObject source ) {
        // Uses the object passed in rather than the handler's source, so a message can be
        // attributed to another object, such as a migrated data type.
        Message msg = new Message(level,action,detailedAction,source, rep);
        m_reporter.reportMessage(msg);
    }
    
    /**
     * Report message to reporter
     * 
     * @param level
     * @param action
     * @param detailedAction
     */
    public void reportMessage(Message.Level level, String action, String detailedAction) {
        // Attributes the message to the handler's own source.
        Message msg = new Message(level, action, detailedAction, source, rep);
        m_reporter.reportMessage(msg);
    }

    /**
     * Report message to reporter
     * 
     * @param level
     * @param action
     */
    public void reportMessage(Message.Level level, String action) {
        // The detail text is the subclass's text for this same level.
        reportMessage(level, action, getActionDetailDesc(level));
    }
    
    /**
     * Report message to reporter
     * 
     * @param level
     */
    public void reportMessage(Message.Level level) {
        // Both texts come from the subclass, so getActionDetailDesc must be able to run whenever
        // this is called.
        reportMessage(level, getActionDesc(), getActionDetailDesc(level));
    }    
    
    /**
     * @return short description of the action
     * 
     * @see BaseMigHandler#reportMessage(Message.Level)
     */
    public abstract String getActionDesc();
    
    /**
     * @param lvl Action level
     * @return full/detailed description of the action
     * 
     * @see BaseMigHandler#reportMessage(Message.Level)
     */
    public abstract String getActionDetailDesc(Message.Level lvl);

    /**
     * @return the m_WsDescriptor
     */
    public WSDescriptor getWsDescriptor() {
        return m_WsDescriptor;
    }

    /**
     * @param descriptor the m_WsDescriptor to set
     */
    public void setWsDescriptor(WSDescriptor descriptor) {
        m_WsDescriptor = descriptor;
    }
    
    /**
     * @return the m_reporter
     */
    public Reporter getReporter() {
        return m_reporter;
    }

    /**
     * @param m_reporter the m_reporter to set
     */
    public void setReporter(Reporter m_reporter) {
        this.m_reporter = m_reporter;
    }   
    
    /**
     * @return the rep
     */
    public FileRepository getFileRepository() {
        return rep;
    }

    /**
     * @param rep the rep to set
     */
    public void setFileRepository(FileRepository rep) {
        this.rep = rep;
    }
    
    /**
     * @return the source
     */
    public ModelObject getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(ModelObject source) {
        this.source = source;
    }

    /**
     * @return the ignoreUnsupported
     */
    public boolean isIgnoreUnsupported() {
        return ignoreUnsupportedMigration;
    }

    /**
     * @param ignoreUnsupported the ignoreUnsupported to set
     */
    public void setIgnoreUnsupported(boolean ignoreUnsupported) {
        this.ignoreUnsupportedMigration = ignoreUnsupported;
    }

    /**
     * @return the outDir
     */
    public String getOutDir() {
        return outDir;
    }

    /**
     * @param outDir the outDir to set
     */
    public void setOutDir(String outDir) {
        this.outDir = outDir;
    }   
    
    /**
     * Returns null when there is no repository and also when the repository throws, so callers
     * cannot tell a missing type from a failed lookup.
     */
    protected DataType loadDataType(String className) {
        DataType type = null;
        if(rep != null) { 
            try {
                type = rep.loadDataType(className, false);
            } catch (RepositoryException e) {
                return null;
            }
        }

        return type;
    }    
    
    
    /**
     * Same null contract as loadDataType: null covers both no repository and a failed lookup.
     */
    protected com.mellano.aif.datamodel.Package loadPackageType(String pckgName) {
        com.mellano.aif.datamodel.Package pckg = null;
        if(rep != null) { 
            try {
                pckg = rep.loadPackage(pckgName, false);
            } catch (RepositoryException e) {
                return null;
            }
        }

        return pckg;
    } 
    
    /**
     * Unlike the load methods, repository failures propagate to the caller here. The new package
     * is saved at once and is not queued through the saver. Without a repository the result is
     * null.
     */
    protected com.mellano.aif.datamodel.Package createPackageType(String pckgName) throws RepositoryException {
        com.mellano.aif.datamodel.Package pckg = null;
        if(rep != null) { 
            pckg = new com.mellano.aif.datamodel.Package(pckgName, rep);
            rep.save(pckg);
        }
        return pckg;
    }     
    
    protected IModelObjectSaver getMoSaver() {
        return this.saver;
    }
    
    public void setModelObjectSaver(IModelObjectSaver saver) {
        this.saver = saver;
    }
    
    /**
     * The object is queued only when a saver is set and the object is non-null. Otherwise the
     * change is dropped silently.
     */
    protected void handleObjectSave(ModelObject mo) {
        if( (null != getMoSaver()) && (mo != null ))
        {
            getMoSaver().addModelObj(mo);
        }
    }
    
    /**
     * Set attribute value, and report if default value override detected        
     * 
     * @param attr an attribute to set a new value to
     * @param value a new value
     * @throws AIFGenerationException 
     */
    protected void setAttributeWithOverride(Attribute attr, String value) throws AIFGenerationException {
        // The default is compared by its string form against the raw current value. Only a String
        // current value can ever match it, so any other value type triggers the warning.
        String defaultValue = null;
        if( (null != attr) && 
            (null != attr.getType()) &&
            (null != attr.getType().getDefaultValue()) )
        {
            defaultValue = attr.getType().getDefaultValue().toString();
        }

        // attr must be non-null. The null checks above only guard the default lookup.
        Object oldValue = attr.getValue();

        // report default value override if it is the case
        if( (null != defaultValue) && (!defaultValue.equals(oldValue)) )
        {
            reportMessage(Message.Level.Warning, getActionDesc(),
                    LStr.make("warnMigrationDefaultValueMigrated", oldValue, defaultValue).toString());

        }        
        
        // The new value is written even when the warning fired. The handler's source is what gets
        // queued for saving.
        attr.setValue(value);
        handleObjectSave(source);
    }
}
