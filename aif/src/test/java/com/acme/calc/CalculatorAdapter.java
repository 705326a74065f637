package com.acme.calc;

import java.util.HashMap;
import java.util.Map;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.CustomAdapter;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;

/**
 * The README's example custom adapter, as an application writes it: AIF calls it for the operations
 * of the interface com.acme.calc.Calculator (their bindings name this class) and it computes their results.
 */
public class CalculatorAdapter extends CustomAdapter {
    @Override
    public void execute(CoreSession session, OperationInputs inputs, OperationResults results) {
        Map<?, ?> in = inputs.toMap();
        Map<String, Object> out = new HashMap<String, Object>();
        String operation = getOperation().getName();
        if (operation.equals("add")) {
            // Inputs are read by name. A missing "a" or "b" unboxes null and throws
            // NullPointerException.
            out.put("sum", (Integer) in.get("a") + (Integer) in.get("b"));
        } else if (operation.equals("divide")) {
            int dividend = (Integer) in.get("dividend");
            int divisor = (Integer) in.get("divisor");
            // Integer division truncates toward zero: -7 / 2 gives quotient -3 and remainder -1. A
            // zero divisor throws ArithmeticException.
            out.put("quotient", dividend / divisor);
            out.put("remainder", dividend % divisor);
        } else {
            // Any operation other than add or divide is rejected with its name.
            throw new UnsupportedOperationException(operation);
        }
        results.fromMap(out);
    }
}
