package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.OperationDescriptor;
import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.genmodel.Artifact;
import com.mellano.aif.genmodel.Attribute;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.LStr;
import com.mellano.aif.tools.awsi2jaxws.report.Message;
import com.mellano.aif.tools.awsi2jaxws.report.Message.Level;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

/**
 * Copies the invocation style of one operation from the service descriptor into the
 * invocationStyle attribute of that operation's JAX-WS artifact.
 */
public class InvocationStyleMigHandler extends MigHandler
{
    // the name of invocationStyle attribute
    private final String INVOCATION_STYLE_ATTR_NAME = "invocationStyle";

    // the operation
    private Operation m_operation;

    /**
     * Constructs a new operation invocationStyle migration handler with passed properties.<br>
     * For further info see the super class doc.
     * 
     * @param operation Operation
     */
    public InvocationStyleMigHandler(WSDescriptor ws_desriptor,Reporter reoprter, FileRepository rep, Operation operation)
    {
        super(ws_desriptor, reoprter, rep, operation);
        // The same object goes to the superclass as the source; it is kept here typed as Operation
        // for getName() and getGenerationData().
        m_operation = operation;
    }

    /**
     * Performs the migration of operation invocation style:<br>
     * a. retrieve information from the OperationWS element of WSDescriptor<br>
     * b. modify the value of the invocationStyle attribute with this value("one-way"/"request-response")<br>
     * 
     * @throws AwsiMigrationException
     */
    public void handle() throws AwsiMigrationException
    {
        String operationName = m_operation.getName();

        String attrValue = null;
        // The descriptor entry is found by operation name; if there is none, nothing is changed
        // and nothing is reported.
        OperationDescriptor operDesc = m_WsDescriptor.getOperationWS(operationName);

        if (operDesc != null)
        {
            int style = operDesc.getInvocationStyle();
            // Only styles 2 and 0 map to a value; any other style leaves attrValue null, so the
            // handler ends without a change or a report.
            if (style == 2)
                attrValue = "one-way";
            else if (style == 0)
                attrValue = "request-response";
        }

        if (attrValue != null)
        {
            // get the jaxws artifact
            Artifact jaxwsArtf = m_operation.getGenerationData()
                                            .findArtifact(PortTypeMigHandler.JAXWS_ARTIFACT_NAME);
            if (jaxwsArtf != null)
            {
                // get the attribute "invocationStyle"
                Attribute invocationAttr = jaxwsArtf.getAttribute(INVOCATION_STYLE_ATTR_NAME);

                if (invocationAttr != null)
                {
                    try
                    {
                        setAttributeWithOverride(invocationAttr, attrValue);
                        reportMessage(Message.Level.AppliedAction);
                    }
                    catch (Exception e)
                    {
                        // Any exception is caught here, and only a RequiredAction message is
                        // reported.
                        reportMessage(Message.Level.RequiredAction);
                    }
                }
            }
        }
    }

    @Override
    public String getActionDesc()
    {
        return LStr.make("actionInvocationStyleMig").toString();
    }

    @Override
    public String getActionDetailDesc(Level level)
    {
        // Any level other than AppliedAction gets the required-action text.
        if (level == Level.AppliedAction)
        {
            // there was an operation invocation style defined in the
            // service xml -> action done
            return LStr.make("appliedActionInvocationStyleMigDetailed").toString();
        }

        else
        {
            // operation invocation style was not defined -> requires user
            // action
            return LStr.make("requiredActionInvocationStyleMigDetailed").toString();
        }
    }
}
