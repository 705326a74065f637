/*
 * Reads and writes the GenerationData section of a model element, which lists an artifact
 * container's artifacts with their selection, customization levels and attributes. Reading goes
 * from buildGenerationData to buildArtifacts to buildAttributes. Artifact types and attribute
 * metadata are resolved through the repository's GenerationModelProvider. Unknown artifact types
 * become unselected UnregisteredArtifactType placeholders and mark the data as needing
 * synchronization. Unknown attributes keep their value under UnregisteredAttributeMetadata. The
 * buildXml overloads write GenerationData, Artifacts, Artifact, Attributes and Attribute elements
 * in that nesting. Checked AIFGenerationExceptions thrown inside visitors travel out wrapped in
 * RuntimeException and are unwrapped after traverse.
 */
package com.mellano.aif.repository;

import mellano.core.jdom.Element;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.ArtifactContainer;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.AttributeFactory;
import com.mellano.aif.genmodel.AttributeMetadata;
import com.mellano.aif.genmodel.AttributeMetadataList;
import com.mellano.aif.genmodel.AttributesDefinitionLevel;
import com.mellano.aif.genmodel.BasicArtifactType;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.genmodel.GenerationModelProvider;
import com.mellano.aif.genmodel.UnregisteredArtifactType;
import com.mellano.aif.genmodel.UnregisteredAttributeMetadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Builds and registers GenerationData element for a AIF data model.
 * 
 */
class GenerationDataBuilder extends DataModelBuilder
{
    /**
     * Creates a builder for the given repository.
     * @param repository  The repository providing the generation model.
     */
    public GenerationDataBuilder(FileRepository repository)
    {
        // The repository supplies the GenerationModelProvider used by every read and write below.
        m_Repository = repository;
    }
    
    public GenerationData buildGenerationData(Element parent, ArtifactContainer artifactContainer)
    throws AIFGenerationException
    {
        Element e = parent.getChild("GenerationData");
        GenerationData genData = null;
        // Without a GenerationData child the result is null rather than an empty object, so
        // callers must handle null.
        if (e != null)
        {
            genData = new GenerationData();
            buildArtifacts(e, artifactContainer, genData);

            // State is copied only from containers that are ModelObjects. Other containers leave
            // genData with its default state.
            if (artifactContainer instanceof ModelObject)
            {
                genData.setState(((ModelObject)artifactContainer).getState());
            }
        }
        
        return genData;
    }

    public Element buildXml(GenerationData genData) throws AIFGenerationException
    {
        Element eGenData = new Element("GenerationData");
        // A null genData or a null artifact array still yields an empty GenerationData element
        // with no Artifacts child.
        if (genData == null)
            return eGenData;
        
        Artifact[] arts = genData.getArtifacts();
        if (arts == null)
            return eGenData;
        
        // get flat list of artifacts
        GenerationModelProvider gmProvider = m_Repository.getGenerationModelProvider();
        // Nested artifacts are flattened into one list and written as siblings. On reading,
        // arrangeByNestingOrder restores their order.
        arts = gmProvider.getAsFlatList(arts);
        
        Element eArts = buildXml(arts);
        eGenData.addContent(eArts);
        
        return eGenData;
    }
    
    protected Element buildXml(Artifact[] artifacts) throws AIFGenerationException
    {
        Element eArtifacts = new Element("Artifacts");
        for (Artifact artifact :  artifacts)
        {
            Element eArt = buildXml(artifact);
            eArtifacts.addContent(eArt);
        }
        return eArtifacts;
    }

    protected Element buildXml(Artifact artifact) throws AIFGenerationException
    {
        Element eArtifact = new Element("Artifact");

        String type = artifact.getType().getName();
        eArtifact.setAttribute("Type", type);
        
        String serviceName = artifact.getServiceName();
        // ServiceName is omitted when null or empty. On reading, an empty value maps back to null,
        // so both cases round-trip to null.
        if (serviceName != null && serviceName.length() > 0)
            eArtifact.setAttribute("ServiceName", serviceName);
        
        eArtifact.setAttribute("Selected", Boolean.valueOf(artifact.isSelected()).toString());
        eArtifact.setAttribute("CustomizationLevel", Integer.toString(artifact.getCustomizationLevel()));
        eArtifact.setAttribute("BaseCustomizationLevel", Integer.toString(artifact.getBaseCustomizationLevel()));
        
        Attribute[] attrs = artifact.getAttributes();
        // An artifact without attributes gets no Attributes element. buildAttributes returns early
        // in that case when reading it back.
        if (attrs == null)
            return eArtifact;
        
        Element eAttribs = buildXml(attrs);
        eArtifact.addContent(eAttribs);
        
        return eArtifact;
    }

