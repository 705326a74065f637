/*
 * Builds the default publication options and the default date format from the "EventPublisher"
 * child of a configuration node, and hands them out to callers. The lifecycle manager supplies the
 * instance through get(). read is the refresh entry point: it registers the input data path
 * handler, then parses the enabled flag, delivery flag, service name, filter conditions, date
 * pattern and time zone into local objects. Only after parsing succeeds are both fields assigned
 * in one block under the instance monitor, and the getters read them under that same monitor. A
 * parsing failure is logged as severe and rethrown as a ConfigurationException, so the values from
 * the previous successful read stay in place.
 */
package com.mellano.aif.notify;

import mellano.core.ConfigurationException;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.configuration.refresh.LifeCycleManager;
import com.mellano.aif.configuration.refresh.Refreshable;
import com.mellano.config.CNode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class EventPublisherConfig
  implements Refreshable
{
  /**
   * Element names looked up in the configuration tree: EventPublisher sits under the node given to
   * read, and PublicationOptions and DateFormat sit under EventPublisher.
   */
  private static final String EVENT_PUBLISHER           = "EventPublisher";
  private static final String PUBLICATION_OPTIONS       = "PublicationOptions";
  private static final String PUBLISHING_ENABLED        = "PublishingEnabled";
  private static final String GUARANTEED_DELIVERY       = "GuaranteedDelivery";
  private static final String SERVICE_NAME              = "ServiceName";
  private static final String DATE_FORMAT               = "DateFormat";
  private static final String PATTERN                   = "Pattern";
  private static final String TIMEZONE                  = "TimeZone";
  private static final String FILTER                    = "Filter";
  private static final String PUBLICATION_CONDITIONS    = "PublicationConditions";
  private static final String PUBLICATION_CONDITION     = "PublicationCondition";

  /**
   * Used when DateFormat/Pattern is missing or empty; it has no zone designator and no fractional
   * seconds.
   */
  private static final String DEFAULT_DATE_PATTERN      = "yyyy-MM-dd'T'HH:mm:ss";
  /**
   * Captured once, when the class loads, so a later change to the JVM default zone is not seen by
   * later reads.
   */
  private static final TimeZone DEFAULT_TIMEZONE        = TimeZone.getDefault();

  /**
   * Replaced on each successful read rather than changed in place; null until the first read
   * completes.
   */
  private PublicationOptions    m_DefaultOptions;
  private DateFormat            m_DefaultDateFormat;

  private static final Logger LOGGER                    = Logger.getLogger("com.mellano.aif.notify");
  private static final Logger AIF_EXCEPTION_LOGGER      = Logger.getLogger("com.mellano.aif.exceptions");
  /**
   * Serializes whole read calls. It is separate from the instance monitor used for the field swap,
   * so the getters do not wait while a read is parsing.
   */
  private final         Object readLock                 = new Object();

  /**
   * Private, so outside code reaches the instance only through get().
   */
  private EventPublisherConfig()
  {}

  /** Returns the singleton instance of the EventPublisherConfig. */
  public static EventPublisherConfig get()
  {
    // Nothing is cached here; each call asks the lifecycle manager again.
    LifeCycleManager<EventPublisherConfig> lifeManager = LifeCycleManager.getLifeCycleManager();
    EventPublisherConfig eventPublisherConfig = lifeManager.getInstance(EventPublisherConfig.class);
    return eventPublisherConfig;
  }

  @Override
  public void read(CNode aifNode)
  {
    synchronized (readLock)
    {
      // Runs on every refresh, inside readLock and before the configuration is parsed.
      InputDataPathHandler.register();
      readConfiguration(aifNode);

      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgEventPublisherInitialized"));
      }
    }
  }

  /**
   * Returns the default event publication options.
   * The retuned publication options are read-only.
   */
  public PublicationOptions getDefaultOptions()
  {
    PublicationOptions currentOptions;
    synchronized (this)
    {
      currentOptions = m_DefaultOptions;
    }
    
    // The wrapper is built on each call from the reference captured under the lock, so callers
    // cannot alter the shared options.
    return Util.unmodifiablePublicationOption(currentOptions);
  }

  /**
   * Returns the date format used by the
   * framework when Date values are reported.
   *
   * @return the date format used by the framework.
   */
  public DateFormat getDefaultDateFormat()
  {
    DateFormat currentFormmat;
    synchronized (this)
    {
      currentFormmat = m_DefaultDateFormat;
    }
    // Every caller receives the same instance until the next read replaces the field.
    return currentFormmat;
  }

  private void readConfiguration(CNode aifNode)
  {
    try
    {
      // May be null when the section is absent; then the options keep the values of a fresh
      // PublicationOptions, and the default pattern and zone are used.
      CNode configNode = aifNode.getChildNode(EVENT_PUBLISHER);

      //
      // Publication options
      //

      PublicationOptions options = new PublicationOptions();

      CNode optionsNode    = null;

      if (configNode != null)
      {
        optionsNode = configNode.getChildNode(PUBLICATION_OPTIONS);
      }

      if (optionsNode != null)
      {
        //
        // Publishing enabled
        //

        boolean  publishingEnabled =
          optionsNode.getBoolean(PUBLISHING_ENABLED, true);
        // PublishingEnabled defaults to true when the key is absent, while GuaranteedDelivery
        // below defaults to false.
        options.setPublishingEnabled(publishingEnabled);

        //
        // Guaranteed delivery
        //

        boolean  guaranteedDelivery =
          optionsNode.getBoolean(GUARANTEED_DELIVERY, false);
        options.setGuaranteedDelivery(guaranteedDelivery);

        //
        // Service name
        //

        String serviceName =
          optionsNode.getString(SERVICE_NAME, null);
        // A missing or empty service name leaves whatever PublicationOptions sets by default.
        if ((serviceName != null) && (serviceName.length() > 0))
        {
          options.setServiceName(serviceName);
        }

        //
        // Filter
        //

        CNode filterNode = optionsNode.getChildNode(FILTER);

        if (filterNode != null)
        {
          // Each array element is a node that wraps one PublicationCondition child; elements
          // without that child, or with empty text, are skipped.
          List conditionNodes =
            filterNode.getArrayElements(PUBLICATION_CONDITIONS);
          // A missing or empty list leaves the options' own filter. A list whose entries are all
          // skipped still installs a PublicationFilter with no conditions.
          if ((conditionNodes != null) && (conditionNodes.size() > 0))
          {
            List conditions              = new ArrayList(conditionNodes.size());
            Iterator  i                  = conditionNodes.iterator();
            while (i.hasNext())
            {
              CNode conditionsNode    = (CNode) i.next();
              CNode conditionNode     =
                conditionsNode.getChildNode(PUBLICATION_CONDITION);
              if (conditionNode != null)
              {
                String conditionString = conditionNode.getString();
                if ((conditionString != null) && (conditionString.length() > 0))
                {
                  // Each condition string becomes a CoreExprPublicationCondition when the
                  // configuration is read, not when an event is published.
                  PublicationCondition condition =
                    new CoreExprPublicationCondition(conditionString);
                  conditions.add(condition);
                }
              }
            }
            PublicationFilter filter =
              new PublicationFilter(conditions);
            options.setFilter(filter);
          }
        }
      }

      //
      // Date format
      //

      String pattern      = DEFAULT_DATE_PATTERN;
      TimeZone timezone   = DEFAULT_TIMEZONE;

      CNode convNode = null;
      if (configNode != null)
        convNode  = configNode.getChildNode(DATE_FORMAT);

      if (convNode != null)
      {
        //
        // Date pattern
        //

        String ptr = convNode.getString(PATTERN, null);

        if ((ptr != null) && (ptr.length() > 0))
        {
          pattern = ptr;
        }

        //
        // Time zone
        //

        String tz = convNode.getString(TIMEZONE, null);

        // "default", in any letter case, keeps the zone captured at class load.
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, rather than failing.
        if ((tz != null) && (tz.length() > 0) &&
            !tz.equalsIgnoreCase("default"))
        {
          timezone = TimeZone.getTimeZone(tz);
        }
      }

      // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which the catch
      // below turns into a ConfigurationException.
      DateFormat                     dateFormat = new SimpleDateFormat(pattern);
      dateFormat.setTimeZone(timezone);

      synchronized (this)
      {
        m_DefaultOptions    = options;
        m_DefaultDateFormat = dateFormat;
      }

      if (LOGGER.isLoggable(LogLevel.DEBUG))
      {
        LOGGER.log(LogLevel.DEBUG, LStr.make("msgEventPublisherConfigRead"));
      }
    }
    catch (Exception e)
    {
      if (AIF_EXCEPTION_LOGGER.isLoggable(LogLevel.SEVERE))
      {
        AIF_EXCEPTION_LOGGER.log(LogLevel.SEVERE, LStr.make("msgEventPublisherConfigFailed"), e);
      }
      
      // The exception propagates out of read, and readLock is released as the synchronized block
      // exits.
      throw new ConfigurationException(LStr.make("msgEventPublisherConfigFailed"), e);
    }
  }
}
