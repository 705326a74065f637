package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An event passes only when every condition accepts it. A filter with no conditions passes
 * everything.
 */
public class PublicationFilter
  implements PublicationCondition
{
  private static final Logger LOGGER = Logger.getLogger("com.mellano.aif.notify");
  /**
   * This shared filter accepts every event without consulting conditions, and its condition list
   * is empty.
   */
  public static final PublicationFilter ALL = new PublicationFilter()
    {
      public boolean evaluate(PublishedEvent event, CoreSession session)
      {
        return true;
      }
    };
    
  private List m_Conditions;

  public PublicationFilter(List conditions)
  {
    // The list is copied so that later changes to the caller's list do not alter this filter. A
    // null list throws NullPointerException.
    m_Conditions = new ArrayList(conditions);
  }

  private PublicationFilter()
  {
    m_Conditions = Collections.EMPTY_LIST;
  }

  /**
   * Get a list of <code>PublicationCondition</code>s that this
   * filter uses during evaluation.
   *
   * @return a list of <code>PublicationCondition</code>s.
   */
  public List getConditions()
  {
    return Collections.unmodifiableList(m_Conditions);
  }

  /**
   * @see PublicationCondition#evaluate(com.mellano.aif.notify.PublishedEvent, mellano.core.CoreSession)
   */
  public boolean evaluate(PublishedEvent event, CoreSession session)
  {
    // Evaluation stops at the first condition that rejects, so later conditions are not evaluated
    // for that event.
    Iterator i = m_Conditions.iterator();
    while (i.hasNext())
    {
      PublicationCondition condition =
        (PublicationCondition) i.next();
      if (!condition.evaluate(event, session))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Apply this filter to a set of <code>PublishedEvent</code>s
   *
   * @param events <code>PublishedEvent</code>s to apply condition to
   * @param session <code>CoreSession</code> to use for CBAC
   *
   * @return <code>PublishedEvent</code>s that meet all the conditions
   */
  public PublishedEvent[] filter(PublishedEvent[] events,
      CoreSession session)
  {
    if (events == null)
    {
      throw new CoreRuntimeException
        (LStr.make("msgMissingRequiredArg", "events"));
    }
    // Two passes: mark the rejected indexes, then size the result exactly. For example, 5 events
    // with indexes 1 and 3 rejected give a new array of 3 holding events 0, 2 and 4 in order.
    BitSet removedSet = new BitSet(events.length);
    for (int i = 0; i < events.length; i++)
    {
      if (!evaluate(events[i], session))
      {
        // The check ensures the message is built only when debug logging is on.
        if (LOGGER.isLoggable(LogLevel.DEBUG))
        {
          LOGGER.log(LogLevel.DEBUG, LStr.make("msgPublishedEventFiltered",
              events[i]));
        }
        removedSet.set(i);
      }
    }
    PublishedEvent[] filteredEvents;
    int removedSize = removedSet.cardinality();
    // When nothing is rejected, the caller's own array is returned rather than a copy.
    if (removedSize > 0)
    {
      // Copy the references.
      // Can not use System.arrayCopy since this is not continuous.
      filteredEvents = new PublishedEvent[events.length - removedSize];
      int j = 0;
      for (int i = 0; i < events.length; i++)
      {
        if (!removedSet.get(i))
        {
          filteredEvents[j++] = events[i];
        }
      }
    }
    else
    {
      // Nothing was removed, so just return the given events
      filteredEvents = events;
    }
    return filteredEvents;
  }
}