    protected Element buildXml(Attribute[] attributes) throws AIFGenerationException
    {
        Element eAtribs = new Element("Attributes");
        for (Attribute attribute : attributes)
        {
            Element eAtr = buildXml(attribute);
            eAtribs.addContent(eAtr);
        }
        return eAtribs;
    }
    
    protected Element buildXml(Attribute attribute) throws AIFGenerationException
    {
        Element eAttribute = new Element("Attribute");

        eAttribute.setAttribute("Name", attribute.getName());
        
        // Attribute levels are written as their stored strings, whereas artifact levels above are
        // written as integers.
        eAttribute.setAttribute("CustomizationLevel", attribute._getCustomizationLevelString());
        eAttribute.setAttribute("BaseCustomizationLevel", attribute._getBaseCustomizationLevelString());        
        
        Object val = attribute.getValue();
        // The value is written as text through toString, and a null value leaves the element
        // empty. Reading uses getTextTrim, so surrounding whitespace does not survive.
        if (val != null)
            eAttribute.setText(val.toString());
        
        return eAttribute;
    }

    /**
     * Reads the Artifacts portion of the GenerationData XML element and adds
     * the artifacts found there to the generation data.
     * @param parent The GenerationData element
     * @param ac The container the artifacts belong to.
     * @param genData The generation data the artifacts are added to.
     */    
    protected void buildArtifacts(Element parent, ArtifactContainer ac, final GenerationData genData) throws AIFGenerationException
    {
        Element e = parent.getChild("Artifacts");

        try
        {
            final GenerationModelProvider gmProvider = m_Repository.getGenerationModelProvider();

            // The definition level is computed once per container and passed to buildAttributes
            // for every artifact.
            final AttributesDefinitionLevel attributesDefinitionLevel = gmProvider.getAttributesDefinitionLevel(ac);

            // Artifacts are collected into this list as they are visited. The return value of
            // traverse is not used.
            final List<Artifact> artifactsList = new ArrayList<Artifact>();
            
            traverse(e, "Artifact", new Visitor(new Artifact[0])
            {
                public Object visit(Element e)
                {
                    String atrType = val(e, "Type");
                    String atrServiceName = val(e, "ServiceName");
                    // Artifacts default to level "0", or to the container's base customization
                    // level when the container is a ModelObject. For example, a container with
                    // base level "2" passes "2" as each artifact's default.
                    String defaultCustLevel = "0";

			        if (ac instanceof ModelObject)
                    		defaultCustLevel = ((ModelObject)ac)._getBaseCustomizationLevelString();

                    if (atrServiceName.length() == 0)
                        atrServiceName = null;

                    try
                    {
                        BasicArtifactType artType = gmProvider.getArtifactType(atrType);
                        Artifact artf = null;

                        // For an unregistered type, the element's Selected flag, levels and
                        // attributes are not read. The artifact is forced to unselected, and the
                        // whole GenerationData is flagged for synchronization.
                        if (artType == null)
                        {
                            genData.setSyncronizationRequired(true);
                            artType = new UnregisteredArtifactType(atrType);
                            artf = new Artifact(artType, atrServiceName);
                            artf.setSelected(false);
	                        // The static set makes each unregistered type name print once, across
	                        // all builder instances.
	                        if (atrType != null && !nonSyncArtifacts.contains(atrType))
	                        {
	                        	System.out.println(LStr.make("msgArtifactIsNotSycnhronized", atrType));
	                        	nonSyncArtifacts.add(atrType);
	                        }
                        }
                        else
                        {
                            artf = new Artifact(artType, atrServiceName);
    
                            boolean selected = boolVal(e, "Selected");

				            setElementCustomizationLevels(artf, e, defaultCustLevel);
                            
                            artf.setSelected(selected);
    
                            buildAttributes(e, ac, artf, attributesDefinitionLevel, genData);
                        }
                        artifactsList.add(artf);
                        return artf;
                    }
                    catch (AIFGenerationException afex)
                    {
                        // visit cannot throw a checked exception, so AIFGenerationException is
                        // wrapped here and unwrapped in the catch at the end of buildArtifacts.
                        throw new RuntimeException(afex);
                    }
                }
            });
            
            Artifact[] artifacts = new Artifact[artifactsList.size()];
            artifactsList.toArray(artifacts);
        
            // this will only sort Artifacts list in AIF definition order (the one given by a GenerationModelProvider)
            // getAsFlatList - re-sorts nested artifacts in the right way
            artifacts = gmProvider.arrangeByNestingOrder(artifacts);
            
            for (Artifact art : artifacts)
            {
                if (art == null) continue; // skip empty entries in the arranged list
                
                // sort attributes on incoming artifact in AIF definition order (the one given by a GenerationModelProvider)
                gmProvider.sortAttributesOnArtifact(ac, art);
                
                // Artifacts are added to genData only after arranging and sorting, so genData
                // holds them in the provider's order, not document order.
                genData.addArtifact(art);
            }
        }
        catch(RuntimeException rex)
        {
            // A wrapped AIFGenerationException is rethrown as the checked exception, and any other
            // RuntimeException propagates unchanged.
            Throwable th = rex.getCause();
            if (th instanceof AIFGenerationException)
            {
                throw (AIFGenerationException)th;
            }
            else
            {
                throw rex;
            }
        }
    }

