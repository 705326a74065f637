/*
 * Supplies JAX-WS with one growable handler chain: the constructor seeds it with a logging handler
 * shared by every resolver instance, addHandler appends after it, and getHandlerChain returns the
 * same list for every port.
 */
package com.mellano.aif.consumer.jaxws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

class AifHandlerResolver implements HandlerResolver {

    private static AifLoggingHandler loggingHandler = new AifLoggingHandler();

    private List<Handler> handlers = new ArrayList<Handler>();

    public AifHandlerResolver() {
        handlers.add(loggingHandler);
    }

    public List<Handler> getHandlerChain(PortInfo portInfo) {
        return handlers;
    }

    void addHandler(Handler handler) {
        handlers.add(handler);
    }
}
