/*
 * Answers the calculator's add and divide with plain int arithmetic.
 */
package com.acme.calc.ejb;

import java.util.HashMap;
import java.util.Map;

/** The calculator's session bean. */
public class CalculatorBean {
    public int add(int a, int b) {
        return a + b;
    }

    public Map<String, Integer> divide(int dividend, int divisor) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        // A zero divisor throws ArithmeticException before anything is put; for -7 and 2 the
        // quotient is -3 and the remainder -1.
        result.put("quotient", dividend / divisor);
        result.put("remainder", dividend % divisor);
        return result;
    }
}
