/*
 * Receives a VersioningHelper; NOOP is a shared instance that ignores the helper it is given.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.repository.VersioningHelper;

public interface VersioningEnabled {
	
	VersioningEnabled NOOP = new VersioningEnabled() {
		@Override
		public void setVersioningHelper(VersioningHelper versioningHelper) {
		}
	};
	
	void setVersioningHelper(VersioningHelper versioningHelper);

}
