/*
 * Copies the service name from the web-service descriptor into the serviceName attribute of the
 * interface's JAX-WS service artifact. It reports an applied action on success, or a required
 * action if setting the value throws. If any piece is missing, handle() returns without reporting
 * anything: a source that is not an Interface, no descriptor, no service name, no artifact or no
 * such attribute.
 */
package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

public class ServiceNameMigHandler extends MigHandler {

    private final String SERVICE_NAME_ATTR_NAME = "serviceName";

    /**
     * A Regular migration handler Constructor
     */
    public ServiceNameMigHandler(
            WSDescriptor ws_desriptor, Reporter reoprter,
            FileRepository rep, Interface intf) {
        super(ws_desriptor, reoprter, rep, intf);
    }

    public void handle() throws AwsiMigrationException {

        Interface m_intf = null;
        // The source field comes from the base class. A source that is not an Interface leaves
        // m_intf null, which ends handling.
        if (source instanceof Interface) {
            m_intf = (Interface) source;
        }
        if (m_intf == null ||
                this.m_WsDescriptor == null) {
            return;
        }
        String serviceName = this.m_WsDescriptor.getServiceName();
        if (serviceName == null) {
            return;
        }
        // The artifact is looked up by the fixed id WS_Service_JAXWS in the interface's generation
        // data.
        Artifact jaxwsArtf = m_intf.getGenerationData().findArtifact("WS_Service_JAXWS");
        if (jaxwsArtf == null) {
            return;
        }
        Attribute attr = jaxwsArtf.getAttribute(SERVICE_NAME_ATTR_NAME);
        if (attr != null) {
            try {
                setAttributeWithOverride(attr, serviceName);
                reportMessage(Message.Level.AppliedAction);
            } catch (Exception e) {
                reportMessage(Message.Level.RequiredAction);
            }
        }

    }


    public String getActionDesc() {
        return LStr.make("actionServiceNameMig").toString();
    }

    @Override
    public String getActionDetailDesc(Message.Level level) {
        // Only AppliedAction gets the applied text. Every other level, including Error and
        // Warning, returns the required-action text.
        if (level == Message.Level.AppliedAction) {
            return LStr.make("appliedActionServiceNameMigDetailed").toString();
        }
        return LStr.make("requiredActionServiceNameMigDetailed").toString();
    }

}
