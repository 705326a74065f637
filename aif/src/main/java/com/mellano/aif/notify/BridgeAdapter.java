/*
 * Forwards a publish call over JMS instead of publishing it directly. execute accepts the inputs
 * object of either a single-event or a batch publish, looks up the configured JMS resource and
 * target service name, and sends the whole inputs object as an ObjectMessage tagged with that
 * service name; BridgeAdapterMessageDrivenBean reads the tag and payload on the receiving side.
 * The guaranteed-delivery flag selects persistent or non-persistent JMS delivery. The nested
 * Resource class reads the two required settings from configuration.
 */
package com.mellano.aif.notify;

import mellano.core.ConfigurationException;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.CustomAdapter;
import com.mellano.aif.consumer.JmsUtil;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;
import com.mellano.config.CNode;

import java.io.Serializable;

import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;

public class BridgeAdapter extends CustomAdapter
{
    private static final Logger LOGGER =
        Logger.getLogger("com.mellano.aif.notify");

    private static final Logger AIF_EXCEPTION_LOGGER =
        Logger.getLogger("com.mellano.aif.exceptions");

    /**
     * Name of the JMS string property that carries the target service; the receiving bean reads
     * the same constant.
     */
    public static final String TARGET_SERVICE = "TargetService";

    /**
     * @inheritDoc
     */
    public void execute( CoreSession session,
                         OperationInputs inputs,
                         OperationResults results )
        throws Exception
    {
        JmsUtil          jmsUtil     = null;
        PublishedEvent   event       = null;
        PublishedEvent[] events      = null;

        try
        {
            // Left unassigned here; its later use compiles because every branch that does not
            // assign it throws.
            boolean guaranteedDelivery;
            if ( inputs instanceof AbstractEventPublisherPublishEventInputs )
            {
                AbstractEventPublisherPublishEventInputs in =
                    (AbstractEventPublisherPublishEventInputs)inputs;

                guaranteedDelivery = in.isGuaranteedDelivery();
                event = in.getEvent();
            }
            else if ( inputs instanceof AbstractEventPublisherPublishEventsInputs )
            {
                AbstractEventPublisherPublishEventsInputs in =
                    (AbstractEventPublisherPublishEventsInputs)inputs;

                guaranteedDelivery = in.isGuaranteedDelivery();
                events = in.getEvents();
            }
            else
            {
                // A null inputs and an inputs of an unrelated class get different messages; both
                // pass through the catch below and are rethrown.
                if (inputs != null)
                {
                    throw new CoreRuntimeException(
                        LStr.make("expInvalidParamCls","inputs",inputs.getClass()));
                }
                else
                {
                    throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg","inputs"));
                }
            }

            // retrieve the Resource and the name of target service from the resource
            Resource resource =
                (Resource) Util.getCustomAifResource(
                    getResourceName(), Resource.class );

            // create the JmsUtil object from the specified jms resource name
            int deliveryMode = (guaranteedDelivery)
                ? DeliveryMode.PERSISTENT
                : DeliveryMode.NON_PERSISTENT;
            // jmsUtil is assigned only after the resource lookup succeeds, so the finally block
            // closes it only once it exists.
            jmsUtil = new JmsUtil(session, resource.jmsResource);
            jmsUtil.setDeliveryMode(deliveryMode);

            // create the JMS message to send
            ObjectMessage msg = (ObjectMessage)
                jmsUtil.createMessage(ObjectMessage.class);
            // The inputs object itself becomes the message body, which is what lets the receiving
            // bean dispatch on its class.
            msg.setObject((Serializable) inputs);
            msg.setStringProperty(TARGET_SERVICE, resource.targetService );
            String msgId = jmsUtil.sendMessage(msg);

            if ( LOGGER.isLoggable( LogLevel.DEBUG ) )
            {
                // A single event is wrapped in a one-element array so both cases log through the
                // same delimited string.
                if (event != null)
                {
                    events = new PublishedEvent[]{event};
                }
                LOGGER.log( LogLevel.DEBUG,
                            LStr.make("msgBridgeAdapterMsgSent",
                                      msgId,
                                      Util.toDelimitedString(events)) );
            }
        }
        catch (Exception e)
        {
            if ( AIF_EXCEPTION_LOGGER.isLoggable( LogLevel.SEVERE ) )
            {
                if (event != null)
                {
                    events = new PublishedEvent[]{event};
                }
                AIF_EXCEPTION_LOGGER.log( LogLevel.SEVERE,
                              LStr.make("msgBridgeAdapterMsgFailed",
                                        Util.toDelimitedString(events)) );
            }
            // Logging does not absorb the failure; the caller still receives the original
            // exception.
            throw e;
        }
        finally
        {
            if ( jmsUtil != null )
            {
                jmsUtil.close();
            }
        }
    }

    /**
     * Holds the JMS resource name and target service name read from an AIF resource node; execute
     * reads these package-private fields directly.
     */
    public static class Resource implements CustomAIFConfig
    {
        private static final String JMS_RESOURCE   = "JmsResource";
        private static final String TARGET_SERVICE = "TargetService";

        String jmsResource;
        String targetService;

        // reads the AIF resource
        public void read(CNode configNode)
          throws ConfigurationException
        {
            try
            {
                jmsResource = configNode.getString(JMS_RESOURCE);
                if (jmsResource == null)
                {
                    throw new ConfigurationException(
                        LStr.make("expMissingConfigSetting",JMS_RESOURCE));
                }
                targetService = configNode.getString(TARGET_SERVICE);
                if (targetService == null)
                {
                    throw new ConfigurationException(
                            LStr.make("expMissingConfigSetting",TARGET_SERVICE));
                }
            }
            catch (ConfigurationException e)
            {
                // Rethrown unchanged so the specific missing-setting message is not rewrapped by
                // the general handler below.
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure while reading the node is reported as an invalid resource
                // naming the node, with the original exception passed along.
                throw new ConfigurationException(LStr.make("expInvalidResource",
                                    new String[] {configNode.getName()}, e) );
            }
        }
    }
}
