/*
 * Lets the core data-path evaluator read named values out of an Input. The handler claims any
 * Input context, and readItem fetches the value for one token and converts it for the path engine.
 * Dates become Calendars, either singly or as a whole array, and every other value goes through
 * Util's conversion. Writing and path validation throw. register must be called so that
 * CoreDataPath knows about the handler.
 */
package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.LStr;
import mellano.core.datapath.CoreDataPath;
import mellano.core.datapath.CoreDataPathContextHandler;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * <code>CoreDataPathContextHandler</code> that handles paths in a given <code>Input</code>
 */
public class InputDataPathHandler
  extends CoreDataPathContextHandler
{
  /* ------------------------------------------------------------------------
   * Public methods
   * ------------------------------------------------------------------------ */

  /**
   * Register this DataPathHandler with the runtime
   */
  public static void register()
  {
    CoreDataPath.addDataPathContextHandler(new InputDataPathHandler());
  }

  /* ------------------------------------------------------------------------
   * Implementation.
   * ------------------------------------------------------------------------ */

  public boolean isPathRecognized(CoreSession session, Object pathContext)
  {
    // Recognition depends only on the context's type, not on the session.
    return pathContext instanceof Input;
  }

  public boolean isContextSwitchSupported()
  {
    return true;
  }

  public Object readItem(CoreSession session, Object pathContext,
      String tokenToEvaluate, boolean finalToken)
  {
    // A missing context or token yields null rather than an error.
    if (pathContext == null || tokenToEvaluate == null) return null;
    Input input = (Input) pathContext;
    Serializable value = input.getValue(tokenToEvaluate);
    if (Util.isArray(value))
    {
      Serializable[] values = (Serializable[]) value;
      // Only the first element is checked. When it is a Date, every element is cast to Date, so
      // the array is expected to hold dates throughout. An empty array takes the other branch.
      if (values.length > 0 && values[0] instanceof Date)
      {
        Calendar[] cals = new Calendar[values.length];
        for (int i = 0; i < values.length; i++)
        {
          cals[i] = dateToCalendar((Date) values[i]);
        }
        return cals;
      }
      else
      {
        return Util.toNativesOrInputs((Serializable[]) value);
      }
    }
    else
    {
      if (value instanceof Date)
      {
        return dateToCalendar((Date) value);
      }
      else
      {
        return Util.toNativeOrInput(value);
      }
    }
  }

  public Object writeItem(CoreSession session, Object pathContext,
      String tokenToEvaluate, Object fldValue, int writeFlag, boolean finalToken)
  {
    // Writing through a path into an Input is not supported by this handler.
    throw new UnsupportedOperationException();
  }

  public Object validatePath(CoreSession session, Object pathContext, String path)
  {
    throw new CoreRuntimeException
      (LStr.make("DP_VALIDATE_SUPPORT", new Object[] { "Map" }));
  }

  /* ------------------------------------------------------------------------
   * Non public / help methods.
   * ------------------------------------------------------------------------ */

  private static Calendar dateToCalendar(Date date)
  {
    // Calendar.getInstance uses the JVM's default time zone and locale, so the resulting Calendar
    // depends on those settings.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }
}
