package com.mellano.aif.event;

import java.util.EventListener;

/**
 * Progress Listener used to notify the parts in the aif covering the load imported with progress bars
 *
 */
public interface ProgressListener extends EventListener {
    /**
     * Progress event handler method
     * @param event
     */
    public void progressEvent(ProgressEvent event);
}
