/*
 * Adds to ModelObject a data-file object name, new/deleted/saving/SDK flags, an owner reference, a
 * list of data-map errors and a local dirty flag. The setDirtyIfDiff overloads compare an old and
 * a new value and, on a difference, set the local flag and call change(), which also marks the
 * inherited ObjectState dirty and notifies listeners. completeLoad clears only the local flag, so
 * it belongs after load-time setters.
 */
package com.mellano.aif.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class OmdObject extends ModelObject {

	private static final long serialVersionUID = 1L;

	/*
	 * The object name from the data file
	 */
	private String objName = null;
	
	/**
     * Gets the object name
     */
	@DoNotSave
    public String getObjName() {
    	return objName;
    }
    
    @Override
    @DoNotSave
    public String getName()
    {
    	return getObjName();
    }
    /**
     * Sets an Object name
     */
    public void setObjName(String name) {
    	objName = name;
    }

    
    private boolean isNew = false;
    
    protected void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }
    
    public boolean isNew()
    {
        return isNew;
    }
    
    
    private boolean isDeleted = false;
    
    protected void setDeleted(boolean isDeleted)
    {
    	this.isDeleted = isDeleted;
    }
    
    public boolean isDeleted()
    {
        return isDeleted;
    }

    public void delete()
    {
        setDeleted(true);
    }
    
    private boolean isSaving = false;
    
    /**
     * Reentrancy guard: the first call sets isSaving and returns true, and later calls return
     * false until completeSave runs, so every true result must be followed by completeSave or
     * saving stays blocked.
     */
    protected boolean canSave() {
    	if(isSaving) return false;
    	isSaving = true;
    	return true;
    }
    
    protected void completeSave() {
    	isSaving = false;
    }
    
    protected OmdObject owner = null;
    
    public void setOwner(OmdObject owner) {
    	this.owner = owner;
    }
    
    private boolean dirty = false;
    
    /**
     * Reports the local flag, which starts false, not the inherited ObjectState flag, which starts
     * true.
     */
    public boolean isDirty() {
    	return dirty;
    }
    
    protected void setDirty() {
        dirty = true;
    }
    
    protected void setDirtyIfDiff(Object oldValue,
                                     Object newValue) 
    {
        // Null-safe difference: it is true when exactly one value is null, or both are non-null
        // and not equal; for example null vs "a" marks dirty, while null vs null does not.
        if (
            (oldValue==null || newValue==null) && oldValue!=newValue ||
            (oldValue!=null && newValue!=null) && !oldValue.equals(newValue))
            {
            setDirty();
           change();
        }
    }
    
    protected void setDirtyIfDiff(Object[] oldValue,
            Object[] newValue) 
    {
		// Two null arrays, or two arrays of equal length, are compared element by element, and the
		// loop stops as soon as the object is dirty, so it does not run at all if the object is
		// already dirty; for example {1,2} vs {1,3} turns dirty on the second element. One null
		// array or unequal lengths marks dirty directly.
		if ((oldValue!=null && newValue!=null || oldValue==newValue) && 
			(oldValue==null || newValue==null || oldValue.length==newValue.length)) {
			for (int i=0; oldValue!=null && i<oldValue.length && !isDirty(); i++) {
				setDirtyIfDiff(oldValue[i], newValue[i]);
				}
		} else {
			setDirty();
			change();
		}
	}
    

    
    protected void setDirtyIfDiff(int oldValue,
                                     int newValue) 
    {
        if(oldValue != newValue)
        {
            setDirty();
           change();
        }
    }
    
    protected void setDirtyIfDiff(boolean oldValue,
                                     boolean newValue) 
    {
        if(oldValue != newValue)
        {
            setDirty();
           change();
        }
    }
    
    protected void completeLoad()
    {
        // Leaves the inherited ObjectState dirty flag unchanged.
        dirty = false;
    }

    @Override
    @DoNotSave
    public ObjectState getState(){
    	return super.getState();
    }
    
    /*
     * Getter method for the customization level for this ModelObject
     */
    @Override
    @DoNotSave
    public int getCustomizationLevel() {
    	return super.getCustomizationLevel();
    }
    
    @Override
    @DoNotSave
    public int getBaseCustomizationLevel() {
    	return super.getBaseCustomizationLevel();
    }    

    @Override
    @DoNotSave
    public Map<String, Object> getCurrentLevelCustomized()
    {
        return super.getCurrentLevelCustomized();
    }
    
//  Errors that were generated while processing  a data map file    
    private final List<DataMapFileError> errors =  new ArrayList<DataMapFileError>();

    @DoNotSave
    public void addError(DataMapFileError error) {
        errors.add(error);
    }

    @DoNotSave
    public void setErrors(List<DataMapFileError> errors) {
        // Copies the given entries into the owned list, so later changes to the argument do not
        // affect it; null leaves the list empty.
        this.errors.clear();
        if (errors != null) {
            this.errors.addAll(errors);
        }
    }

    @DoNotSave
    public List<DataMapFileError> getErrors() {
        // Returns the live list, so callers' changes alter this object's errors.
        return errors;
    }
    
    private boolean fromSdk = false;
    
    @DoNotSave
    public boolean isFromSdk() {
    	return fromSdk;
    }
    
    @DoNotSave
    public void setFromSdk(boolean fromSdk) {
    	this.fromSdk = fromSdk;
    }

    
}
