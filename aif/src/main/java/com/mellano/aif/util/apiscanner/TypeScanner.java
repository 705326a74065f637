package com.mellano.aif.util.apiscanner;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;
import com.mellano.aif.util.apiscanner.java.JavaBeanIntrospector;

import java.beans.IntrospectionException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TypeScanner takes a list of Java classes as input, it uses "introspectors"
 * to "extract" information about each type, then recursively does the same for the property types,
 * inherited types etc, visiting every type discovered during the operation once.
 */
public class TypeScanner {
    /**
     * Logs only at DEBUG level, once for each type scanned.
     */
    private static final Logger LOGGER = Logger.getLogger(TypeScanner.class.getName());

    private TypeIntrospector introspector;

    /**
     * Constructs TypeScanner instance. If supplied argument is null, a default
     * implementation is taken.
     *
     * @param inrospector introspector to be used by the scanner.
     */
    public TypeScanner(TypeIntrospector inrospector) {
        // A null introspector is replaced with JavaBeanIntrospector, so the field is never null.
        if (inrospector == null) {
            inrospector = new JavaBeanIntrospector();
        }
        introspector = inrospector;
    }

    /**
     * Constructs TypeScanner instance using default introspector.
     */
    public TypeScanner() {
        this(null);
    }

    /**
     * Scans the class hierarchy for the types listed as the argument.
     *
     * @param topLevelTypes the list of top level types to scan.
     * @throws IntrospectionException if an exception occurs during introspection.
     */
    public void scan(String[] topLevelTypes) throws IntrospectionException {
        // Each call starts an empty visited map, so types scanned by an earlier call are scanned
        // again.
        Map<String, Type> scannedTypes = new HashMap<String, Type>();

        for (String typeName : topLevelTypes) {
            // A duplicate top-level name is skipped once it has been scanned through any path.
            if (scannedTypes.get(typeName) == null) {
                Type type = introspector.getType(typeName);
                scan(type, scannedTypes);
            }
        }
    }

    /**
     * Scans the class hierarchy recursively.
     *
     * @param type         type to scan.
     * @param scannedTypes types processed so far.
     * @throws IntrospectionException unexpected exception.
     */
    private void scan(Type type, Map<String, Type> scannedTypes) throws IntrospectionException {
        String typeName = type.getName();
        // Each type name is processed once, so shared types and cycles end here.
        if (scannedTypes.get(typeName) != null) {
            return;
        }
        if (LOGGER.isLoggable(LogLevel.DEBUG)) {
            LOGGER.log(LogLevel.DEBUG, LStr.make("msgScanningType", typeName));
        }
        // The type is recorded before its properties are walked. A property whose type refers back
        // to this type then stops at the check above instead of recursing forever.
        scannedTypes.put(typeName, type);

        List<TypeProperty> properties = introspector.getProperties(type);
        for (TypeProperty property : properties) {
            String propTypeName = property.getType();
            Type propType = scannedTypes.get(propTypeName);
            if (propType == null) {
                // Property type names go through the introspector first, so an array type may come
                // back under its element name.
                propType = introspector.getType(propTypeName);
                scan(propType, scannedTypes);
            }
        }

        // The base type is scanned after the properties. A null base type ends the upward walk.
        Type baseType = introspector.getBaseType(type);
        if (baseType != null) {
            scan(baseType, scannedTypes);
        }
    }
}
