package com.mellano.aif;

import mellano.core.strings.CoreLocalizableString;
import mellano.core.strings.LocalizableString;

/**
 * Factory for localizable strings whose keys are looked up under RESOURCE_BUNDLE.
 */
public class LStr {

    /**
     * <p>
     * The base name of the properties file containing the localized strings.
     * <p>
     */
    public static final String RESOURCE_BUNDLE = "com.mellano.aif.Strings";

    /**
     * <p>
     * Creates a <code>LocalizableString</code> object from a key in an under the base name
     * <code>RESOURCE_BUNDLE</code> based on the given <code>key</code> with the given arguments
     * <code>arguments</code>.
     * </p>
     *
     * @param key
     *            The key of the string to get from the resource bundle.
     * @param arguments
     *            the arguments to substitute in the string with the given key
     * @return a <code>LocalizableString</code> object representing the string with the given key.
     */
    public static LocalizableString make(final String key, final Object[] arguments) {
        // Each call builds a new instance from the bundle base name, key and arguments.
        LocalizableString string = new CoreLocalizableString(RESOURCE_BUNDLE, key, arguments);

        return string;
    }

    /**
     * A key without placeholders gets an empty argument array, never null.
     */
    public static LocalizableString make(final String key) {
        return make(key, new Object[0]);
    }

    /**
     * The convenience overloads wrap their operands in an array in the given order, so the first
     * operand fills placeholder 0, the next placeholder 1, and so on, up to four.
     */
    public static LocalizableString make(final String key, final Object leftOperand) {
        return make(key, new Object[] {
            leftOperand
        });
    }

    public static LocalizableString make(final String key, final Object leftOperand, final Object rightOperand) {
        return make(key, new Object[] {
            leftOperand, rightOperand
        });
    }

    public static LocalizableString make(final String key, final Object leftOperand, final Object rightOperand1,
                                         final Object rightOperand2) {
        return make(key, new Object[] {
            leftOperand, rightOperand1, rightOperand2
        });
    }

    public static LocalizableString make(final String key, final Object leftOperand, final Object rightOperand1,
                                         final Object rightOperand2, final Object rightOperand3) {
        return make(key, new Object[] {
            leftOperand, rightOperand1, rightOperand2, rightOperand3
        });
    }
}
