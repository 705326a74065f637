/*
 * Generates a business interface for a Service rather than a single Interface. It gathers a clone
 * of the operation behind each of the service's bindings. It then hands those operations, the
 * interface and the interface's description to the inherited generator.
 */
package com.mellano.aif.tools;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;

import java.util.ArrayList;

public class BusSvcGenImpl extends BusIntGenImpl
{
    protected BusSvcGenImpl(int nMode, long startTime)
    {
        super(nMode, startTime);
    }

    protected void generateBusinessInterface(String strBIClsName, Service service, String strDestDir)
        throws InvalidBusIntException
    {
             
        ArrayList opersList = new ArrayList();
        Binding[] bindings = service.getBindings();
        // A null bindings array counts as zero bindings, so the loop body is skipped.
        int bindingslen = (bindings == null) ? 0 : bindings.length;
        for (int i=0; i<bindingslen; i++)
        {
            Binding binding = bindings[i];
            // Each binding contributes a clone of its operation, so two bindings to the same
            // operation yield two list entries.
            Operation op = (Operation)binding.getOperation().clone();
            opersList.add(op);
           
        }
        // Passing the empty typed array makes toArray return an Operation[] sized to the list.
        Operation[] ops = (Operation[])opersList.toArray(Operation.EMPTY_ARRAY);
        // The interface, and so its description, comes from the first binding's operation only.
        Interface intef = service.getBindings()[0].getOperation().getInterface();
        super.generateBusinessInterface(strBIClsName, intef, ops, strDestDir, intef.getDescription());
    }
}
