package com.mellano.aif.ws.conf.sec;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.ConnectionBase;
import com.mellano.aif.consumer.Conversation;
import com.mellano.aif.consumer.OperPerfTimerData;
import com.mellano.aif.consumer.OperationInfo;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Operation;

import java.util.Map;

/**
 * Defines callback that obtains user name for Web Services authentication.
 */

public interface UsernameCallback {

    /**
     * Obtains user name.
     */
    String getUserName(CoreSession session, ConnectionBase conn, Operation oper, Binding binding,
                       Map inputs, Map outputs, OperationInfo opInfo, Conversation conversation,
                       OperPerfTimerData parentTimerData) throws Exception;
}
