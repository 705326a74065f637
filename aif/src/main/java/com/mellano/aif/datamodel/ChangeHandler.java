/*
 * Callback interface that receives the ModelObject that was changed.
 */
package com.mellano.aif.datamodel;

public interface ChangeHandler {

	public void changed(ModelObject changed);

}
