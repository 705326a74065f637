package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;
import mellano.epi.util.IdGen;

import com.mellano.aif.LStr;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.consumer.ServiceContext;

import java.util.Date;

/**
 * <p>
 * This is the main class used for reporting <code>PublishedEvents</code> to the publishing options.
 * Each <code>EventPublisherContext</code> instance is associated with a
 * <code>CoreSession</code> that is used to derive current date information
 * embedded into published events.
 * Depending on whether publishing is enabled or not,
 * guaranteed delivery and other options,
 * reporting a published event may have different results.
 * </p>
 *
 */
public class EventPublisherContext
{
  private static final Logger LOGGER         = Logger.getLogger("com.mellano.aif.notify");
  private static final Logger AIF_EXCEPTION_LOGGER  = Logger.getLogger("com.mellano.aif.exceptions");

  private CoreSession                 m_Session;
  private PublicationOptions          m_DefaultOptions;
  /**
   * Built for m_DefaultOptions' service name and reused whenever a report resolves to that same
   * service.
   */
  private AbstractEventPublisher      m_DefaultEventPublisher;

  /**
   * <p>
   * Creates a new <code>EventPublisherContext</code> instance with a specified
   * <code>CoreSession</code>. The publication options used by the newly created
   * context are the default publication options retrieved from the singleton
   * instance of the <code>EventPublisherConfig</code>.
   * The method returns the newly created context.
   * </p>
   *
   * @param session A <code>CoreSession</code> instance to associate
   *                with the newly created instance
   *                of the <code>EventPublisherContext</code>.
   *
   * @return The newly created instance of the
   *         <code>EventPublisherContext</code>.
   *
   * @exception CoreRuntimeException Is thrown if the session
   *                                 argument is null.
   */

  public static EventPublisherContext createContext(CoreSession session)
  {
    // Default options are taken from configuration once, at creation, so a later refresh does not
    // change this context.
    return createContext(session, EventPublisherConfig.get().getDefaultOptions());
  }

  /**
   * <p>
   * Creates a new <code>EventPublisherContext</code> instance with a specified
   * <code>CoreSession</code> and publication options.
   * The method returns the newly created context.
   * </p>
   *
   * @param session A <code>CoreSession</code> instance to associate
   *                with the newly created context.
   * @param publicationOptions A collection of
   *        options used by the specific
   *        implementation of the
   *        <code>EventPublisherContext</code> interface
   *        for publication of events and service
   *        operations of the specific implementation
   *        of the <code>AbstractEventPublisher</code> service.
   *
   * @return The newly created instance of the
   *         <code>EventPublisherContext</code>.
   *
   * @exception CoreRuntimeException Is thrown if the session
   *                                 argument is null.
   */

