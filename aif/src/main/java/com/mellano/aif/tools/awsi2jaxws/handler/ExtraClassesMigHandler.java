/*
 * Merges the extra classes listed in the WS descriptor into the JAX-WS artifact's
 * semicolon-separated extraClasses attribute. handle() collects both lists into one set and writes
 * the joined result back to the attribute. It then queues the source interface for saving and
 * reports the outcome. When the artifact has no such attribute, it only reports a required action.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

import java.util.HashSet;

public class ExtraClassesMigHandler extends MigHandler {


    private final String EXTRA_CLASSES_ATTR_NAME="extraClasses";
    private Artifact m_jaxwsArtf = null;
    
    private final String EXTRA_CLASS_SEPARATOR=";";
    
    public ExtraClassesMigHandler(WSDescriptor ws_desriptor, Reporter reoprter, FileRepository rep, Artifact artifact, Interface intf)
    {
        super(ws_desriptor, reoprter, rep, intf);        
        m_jaxwsArtf = artifact;
    }   
    
    @Override
    public void handle() throws AwsiMigrationException  {
        
        // get extra classes value from the artifact
        Attribute jaxwsExtClsAttr = null;
        // Whether this attribute exists decides between merging and a plain required-action
        // report.
        jaxwsExtClsAttr = m_jaxwsArtf.getAttribute(EXTRA_CLASSES_ATTR_NAME);

            // the extra classes attribute was found (otherwise required action)
            // merge it with the extra classes attribute from the ws descriptor
        if( jaxwsExtClsAttr != null )
        {
            String[] wsDescExtClsArr = m_WsDescriptor.getExtraClasses();
            
            String extraClassesValue = (String)jaxwsExtClsAttr.getValue();
            // split drops trailing empty strings, so a stored value such as a;b; gives just a and
            // b.
            final String[] extraClassesArray = extraClassesValue.split(EXTRA_CLASS_SEPARATOR);
            
            // The HashSet removes duplicates between the two lists but keeps no order, so the
            // merged value may list classes in a different order than before.
            HashSet<String> extraClassesToAdd = new HashSet<String>();
            addExtraClassesToSet(wsDescExtClsArr,extraClassesToAdd);
            addExtraClassesToSet(extraClassesArray,extraClassesToAdd);
            
            StringBuffer newAttrValue = new StringBuffer();
            // Each entry is followed by the separator, so {a, b} becomes a;b; in set order, a form
            // that split above reads back without an empty entry.
            for(String extraClass : extraClassesToAdd){
                    newAttrValue.append(extraClass+EXTRA_CLASS_SEPARATOR);
            }
            String mergedAttr = newAttrValue.toString();
            
            try {
                // The source interface is queued with the saver only after setValue succeeds;
                // without a saver nothing is queued.
                jaxwsExtClsAttr.setValue(mergedAttr);
                handleObjectSave(source);
            } catch (AIFGenerationException e) {
                reportMessage(Message.Level.Error);
            }

            reportMessage(Message.Level.AppliedAction);
        }
        else
            reportMessage(Message.Level.RequiredAction);
                
    }
    
    /**
     * Null arrays are skipped, so a descriptor without extra classes leaves only the artifact's
     * own entries.
     */
    private void addExtraClassesToSet(final String[] wsDescExtClsArr, HashSet<String> extraClassesToAdd) {       
        if(wsDescExtClsArr!=null){
                for(String extraClass : wsDescExtClsArr){
                      extraClassesToAdd.add(extraClass);
                 }
            }        
    }

    @Override
    public String getActionDesc() {
        return LStr.make("actionExtraClassMig").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) {
        if( level == Message.Level.AppliedAction ) 
            return LStr.make("appliedActionExtraClassMigDetailed").toString();
        else 
            return LStr.make("requiredActionExtraClassMigDetailed").toString();
    }
}
