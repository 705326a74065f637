package com.mellano.aif.util.apiscanner.aif;

import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.util.apiscanner.TypeScanner;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Scanner provides means to collect top-level types from an AIF interface (and other sources)
 * and than scan them.
 */
public class AifScanner {
    private TypeScanner scanner;

    /**
     * A null scanner is replaced with a default TypeScanner using JavaBeanIntrospector.
     */
    public AifScanner(TypeScanner scanner) {
        if (scanner == null) {
            scanner = new TypeScanner();
        }
        this.scanner = scanner;
    }

    public AifScanner() {
        this(null);
    }

    public void scan(Interface intf, String[] extraTypes) throws IntrospectionException {
        String[] topLevelTypes = collectTopLevelTypes(intf, extraTypes);
        scanner.scan(topLevelTypes);
    }

    /**
     * Collects data types used by the interface, as well as any types provided by the invoker.
     *
     * @param intf       the interface
     * @param extraTypes types provided by the invoker.
     * @return the list of top-level type names.
     */
    private String[] collectTopLevelTypes(Interface intf, String[] extraTypes) {
        // Duplicates are kept here; TypeScanner skips names it has already scanned.
        List<String> types = new ArrayList<String>();
        // With a null interface, only extraTypes are scanned.
        if (intf != null) {
            Operation[] opers = intf.getOperations();
            // Names are added per operation in this order: inputs, outputs, then faults.
            for (Operation oper : opers) {

                Input[] inputs = oper.getInputParameters();
                for (Input input : inputs) {
                    String type = input.getDataType();
                    types.add(type);
                }

                Output[] outputs = oper.getOutputParameters();
                for (Output output : outputs) {
                    String type = output.getDataType();
                    types.add(type);
                }

                Fault[] faults = oper.getFaults();
                for (Fault fault : faults) {
                    // A fault's exception class is a top-level type only when checked-exception
                    // generation is on for that fault.
                    if (fault.isGenerateCheckedException()) {
                        String type = fault.getExceptionClassName();
                        types.add(type);
                    }
                }
            }
        }

        // Extra types go after the interface types; a null array adds nothing.
        if (extraTypes != null) {
            for (String type : extraTypes) {
                types.add(type);
            }
        }

        String[] res = new String[types.size()];
        types.toArray(res);
        return res;
    }
}
