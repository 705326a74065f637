/*
 * Converts an exception into an instance of a caller-chosen exception class by reflection, keeping
 * the original as its cause. It scans the target's public constructors once for three candidates,
 * picks one by priority (LocalizableString, then String first, then any), fills the arguments it
 * can and leaves the rest null. Failures are returned as ExceptionNotMappableException, not
 * thrown.
 */
package com.mellano.aif.consumer;

import mellano.core.CoreException;
import mellano.core.CoreRuntimeException;
import mellano.core.strings.LocalizableString;

import com.mellano.aif.LStr;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * This class is the util class for mapping the exception.
 *
 */
public class ExceptionMapper {


    /**public constructor.*/
    public ExceptionMapper() {
        super();
    }

    /** maps exception to given exception class.
     * @param mappedExceptionClass mapped exception class.
     * @param originalException original exception.
     * @return exception object.
     */
    public Exception map(final Class mappedExceptionClass, final Exception originalException) {
        // Only public constructors are seen, so a class with none ends at the not-mappable result
        // below.
        Constructor[] allConstructors = mappedExceptionClass.getConstructors();
        Constructor localizableStringConstructor = null;
        Constructor stringConstructor = null;
        Constructor anyConstructor = null;
        int localizableStringIndex = -1;
        // In each category the constructor with the fewest parameters wins; on a tie the one met
        // first stays, because replacing needs strictly fewer parameters.
        for (int c = 0; c < allConstructors.length; c++) {
            Class[] paramTypes = allConstructors[c].getParameterTypes();
            if (paramTypes.length > 0) {
                if (paramTypes[0] == String.class) {
                    if (stringConstructor == null) {
                        stringConstructor = allConstructors[c];
                    } else if (paramTypes.length < stringConstructor.getParameterTypes().length) {
                        stringConstructor = allConstructors[c];
                    }
                }
            }
            if (anyConstructor == null) {
                anyConstructor = allConstructors[c];
            } else if (paramTypes.length < anyConstructor.getParameterTypes().length) {
                anyConstructor = allConstructors[c];
            }
            // When one constructor has several LocalizableString parameters, the first one's index
            // is kept, since later ones in the same constructor do not have fewer parameters.
            for (int n = 0; n < paramTypes.length; n++) {
                if (paramTypes[n] == LocalizableString.class) {
                    if (localizableStringConstructor == null) {
                        localizableStringConstructor = allConstructors[c];
                        localizableStringIndex = n;
                    } else if (paramTypes.length < localizableStringConstructor.getParameterTypes().length) {
                        localizableStringConstructor = allConstructors[c];
                        localizableStringIndex = n;
                    }
                }
            }
        }
        Constructor constructor;
        Object[] args;
        // The localized message is used only when the original carries one; a plain IOException
        // goes to the String constructor even if a LocalizableString one exists.
        if (localizableStringConstructor != null && (originalException instanceof CoreException
            || originalException instanceof CoreRuntimeException)) {
            LocalizableString msg = null;
            if (originalException instanceof CoreException) {
                msg = ((CoreException) originalException).getLocalizableString();
            }
            if (originalException instanceof CoreRuntimeException) {
                msg = ((CoreRuntimeException) originalException).getLocalizableString();
            }
            constructor = localizableStringConstructor;
            args = new Object[localizableStringConstructor.getParameterTypes().length];
            Arrays.fill(args, null);
            args[localizableStringIndex] = msg;
        } else if (stringConstructor != null) {
            constructor = stringConstructor;
            args = new Object[stringConstructor.getParameterTypes().length];
            Arrays.fill(args, null);
            // With constructors (String) and (String, Throwable), the one-parameter (String) wins
            // and gets the message, so the cause is then set through initCause.
            args[0] = originalException.getMessage();
        } else if (anyConstructor != null) {
            constructor = anyConstructor;
            args = new Object[anyConstructor.getParameterTypes().length];
            // Every argument stays null here, so a constructor with a primitive parameter makes
            // newInstance fail and reach the catch below.
            Arrays.fill(args, null);
        } else {
            return new ExceptionNotMappableException(
                LStr.make("expNoExpPublicConstructor", mappedExceptionClass.getName()),
                originalException);
        }
        try {
            boolean isChained = false;
            Class[] paramTypes = constructor.getParameterTypes();
            // Only a parameter declared exactly as Throwable receives the original; one typed
            // Exception stays null and chaining falls back to initCause.
            for (int n = 0; n < paramTypes.length; n++) {
                if (paramTypes[n] == Throwable.class) {
                    args[n] = originalException;
                    isChained = true;
                    break;
                }
            }
            Exception mappedException = (Exception) constructor.newInstance(args);
            if (!isChained) {
                try {
                    // initCause throws if the constructor already set a cause; that is ignored so
                    // the mapped exception is still returned.
                    mappedException.initCause(originalException);
                } catch (final Throwable t) {
                    //ignore...
                }
            }
            return mappedException;
        } catch (final Exception e) {
            return new ExceptionNotMappableException(
                LStr.make("expExpConstructorError", mappedExceptionClass.getName()), e);
        }
    }
}