  public static EventPublisherContext createContext(CoreSession session,
                                                    PublicationOptions publicationOptions)
  {
    if (session == null)
    {
      // publicationOptions is not checked here. The constructor dereferences it when it builds the
      // default publisher.
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "session"));
    }

    EventPublisherContext context =
      new EventPublisherContext(session, publicationOptions);
    return context;
  }

  /**
   * <p>
   * Creates a new <code>PublishedEvent</code> instance with a
   * specified <code>eventName</code>.
   * The method returns the newly created <code>PublishedEvent</code> instance.
   * </p>
   *
   * @param eventName The name of the <code>PublishedEvent</code> to be created.
   *
   * @return The newly created <code>PublishedEvent</code> instance.
   *
   * @exception CoreRuntimeException Is thrown if the <code>eventName</code> argument
   *                                 is null.
   */

  public PublishedEvent createEvent(String eventName)
  {
    if (eventName == null)
    {
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "eventName"));
    }

    String            id        = IdGen.uniqueId();
    // The timestamp comes from the session's current date, not the system clock.
    Date              timestamp = m_Session.getCurrentDate().getTime();
    PublishedEvent  event     =
      new PublishedEvent(id, eventName, timestamp);

    if (LOGGER.isLoggable(LogLevel.DEBUG))
    {
      LOGGER.log(LogLevel.DEBUG, LStr.make("msgPublishedEventCreated", event));
    }

    return event;
  }

  /**
   * <p>
   * Reports an event using
   * the context's default publication options.
   * The convenience method calls <code>reportEvent(event, defaultPublicationOptions)</code>
   * method where <code>defaultPublicationOptions</code> is the context's default
   * publication options specified at the context's creation time.
   * </p>
   *
   * @param event The <code>PublishedEvent</code> instance to report.
   *
   *
   * @see #createContext(CoreSession,com.mellano.aif.notify.PublicationOptions)
   */

  public void reportEvent(PublishedEvent event)
  {
    reportEvent(event, m_DefaultOptions);
  }

  /**
   * <p>
   * Reports an event through the event publisher service.
   * </p>
   *
   * @param event The <code>PublishedEvent</code> instance to report.
   * @param options The collection of options
   *        used by the specific
   *        implementation of the
   *        <code>EventPublisherContext</code>
   *        interface for publication of events.
   *        for the specific <code>reportEvent</code> method operation.
   *
   * @exception CoreRuntimeException Is thrown if either the <code>event</code>
   *                                 or the <code>options</code> argument is null,
   *                                 or when event publishing with guaranteed delivery
   *                                 is unsuccessful.
   */

  public void reportEvent(PublishedEvent event,
                                  PublicationOptions options)
  {
    // The order is options, then the enabled flag, then the event. With publishing disabled, a
    // null event returns quietly instead of throwing.
    if (options == null)
    {
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "options"));
    }

    if (!options.isPublishingEnabled())
    {
      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgEventPublishingDisabled"));
      }
      return;
    }

    if (event == null)
    {
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "event"));
    }

    // Events rejected by the filter are dropped with only a debug log.
    if (!options.getFilter().evaluate(event, m_Session))
    {
      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgPublishedEventFiltered", event));
      }
      return;
    }

    // Resolved outside the try, so a failure creating a publisher propagates even without
    // guaranteed delivery.
    AbstractEventPublisher  publisher = getPublisher(options);

    try
    {
      publisher.publishEvent(event, options.isGuaranteedDelivery());
      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgPublishedEventPublished", event));
      }
    }
    catch (Exception e)
    {
      // Without guaranteed delivery a publishing failure is only logged, and the caller returns
      // normally. With it, the cause is wrapped and rethrown.
      if (AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE))
      {
        AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("msgEventPublishingFailed", event));
      }
      if (options.isGuaranteedDelivery())
      {
        throw new CoreRuntimeException(LStr.make("msgEventPublishingFailed", event), e);
      }
    }
  }

  /**
   * <p>
   * Reports an array of events of the same type
   * using the context's default publication options.
   * The convenience method calls <code>reportEvents(events, defaultPublicationOptions)</code>
   * method where <code>defaultPublicationOptions</code> is the context's default
   * publication options specified at the context's creation time.
   * </p>
   *
   * @param events An array of <code>PublishedEvent</code> instances to be published as a single message.
   *
   *
   * @see #createContext(CoreSession,com.mellano.aif.notify.PublicationOptions)
   */

  public void reportEvents(PublishedEvent[] events)
  {
    reportEvents(events, m_DefaultOptions);
  }

  /**
   * <p>
   * Reports an array of events of the same type
   * through the event publisher service as a single message.
   * </p>
   *
   * @param events A array of <code>PublishedEvent</code>
   *               instances to be published as a single message.
   * @param options The collection of options
   *        used by the specific
   *        implementation of the
   *        <code>EventPublisherContext</code>
   *        interface for publication of events.
   *        for the specific <code>reportEvents</code> method operation.
   *
   * @exception CoreRuntimeException Is thrown if either the <code>events</code>
   *                                 or the <code>options</code> argument is null,
   *                                 or when event publishing with guaranteed delivery
   *                                 is unsuccessful.
   */

  public void reportEvents(PublishedEvent[] events,
                                   PublicationOptions options)
  {
    if (options == null)
    {
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "options"));
    }

    if (!options.isPublishingEnabled())
    {
      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgEventPublishingDisabled"));
      }
      return;
    }

    if (events == null)
    {
      throw new CoreRuntimeException(LStr.make("msgMissingRequiredArg", "events"));
    }

    // The filter may drop every event. An empty result sends nothing and logs nothing.
    PublishedEvent[]  filteredEvents =  options.getFilter().filter(events, m_Session);

    if (filteredEvents.length == 0)
    {
      return;
    }

    AbstractEventPublisher  publisher        = getPublisher(options);

    try
    {
      publisher.publishEvents(filteredEvents, options.isGuaranteedDelivery());
      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgPublishedEventsPublished", Util.toDelimitedString(filteredEvents)));
      }
    }
    catch (Exception e)
    {
      if (AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE))
      {
        AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("msgEventsPublishingFailed", Util.toDelimitedString(filteredEvents)));
      }
      if (options.isGuaranteedDelivery())
      {
        throw new CoreRuntimeException(LStr.make("msgEventsPublishingFailed", filteredEvents), e);
      }
    }
  }

  /**
   * Returns the default publishing options for the event publisher context.
   * @return The default publication options specified when the event publisher context
   *          was created.
   */

  public PublicationOptions getDefaultOptions()
  {
    return Util.unmodifiablePublicationOption(m_DefaultOptions);
  }

  /**
   * Always builds a new default publisher, even when the service name is unchanged. A null
   * argument throws here.
   */
  public void setDefaultOptions(PublicationOptions defaultOptions)
  {
    m_DefaultOptions        = defaultOptions;
    m_DefaultEventPublisher = createAbstractEventPublisher(defaultOptions.getServiceName());
  }

  private AbstractEventPublisher createAbstractEventPublisher(String serviceName)
  {
    // Each publisher gets its own ServiceContext bound to this context's session.
    ServiceContext  context    = ServiceContext.createContext(m_Session);
    OperationInfo   info       = new OperationInfo();
    info.setServiceName(serviceName);
    AbstractEventPublisher  publisher =
      (AbstractEventPublisher)context.createBusinessInterface(AbstractEventPublisher.class, info);
    return publisher;
  }

  private EventPublisherContext(CoreSession session,
                                        PublicationOptions defaultOptions)
  {
    m_Session        = session;
    // m_Session must be set first, because setDefaultOptions builds the publisher from it.
    setDefaultOptions(defaultOptions);
  }

  private AbstractEventPublisher getPublisher(PublicationOptions options)
  {
    // The default publisher is reused when the options are the same object or name the same
    // service. Otherwise a new publisher is built on every call and not kept.
    if ((options != m_DefaultOptions) &&
        !Util.equals(options.getServiceName(), m_DefaultOptions.getServiceName()))
    {
      return createAbstractEventPublisher(options.getServiceName());
    }
    else
    {
      return m_DefaultEventPublisher;
    }
  }
}
