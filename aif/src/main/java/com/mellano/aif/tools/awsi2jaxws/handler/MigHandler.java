package com.mellano.aif.tools.awsi2jaxws.handler;

import mellano.awsi.generator.WSDescriptor;

import com.mellano.aif.datamodel.ModelObject;
import com.mellano.aif.repository.FileRepository;
import com.mellano.aif.tools.awsi2jaxws.AwsiMigrationException;
import com.mellano.aif.tools.awsi2jaxws.report.Reporter;

/**
 * This class represents the abstract migration handler. Each migration handler is responsible to perform a certain
 * migration activity on a given model object.
 */
public abstract class MigHandler extends BaseMigHandler
{
    /**
     * Creates a new migration handler with the passed properties
     * 
     * @param source model object which is modified during migration
     * @param rep file repository
     */
    public MigHandler(WSDescriptor ws_desriptor,Reporter reporter, FileRepository rep, ModelObject source)
    {
        // All four arguments are passed unchanged to BaseMigHandler. The descriptor and source
        // that subclasses read through m_WsDescriptor, getWsDescriptor() and getSource() come from
        // there.
        super(ws_desriptor, reporter, rep, source);
    }

    /**
     * Performs the handler migration. I.e. modifies the model object with information from service descriptor
     * mentioned in the internal field.
     * 
     * @throws AwsiMigrationException
     */
    public abstract void handle() throws AwsiMigrationException;
}
