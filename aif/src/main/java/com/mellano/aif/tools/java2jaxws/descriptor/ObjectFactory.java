/*
 * Registry that JAXB uses to create descriptor objects; each method returns a new, empty instance
 * of the root type or one of its nested types.
 */
package com.mellano.aif.tools.java2jaxws.descriptor;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
    /**
     * JAXB needs a public no-argument constructor to create the registry.
     */
    public ObjectFactory()
    {
    }

    public JaxwsDescriptor.Operation.Parameter createJaxwsDescriptorOperationParameter()
    {
        return new JaxwsDescriptor.Operation.Parameter();
    }

    public JaxwsDescriptor createJaxwsDescriptor()
    {
    	return new JaxwsDescriptor();
    }

    public JaxwsDescriptor.Ejb createJaxwsDescriptorEjb()
    {
    	return new JaxwsDescriptor.Ejb();
    }

    public JaxwsDescriptor.Operation createJaxwsDescriptorOperation()
    {
    	return new JaxwsDescriptor.Operation();
    }

}
