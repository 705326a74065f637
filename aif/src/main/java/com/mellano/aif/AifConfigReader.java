/*
 * Reloads configuration: read installs the new node as AifInitializer's config node, then passes
 * it to every reader registered with addReader. If any reader fails, the previous node is put back
 * and the failure is rethrown, so a bad reload leaves the old configuration in place.
 */
package com.mellano.aif;

import mellano.core.config.ConfigReader;
import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.config.CNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The ConfigReader executes a "service" similar to JMX  -
 * provides central point for advertising new configuration.
 *
 */
public class AifConfigReader implements ConfigReader {
    private List s_clients = new ArrayList();

    public AifConfigReader() {
    }

    public void read(CNode node) {
        Logger log = Logger.getLogger("com.mellano.aif");
        log.log(LogLevel.WARNING, LStr.make("msgAifConfigReload"));
		
		CNode oldConfig = AifInitializer.getConfigNode();
		try {
			AifInitializer.setConfigNode(node);
			// The loop runs over a copy, so a reader that adds or removes readers during its read
			// call cannot disturb the iteration.
			ArrayList safeList = new ArrayList(s_clients);
			for (int i = 0; i < safeList.size(); i ++) {
				ConfigReader cr = (ConfigReader)safeList.get(i);
				// If this reader was registered with itself, it is skipped so read does not
				// recurse into itself.
				if (cr != this) {
					cr.read(node);
								}
				}
		} catch (Throwable th) {
			// Errors and runtime exceptions are rethrown unchanged; checked throwables are wrapped
			// in a RuntimeException.
			AifInitializer.setConfigNode(oldConfig);
			if (th instanceof Error)
				throw (Error)th;
			if (th instanceof RuntimeException)
				throw (RuntimeException)th;
			throw new RuntimeException(th);
		}
	}

	public void addReader(ConfigReader reader)
	{
		if (reader!=null)
			s_clients.add(reader);
	}

	public void removeReader(ConfigReader reader)
	{
		// addReader allows duplicates, and this removes only the first matching entry.
		int i = s_clients.indexOf(reader);
		if (i != -1)
			s_clients.remove(i);
	}
}
