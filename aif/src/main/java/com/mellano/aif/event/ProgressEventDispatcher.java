package com.mellano.aif.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Event dispatcher for the progress events
 *
 */
public class ProgressEventDispatcher {
	/**list of listeners*/
    protected List<ProgressListener> listeners = null;

    /*
     * Dispatch the progress event to listeners
     */
    private void dispatchEvent(ProgressEvent event) {
      // no listeners return
      if (listeners == null) {
        return;
      }
      // Listeners are called on the caller's thread in the order they were added; a listener must
      // not add or remove listeners while an event is being dispatched.
      Iterator iter = listeners.iterator();
      while(iter.hasNext()) {
        ProgressListener listener = (ProgressListener)iter.next();
        listener.progressEvent(event);
      }
    }

    /**
     * Add listener
     * @param listener
     */
    public void addProgressListener(ProgressListener listener) {
    	if(listener != null){
    		// The list is created on the first non-null listener, so a null list means nobody ever
    		// registered.
    		if (listeners == null) {
    			listeners = new ArrayList<ProgressListener>();
    		}
    		// Duplicates are kept: a listener added twice gets each event twice, and one remove
    		// drops only one copy.
    		listeners.add(listener);
    	}
    }

    /**
     * Remove listener
     * @param listener
     */
    public void removeProgressListener(ProgressListener listener) {
    	// check for no listeners
    	if (listeners != null && listener != null) {
    		listeners.remove(listener);
    	}
    }
    /**
     * Set progress to event
     * @param value
     */
    public void setProgress(int value) {
      setProgress(value, null);
    }

    /**
     * Set progress to event
     * @param value
     * @param msg
     */
    protected void setProgress(int value, String msg) {
    	// No event is built until someone has registered.
    	if (listeners != null) {
    		ProgressEvent event = new  ProgressEvent(value, msg);
    		dispatchEvent(event);
    	}
    }

}
