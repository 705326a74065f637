/*
 * Abstract factory whose subclasses build an implementation object of type T from its class, a
 * core session and operation inputs and results; getInstance reflectively creates a concrete
 * factory.
 */
package com.mellano.aif.tools.java2jaxws;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;

public abstract class ImplFactory<T> {

    /**
     * Factory for IMPL Factory
     * @return the instance of Factory Class
     */
    public static <S extends ImplFactory<?>> S getInstance(Class<S> factoryClass) throws Exception {
        return factoryClass.newInstance();
    }

    public abstract T getImplObject(Class<T> implClass, CoreSession cs, OperationInputs opI, OperationResults opr) throws Exception;
}
