package com.mellano.aif.tools.awsi2jaxws.handler.type;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.handler.BaseMigHandler;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeProperty;

import java.beans.IntrospectionException;
import java.util.List;

/**
 * Base class for handlers that run while types are being introspected. Each handler gets every
 * type together with its properties, and returning false stops the remaining handlers for that
 * type.
 */
public abstract class MigTypeHandler extends BaseMigHandler {

    /**
     * This function creates the MigTypeHandler
     * 
     * @param ws_desriptor
     * @param reporter
     * @param rep
     * @param source
     */
    public MigTypeHandler(WSDescriptor ws_desriptor, Reporter reporter, FileRepository rep, ModelObject source) 
    {
    	super(ws_desriptor, reporter, rep, source);
    }

	/**
	 * Handles the given type and its properties.
	 * @return false to stop the remaining handlers
	 * @throws IntrospectionException 
	 */
	public abstract boolean handle(Type type, List<TypeProperty> typeProperties) throws IntrospectionException;
}
