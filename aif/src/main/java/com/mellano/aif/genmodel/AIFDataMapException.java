/*
 * Checked exception that carries the data map and the child object involved in a failure, so a
 * handler can read both through the getters. Both constructors store the two values as given, so
 * either may be null.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.DataMap;
import com.mellano.aif.datamodel.OmdObject;

public class AIFDataMapException extends Exception {

    /** use for serialization. */
    private static final long serialVersionUID = 1L;

    private DataMap dataMap = null;
    private OmdObject childObject = null;

    public AIFDataMapException(DataMap dataMap, OmdObject childObject, String msg) {
        super(msg);
        this.dataMap = dataMap;
        this.childObject = childObject;
    }

    public AIFDataMapException(DataMap dataMap, OmdObject childObject, String msg, Throwable t) {
        super(msg, t);
        this.dataMap = dataMap;
        this.childObject = childObject;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public OmdObject getChildObject() {
        return childObject;
    }

}
