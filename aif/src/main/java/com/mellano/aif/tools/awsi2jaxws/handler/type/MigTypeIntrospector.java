package com.mellano.aif.tools.awsi2jaxws.handler.type;

import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.util.apiscanner.Type;
import com.mellano.aif.util.apiscanner.TypeProperty;
import com.mellano.aif.util.apiscanner.aif.AifTypeIntrospector;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MigTypeIntrospector extends the AifTypeIntrospector in order to be able to
 * perform migration actions while the regular type introspection process is running.
 * This is done in order to prevent traversing type classes more than once.  
 */
public class MigTypeIntrospector extends AifTypeIntrospector {
	/**
	 * Handlers are called in the order they were registered.
	 */
	private List<MigTypeHandler> handlers = new ArrayList<MigTypeHandler>();
	
	public MigTypeIntrospector(FileRepository rep) {
		super(rep);
	}
    
    public List<TypeProperty> getProperties(Type type) throws IntrospectionException {
		List<TypeProperty> typeProperties = super.getProperties(type);
		// Every handler gets the same list that is returned, so any change a handler makes reaches
		// the caller. A false return skips the remaining handlers for this type only.
		for(MigTypeHandler handler:handlers) if(!handler.handle(type,typeProperties)) break;
		return typeProperties;
	}
	
	public Type getBaseType(Type type) throws IntrospectionException {
		return super.getBaseType(type);
	}

    /**
     * This function register a MigTypeHandler in order to perform migration
     * actions while processing types of the Web Service analyzed
     * @param handler
     */
    public void registerHandler(MigTypeHandler handler)
    {
        // Duplicates are not checked, so a handler registered twice runs twice for each type.
        handlers.add(handler);
    }
}
