package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Message.Level;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

/**
 * The class is responsible to retrieve the port type information from the WaS service descriptor and modify the jaxws
 * artifact appropriately.
 */
public class PortTypeMigHandler extends MigHandler
{
    /**
     * This artifact name is shared with InvocationStyleMigHandler, so both handlers look up and
     * edit the same artifact.
     */
    public static final String JAXWS_ARTIFACT_NAME = "WS_Service_JAXWS";
    /**
     * This is the artifact attribute that receives the port type from the descriptor.
     */
    public static final String PORT_TYPE_ATTR_NAME = "interfaceName";

    /**
     * Constructs a new port type migration handler with passed properties.<br>
     * For further info see the super class doc.
     * 
     * @param source ModelObject
     */
    public PortTypeMigHandler(WSDescriptor ws_desriptor,Reporter reoprter, FileRepository rep, ModelObject source)
    {
        super(ws_desriptor, reoprter, rep, source);
    }

    /**
     * Performs the migration of port type:<br>
     * a. retrieve port type from the WSDescriptor<br>
     * b. modify the value of the interfaceName attribute with this value<br>
     * 
     * @throws AwsiMigrationException
     */
    public void handle() throws AwsiMigrationException
    {
        WSDescriptor wsDescriptor = getWsDescriptor();
        // If there is no descriptor or no port type, the handler returns early and reports
        // nothing.
        if (wsDescriptor == null)
            return;

        String portType = wsDescriptor.getPortType();

        if (portType == null)
            return;

        // Only Interface sources are migrated; any other source, or null, is skipped without a
        // message.
        Interface intf = (getSource() == null || !(getSource() instanceof Interface)) ? null : (Interface) getSource();

        if (intf != null)
        {
            Artifact jaxwsArtf = intf.getGenerationData().findArtifact(JAXWS_ARTIFACT_NAME);

            if (jaxwsArtf != null)
            {
                Attribute attr = jaxwsArtf.getAttribute(PORT_TYPE_ATTR_NAME);

                if (attr != null)
                {
                    try
                    {
                        // set attribute
                        setAttributeWithOverride(attr, portType);
                        reportMessage(Message.Level.AppliedAction);
                    }
                    catch (Exception e)
                    {
                        // A failure reports two entries, first an Error with the action text and
                        // then RequiredAction.
                        reportMessage(Level.Error, getActionDesc(), LStr.make("errMigFailure").toString());
                        reportMessage(Message.Level.RequiredAction);
                    }
                }
            }
        }
    }

    @Override
    public String getActionDesc()
    {
        return LStr.make("actionPortTypeMig").toString();
    }

    @Override
    public String getActionDetailDesc(Level level)
    {
        // Any level other than AppliedAction, including Error, gets the required-action text.
        if (level == Level.AppliedAction)
        {
            return LStr.make("appliedActionPortTypeRequiredMigDetailed").toString();
        }

        return LStr.make("requiredActionPortTypeRequiredMigDetailed").toString();
    }
}
