package com.mellano.aif.notify;

import mellano.core.CoreSession;

/**
 * Condition to match events for which publication is requested.
 * A <code>PublicationCondition</code> should have no state, or rather
 * should depend on nothing but the published event and the session
 * to determine if the event matches the condition.
 */
public interface PublicationCondition
{
  /**
   * Determine whether or not this <code>PublicationCondition</code>
   * is met by a published event.
   *
   * @param event <code>PublishedEvent</code> with event parameters
   * @param session <code>CoreSession</code> to use for CBAC
   *
   * @return <code>true</code> if the condition matches the event
   */
  boolean evaluate(PublishedEvent event, CoreSession session);
}
