package com.mellano.aif.notify;

import mellano.core.CoreRuntimeException;
import mellano.core.CoreSession;
import mellano.core.expr.CoreExpr;

import com.mellano.aif.LStr;

import java.util.HashMap;
import java.util.Map;

/**
 * This implementation of {@link PublicationCondition} evaluates an expression
 * string against the published event.  The expression string is a
 * {@link CoreExpr} where the focus object is named "Event" and
 * is the published event object.  The result of the expression must be a boolean.
 */
public class CoreExprPublicationCondition implements PublicationCondition
{
    public static final String EVENT_FOCUS = "Event";

    private String m_ExpressionString;

    /**
     * Constructs the {@link PublicationCondition} with the expression string.
     *
     * @param expressionString a {@link CoreExpr} string
     *
     * @throws CoreRuntimeException if the expression string is null
     */
    public CoreExprPublicationCondition(String expressionString)
            throws CoreRuntimeException
    {
        // Only null is rejected here. The expression syntax is not checked until evaluate prepares
        // it.
        if (expressionString == null)
        {
            throw new CoreRuntimeException(
                LStr.make("msgMissingRequiredArg","expressionString"));
        }

        m_ExpressionString = expressionString;
    }

    /**
     * @inheritDoc
     */
    public boolean evaluate(PublishedEvent event, CoreSession session)
    {
        if (event == null)
        {
            throw new CoreRuntimeException(
                LStr.make("msgMissingRequiredArg","event"));
        }

        // A new CoreExpr is prepared on every call, so each evaluation parses the same string
        // again.
        CoreExpr expr = new CoreExpr();

        // This determines focus if expression is absolute
        expr.prepare(session, EVENT_FOCUS, m_ExpressionString);
        Map contextMap = new HashMap();
        // The event is bound under the same focus name that was passed to prepare.
        contextMap.put(EVENT_FOCUS, event);

        Object result = expr.evaluate(session,contextMap);
        // A null or non-Boolean result raises an exception rather than counting as false.
        if (!(result instanceof Boolean))
        {
            throw new CoreRuntimeException(
                LStr.make("msgInvalidConditionExpressionType",
                          m_ExpressionString));
        }
        return ((Boolean) result).booleanValue();
    }

    public String getExpressionString()
    {
        return m_ExpressionString;
    }
}
