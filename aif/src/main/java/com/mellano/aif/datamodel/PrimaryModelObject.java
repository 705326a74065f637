/*
 * Base for top-level model objects, holding a description, a modification date and the repository
 * the object belongs to. The date starts at the epoch, Date(0), until it is set. setDateModified
 * stores the given Date without calling change().
 */
package com.mellano.aif.datamodel;

import com.mellano.aif.repository.FileRepository;

import java.util.Date;

/**
 * Abstract PrimaryModelObject
 * 
 */
public abstract class PrimaryModelObject extends AnnotateableModelObject
		implements Identifiable {
    static final long serialVersionUID = -1968070566370068633L;

	private String m_Description = "";
	private Date m_ModifiedDate = new Date(0);

    /**
     * Protected so that subclasses such as Package can set it in their constructors.
     */
    protected FileRepository m_repository = null;

	public String getDescription() {
		return m_Description;
	}

	public void setDescription(String description) {
		m_Description = Str.safe(description);
		change();
	}

	public Date getDateModified() {
		return m_ModifiedDate;
	}

	public void setDateModified(Date modifiedDate) {
		m_ModifiedDate = modifiedDate;
	}
	
    public FileRepository getRepository(){
        return m_repository;
    }

	public void setRepository(FileRepository rep) {
		m_repository = rep;
	}
}
