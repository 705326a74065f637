package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Message.Level;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

/**
 * Copies the interface target namespace from the WSDescriptor into the targetNamespace attribute
 * of the interface's JAXWS artifact, and reports whether that succeeded.
 */
public class IntfNameSpaceMigHandler extends MigHandler
{
    // the name of the target namespace attribute
    private final String INTERFACE_NAME_ATTR_NAME = "targetNamespace";

    // holds the interface
    private Interface m_intf;

    /**
     * Constructs a new interface namespace migration handler with passed properties.<br>
     * For further info see the super class doc.
     * 
     * @param intf Interface
     */
    public IntfNameSpaceMigHandler(WSDescriptor ws_desriptor,Reporter reoprter, FileRepository rep, Interface intf)
    {
        super(ws_desriptor, reoprter, rep, intf);
        m_intf = intf;
    }

    /**
     * Performs the migration of interface name space:<br>
     * a. retrieve value of the interface_targetNamespace from WSDescriptor<br>
     * b. modify the value of the targetNamespace attribute with this value<br>
     * 
     * @throws AwsiMigrationException
     */
    public void handle() throws AwsiMigrationException
    {
        // Without both the interface and the descriptor there is nothing to migrate, and no
        // message is reported.
        if (m_intf == null || m_WsDescriptor == null)
            return;

        // get the interface namespace value from the WSDescriptor (if exists)
        String interfaceName = m_WsDescriptor.getInterfaceTargetNS();

        // A descriptor with no interface namespace leaves the attribute untouched and reports
        // nothing.
        if (interfaceName == null)
            return;

        // get the jaxws artifact
        Artifact jaxwsArtf = m_intf.getGenerationData()
                                   .findArtifact(PortTypeMigHandler.JAXWS_ARTIFACT_NAME);

        // A missing JAXWS artifact or attribute is skipped without any message.
        if (jaxwsArtf != null)
        {
            // get the attribute "interfaceName"
            Attribute attr = jaxwsArtf.getAttribute(INTERFACE_NAME_ATTR_NAME);

            if (attr != null)
            {
                // Any failure while overriding is reported as a RequiredAction instead of being
                // thrown, so handle() never fails from this step.
                try
                {
                    // set attribute
                    setAttributeWithOverride(attr, interfaceName);
                    reportMessage(Message.Level.AppliedAction);

                }
                catch (Exception e)
                {
                    reportMessage(Message.Level.RequiredAction);
                }
            }
        }
    }

    @Override
    public String getActionDesc()
    {
        return LStr.make("actionIntfNamespaceMig").toString();
    }

    @Override
    public String getActionDetailDesc(Level level)
    {
        // Only AppliedAction gets the "applied" text; every other level, Error included, gets the
        // "required action" text.
        if (level == Level.AppliedAction)
        {
            // there was an interface namespace defined in the service xml -> action done
            return LStr.make("appliedActionIntfNamespaceMigDetailed").toString();
        }

        else
        {
            // interface name space was not defined -> requires user action
            return LStr.make("requiredActionIntfNamespaceMigDetailed").toString();
        }
    }
}
