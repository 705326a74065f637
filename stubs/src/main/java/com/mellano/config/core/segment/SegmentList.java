/* Stand-in for the maker's library com.mellano.config (not the real product): written from how AIF calls it. */
package com.mellano.config.core.segment;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.mellano.config.core.model.XMLToResource;

/**
 * The XML files a configuration tree was built from.
 * This stand-in reads a tree from a single file (no included segments), so the list
 * holds just that file.
 */
public class SegmentList {
    private final Set<XMLToResource> m_resources = new LinkedHashSet<XMLToResource>();

    public SegmentList(XMLToResource root) {
        m_resources.add(root);
    }

    public Set<XMLToResource> getIncludedResources() {
        return Collections.unmodifiableSet(m_resources);
    }
}
