package com.mellano.aif.configuration.refresh;

import mellano.core.config.ConfigReader;

/**
 * Interfaces which should be implemented by managed 
 * objects whose initialization should be re-run in a case
 * when configuration is refreshed(e.g. - reloaded).
 */
public interface Refreshable extends ConfigReader {

    
    
}
