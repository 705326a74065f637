/*
 * Interface template generator for the JAX-WS service endpoint interface artifact, with type
 * generation switched on at construction.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.repository.FileRepository;

public class DefaultSEITemplateGenerator extends InterfaceTemplateGenerator {

    public DefaultSEITemplateGenerator( FileRepository rep, Interface intfs[],
                                        String strOutputDir )
    {
        super(rep, intfs, strOutputDir);
        this.setGenerateTypes(true);
    }

    /**
     * Returns the name of the generated artifacts that will be created by the templates file
     */
    public String getGeneratedArtifactName()
    {
        return "WS_Service_JAXWSSei";
    }

    /**
     * The entity-type attribute is looked up by localized key names. It is attached only when
     * addAttributeToArtifact returns one; a null result leaves the artifact unchanged.
     */
    public void addRequiredAttributes(ArtifactContainer ac, Artifact artf){
        Attribute generationEntityTypeAttr = addAttributeToArtifact(ac,
                                                                    artf,
                                                                    LStr.make("enumEntityType").toString(),
                                                                    LStr.make("enumEntityTypeClass").toString());
        if( generationEntityTypeAttr != null ) {
            artf.addAttribute(generationEntityTypeAttr);
        }		
    }
}
