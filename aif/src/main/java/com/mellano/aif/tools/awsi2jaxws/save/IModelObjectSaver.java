package com.mellano.aif.tools.awsi2jaxws.save;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.repository.RepositoryException;

import java.io.IOException;

/**
 * Two-step saver: objects are queued with addModelObj and are written to the repository only when
 * saveAll is called.
 */
public interface IModelObjectSaver {

	/**
	 * Add a ModelObject to the list of objects to be saved.
	 * @param model_obj model object to save
	 */
	public void addModelObj(ModelObject model_obj);

	/**
	 * iterating through the list of model objects and 
	 * save them using provided FileRepository
	 * @param frep {@link FileRepository} contains the project's definition 
	 * @throws RepositoryException
	 * @throws IOException
	 */
	public void saveAll(FileRepository frep) throws RepositoryException, IOException;
	
}
