/*
 * Contract for model objects that expose an id, a customization level and an editable description.
 */
package com.mellano.aif.datamodel;

public interface Identifiable {

    public static final Identifiable[] EMPTY_ARRAY = new Identifiable[0];

    public String getId();

    public int getCustomizationLevel();

    public void setCustomizationLevel(int level);

    public String getDescription();

    public void setDescription(String description);
}
