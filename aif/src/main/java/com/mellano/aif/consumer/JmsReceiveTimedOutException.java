package com.mellano.aif.consumer;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/** Thrown by a queue connection whenever the configured time for receiving
 * a JMS reply message is exceeded.
 */
public class JmsReceiveTimedOutException extends CoreRuntimeException {

    private static final long serialVersionUID = -7553732331390806207L;

    public JmsReceiveTimedOutException(Operation oper, Binding binding, Map inputs) {
        // oper and binding must be non-null, and binding must have a service; otherwise this
        // throws NullPointerException.
        super(LStr.make ("expJmsReplyMsgTimeout", oper.getId (), binding.getService ().getName (), binding.getName (), inputs));
    }
}
