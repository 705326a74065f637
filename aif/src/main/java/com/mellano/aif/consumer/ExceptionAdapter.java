package com.mellano.aif.consumer;

import com.mellano.aif.datamodel.AdapterBinding;
import com.mellano.aif.datamodel.Operation;

/***Interface for exception adapters
 *
 *
 */
public interface ExceptionAdapter {
    /***business method
     * @param error the throwable to adapt
     * @param operation Operation type
     * @param oper oper type
     * @param binding adapter binding
     * @return the adapted throwable
     * */
    Throwable adapt(Throwable error, Operation operation, Operation oper, AdapterBinding binding);
}