    protected void buildAttributes(Element parent,
    ArtifactContainer ac, final Artifact artifact, AttributesDefinitionLevel genDataLevel, final GenerationData genData) throws AIFGenerationException
    {
        Element e = parent.getChild("Attributes");
        if (e == null) return;        
        
        try
        {
            final GenerationModelProvider gmProvider = m_Repository.getGenerationModelProvider();
            
            BasicArtifactType artifactType = artifact.getType();

            // The metadata list may be null. In that case every attribute of this artifact is
            // treated as unregistered.
            final AttributeMetadataList metadataList = gmProvider.getAttributesMetadata(artifactType, genDataLevel);
            
            traverse(e, "Attribute", new Visitor(new Attribute[0])
            {
                public Object visit(Element e)
                {
                    try
                    {
						Attribute attr = null;
						AttributeMetadata metadata = null;

                        String name = val(e, "Name");
                        // The attribute's value is the element's trimmed text content, not an XML
                        // attribute.
                        String value = e.getTextTrim();

                        if (metadataList != null)
                            metadata = metadataList.getAttributeMetadata(name);
                        
                        // Missing metadata does not drop the attribute. Its raw value is kept
                        // under UnregisteredAttributeMetadata.
                        if (metadata == null)
                        {
                            // unregistered attribute - just leave as is.
                            metadata = new UnregisteredAttributeMetadata(name);
                        }
                        
                        if (name != null)
                        {
	                        attr = AttributeFactory.getInstance().createAttribute(ac, artifact, metadata, value);
                        }

				        // Attributes default to the artifact's base customization level, so
				        // defaults pass from container to artifact to attribute.
				        setElementCustomizationLevels(attr, e,
					        				artifact._getBaseCustomizationLevelString());
                        
                        artifact.addAttribute(attr);
                        return attr;
                    }
                    catch (AIFGenerationException afex)
                    {
                        throw new RuntimeException(afex);
                    }
                }
            });
            
        }
        catch (Exception ex)
        {
            // The stack trace is printed first. Then a wrapped AIFGenerationException is rethrown
            // as checked, and anything else is rethrown as a new RuntimeException around the
            // caught exception's cause.
            ex.printStackTrace();
            Throwable th = ex.getCause();
            if (th instanceof AIFGenerationException)
            {
                throw (AIFGenerationException)th;
            }
            else
            {
                throw new RuntimeException(th);
            }
        }
    }

	private static final String s_Selected = "Selected";
	private static final String s_ServiceName = "ServiceName";
	/**
	 * A static set shared by every instance. It records the unregistered artifact type names
	 * already reported, for as long as the class stays loaded.
	 */
	private static HashSet<String> nonSyncArtifacts = new HashSet<String>();
}
