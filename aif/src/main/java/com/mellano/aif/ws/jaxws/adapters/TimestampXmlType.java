/*
 * Bean holding one long millisecond time value for XML binding.
 */
package com.mellano.aif.ws.jaxws.adapters;

public class TimestampXmlType  {
    long time;

    public long getTime() {
        return time;
    }

    public void setTime(final long time) {
        this.time = time;
    }
}
