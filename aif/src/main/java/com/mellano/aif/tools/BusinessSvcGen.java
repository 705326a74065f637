/*
 * Variant of the business interface tool that accepts a Service. Its constructors delegate
 * unchanged, so the modes and init rules are the same. Its createGenImpl supplies a BusSvcGenImpl,
 * which the Service overload casts m_BiGenImpl to.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Service;

public class BusinessSvcGen extends BusinessInterfaceGen
{    
    public BusinessSvcGen()
    {
        super();
    }

    public BusinessSvcGen(String[] args)
    {
        super(args);
    }
    
    public BusinessSvcGen(int nMode)
    {
        super(nMode);
    }

    protected BusIntGenImpl createGenImpl(int nMode)
    {
        // Called by the inherited constructor or init, so the cast in the Service overload finds
        // this type.
        return new BusSvcGenImpl(nMode, System.currentTimeMillis());
    }

    public void generateBusinessInterface(String strBIClsName,
                                          Service service,
                                          String strDestDir)
                                        throws InvalidBusIntException
    {
        ((BusSvcGenImpl)m_BiGenImpl).generateBusinessInterface(strBIClsName, service, strDestDir);
    }
}
