/*
 * Copies the basedOn setting from a matching WSProvider artifact into the JAX-WS artifact's
 * basedOn attribute for an interface. handle() looks on the interface's generation data for a
 * WSProvider artifact whose service name equals the JAX-WS artifact's, then reads its
 * useWsDescriptor flag. Only when that flag is false does it copy basedOn, mapping POJO to
 * Implementation Service. Results go to the reporter through the inherited reportMessage(level),
 * which takes its texts from getActionDesc and getActionDetailDesc.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.genmodel.GenerationData;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

/**
 * Migrate BasedOn attribute in JAXWS Generator.
 */
public class BasedOnMigHandler extends MigHandler {

    private static final String ARTIFACT_AWSI = "AWSI";

    private static final String ARTIFACT_WSProvider = "WSProvider";

    private static final String ATTR_basedOn = "basedOn";

    private static final String ATTR_useWsDescriptor = "useWsDescriptor";

    private static final String POJO = "POJO";

    private static final String IMPLEMENTATION_SERVICE = "Implementation Service";

    /**
     * JAX-WS artifact whose basedOn attribute is written; its service name also selects the
     * WSProvider artifact to copy from.
     */
    private Artifact m_jaxwsArtf = null;

    public BasedOnMigHandler(WSDescriptor ws_desriptor, Reporter reoprter, FileRepository rep, Artifact artf,
            ModelObject source) {
        super(ws_desriptor, reoprter, rep, source);
        m_jaxwsArtf = artf;

    }

    /**
     * Will copy the value of the BasedOn from the WSProvider artifact.
     */
    @Override
    public void handle() throws AwsiMigrationException {
        // Non-interface sources return at once, without any message being reported.
        if (!(source instanceof Interface)) {
            // Only interface objects can have the BasedOn attribute.
            return;
        }

        try {
            Artifact awsiArtifact = null;

            String serviceName = m_jaxwsArtf.getServiceName();

            // With no service name or no generation data, nothing can match, so awsiArtifact stays
            // null and the method ends without changes or messages.
            if (serviceName != null) {
                // Check if exists a WSProvider of AWSI artifacts with this
                // service name
                // in that case retrive the 'useWsDescriptor' value
                Interface intf = (Interface) source;
                GenerationData genData = intf.getGenerationData();

                if (genData != null) {
                    Artifact[] awsiArtifacts = intf.getGenerationData().findArtifactsByType(ARTIFACT_WSProvider);

                    // The first WSProvider with an equal service name wins; later matches are not
                    // looked at.
                    for (Artifact artifact : awsiArtifacts) {
                        if (serviceName.equals(artifact.getServiceName())) {
                            awsiArtifact = artifact;
                            break;
                        }
                    }
                }
            }

            // Use the WS decsriptor value only if no matching AWSI
            // was retrived.
            boolean getFromDesc = false;

            if (awsiArtifact == null) {
                getFromDesc = true;
            } else {
                // Take the value of the 'useWsDescriptor' from the matching
                // AWSI artifact
                Attribute useExistingDescAttr = awsiArtifact.getAttribute(ATTR_useWsDescriptor);

                if (useExistingDescAttr != null) {
                    Object val = useExistingDescAttr.getValue();

                    // A missing attribute, or a value of any other type, leaves getFromDesc false,
                    // so basedOn is copied.
                    if (val instanceof Boolean) {
                        getFromDesc = (Boolean) val;
                    } else if (val instanceof String) {
                        try {
                            // Boolean.valueOf is true only for "true" in any letter case, so
                            // "TRUE" gives true while "yes" gives false.
                            getFromDesc = Boolean.valueOf((String) val);
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            // Reached with a non-null awsiArtifact only, because a missing match forces
            // getFromDesc to true.
            if (!getFromDesc) {
                Attribute basedOnAttr = m_jaxwsArtf.getAttribute(ATTR_basedOn);
                Attribute awsiBasedOnAttr = awsiArtifact.getAttribute(ATTR_basedOn);

                // A missing WSProvider basedOn attribute counts as POJO and therefore ends up as
                // Implementation Service; any other value is copied as its string form.
                String awsiBasedOn = POJO;
                if (awsiBasedOnAttr != null) {
                    awsiBasedOn = String.valueOf(awsiBasedOnAttr.getValue());
                }

                if (POJO.equals(awsiBasedOn)) {
                    basedOnAttr.setValue(IMPLEMENTATION_SERVICE);
                } else {
                    basedOnAttr.setValue(awsiBasedOn);
                }

                // The detail text for AppliedAction comes from getActionDetailDesc below.
                reportMessage(Message.Level.AppliedAction);
            }
        }

        catch (AIFGenerationException e) {
            // An AIFGenerationException while reading or writing attributes becomes a required
            // manual action instead of propagating to the caller.
            reportMessage(Message.Level.RequiredAction);
        }
    }

    @Override
    public String getActionDesc() {
        return LStr.make("actionBasedOnMig").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) {
        // Every level other than AppliedAction, including the RequiredAction from the catch above,
        // gets the required-action text.
        if (level == Message.Level.AppliedAction)
            return LStr.make("appliedActionBasedOnMigDetailed").toString();
        else
            return LStr.make("requiredActionBasedOnMigDetailed").toString();
    }
}
