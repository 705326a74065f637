/*
 * Receives the JMS messages sent by BridgeAdapter and performs the publish they describe. For each
 * message it reads the target service name from a string property, builds a session and service
 * context, obtains an AbstractEventPublisher bound to that service, and calls publishEvent or
 * publishEvents according to the class of the object payload. Failures are logged and not
 * rethrown; when the payload requested guaranteed delivery, the container transaction is marked
 * for rollback instead.
 */
package com.mellano.aif.notify;

import mellano.core.AbstractCoreSession;
import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.ServiceContext;

import java.io.Serializable;
import java.util.Locale;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

public class BridgeAdapterMessageDrivenBean implements MessageDrivenBean, MessageListener
{

	private static final long serialVersionUID = 7664286509316514133L;
	private static final Logger LOGGER =
        Logger.getLogger("com.mellano.aif.notify");

    private static final Logger AIF_EXCEPTION_LOGGER =
        Logger.getLogger("com.mellano.aif.exceptions");
    
    /**
     * Set by the container through setMessageDrivenContext before messages arrive; onMessage uses
     * it only to mark rollback.
     */
    private MessageDrivenContext m_Ctx;

    public BridgeAdapterMessageDrivenBean()
    {
    }

    public void ejbCreate()
    {
    }

    public void ejbRemove()
    {
    }

    public void setMessageDrivenContext(MessageDrivenContext ctx)
    {
        m_Ctx = ctx;
    }

    public void onMessage(Message message)
    {
        // Declared outside the try so the catch block can see how far processing got; they stay
        // false and null when the failure comes before the payload is read.
        boolean guaranteedDelivery = false;
        PublishedEvent event = null;
        PublishedEvent[] events = null;

        try
        {
            String targetService =
                message.getStringProperty(BridgeAdapter.TARGET_SERVICE);
            if (targetService == null)
            {
                throw new CoreRuntimeException(
                    LStr.make("msgMissingRequiredArg","targetService"));
            }

            // A new session, context and publisher are built for each message; nothing is kept
            // between calls.
            CoreSession session = createSession();
            ServiceContext context = ServiceContext.createContext(session);
            OperationInfo operationInfo = new OperationInfo();
            operationInfo.setServiceName(targetService);
            // The publisher is obtained before the payload is read, so a failure here occurs while
            // guaranteedDelivery is still false and never causes a rollback.
            AbstractEventPublisher publisher = (AbstractEventPublisher)
                context.createBusinessInterface(
                    AbstractEventPublisher.class, operationInfo);

            // retrieve the JMS message
            ObjectMessage objMsg = (ObjectMessage) message;
            // A message that is not an ObjectMessage fails the cast above with a
            // ClassCastException, which the catch block logs like any other failure.
            Serializable obj = objMsg.getObject();

            if (obj instanceof AbstractEventPublisherPublishEventInputs)
            {
                AbstractEventPublisherPublishEventInputs inputs =
                    (AbstractEventPublisherPublishEventInputs) obj;
                guaranteedDelivery = inputs.isGuaranteedDelivery();
                event = inputs.getEvent();
                publisher.publishEvent(event, guaranteedDelivery);
            }
            else if (obj instanceof AbstractEventPublisherPublishEventsInputs)
            {
                AbstractEventPublisherPublishEventsInputs inputs =
                    (AbstractEventPublisherPublishEventsInputs) obj;
                guaranteedDelivery = inputs.isGuaranteedDelivery();
                events = inputs.getEvents();
                publisher.publishEvents(events, guaranteedDelivery);
            }
            else
            {
                if (obj != null)
                {
                    throw new CoreRuntimeException(
                        LStr.make("expInvalidParamCls","inputs",obj.getClass()));
                }
                else
                {
                    throw new CoreRuntimeException(
                        LStr.make("msgMissingRequiredArg","inputs"));
                }
            }
            
            if ( LOGGER.isLoggable( LogLevel.DEBUG ) )
            {
                String msgId = message.getJMSMessageID();
                if (event != null)
                {
                    events = new PublishedEvent[]{event};
                }
                // events is null here when a batch payload carried a null array or a single
                // payload carried a null event, and then nothing is logged.
                if (events != null)
                {
                    LOGGER.log ( LogLevel.DEBUG,
                                 LStr.make("msgBridgeAdapterEventsPublished",
                                           Util.toDelimitedString(events),
                                           msgId) );
                }
            }
        }
        catch (Exception e)
        {
            if (event != null)
            {
                events = new PublishedEvent[]{event};
            }
            if (AIF_EXCEPTION_LOGGER.isLoggable( LogLevel.SEVERE ))
            {
                AIF_EXCEPTION_LOGGER.log( LogLevel.SEVERE,
                              LStr.make("msgBridgeAdapterFailed",
                                        events != null ? Util.toDelimitedString(events) : ""),e );
            }

            // if guaranteedDelivery was specified for the message then mark the
            // transaction for rollback
            if (guaranteedDelivery)
            {
                // Rollback needs both the flag and a known event or array: a guaranteed
                // single-event message whose publish call throws has event set, events becomes a
                // one-element array and the transaction is rolled back, while a null event array
                // is only logged.
                if (events != null)
                {
                    m_Ctx.setRollbackOnly();
                }
            }
        }
    }

    private CoreSession createSession()
    {
        // Every session reports Locale.US as its locale, whatever locale the sender used.
        return new AbstractCoreSession()
            {
                public Locale getLocale()
                {
                    return Locale.US;
                }
            };
    }
}
