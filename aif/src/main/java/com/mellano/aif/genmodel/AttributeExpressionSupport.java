/*
 * Resolves attribute values written as "#{interface.x}", "#{service.x}", "#{operation.x}" or
 * "#{binding.x}" by calling the matching getter on an object reached from the attribute's artifact
 * container. One shared instance does the work. evaluate picks the target object from the prefix,
 * and runMethod turns the rest of the expression into a reflective getter call.
 */
package com.mellano.aif.genmodel;

import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AttributeExpressionSupport {
    /**
     * The class holds no mutable state, so this one eagerly created instance serves every caller.
     */
    private static final AttributeExpressionSupport instance = new AttributeExpressionSupport();
    
    private static final String PREFIX_Interface = "#{interface.";
    private static final int PREFIX_Interface_length = PREFIX_Interface.length();

    private static final String PREFIX_Service = "#{service.";
    private static final int PREFIX_Service_length = PREFIX_Service.length();

    private static final String PREFIX_Operation = "#{operation.";
    private static final int PREFIX_Operation_length = PREFIX_Operation.length();

    private static final String PREFIX_Binding = "#{binding.";
    private static final int PREFIX_Binding_length = PREFIX_Binding.length();

    private AttributeExpressionSupport() {
    }
    
    public static AttributeExpressionSupport getInstance() {
        return instance;
    }

    public Object evaluate(Attribute attribute) {
        Object value = attribute.getValue();

        if (!(value instanceof String)) {
            return value;
        }

        String expression = (String) value;
        // Only strings ending in "}" are treated as expressions; any other string, for example
        // "abc", is returned unchanged.
        if (!expression.endsWith("}")) {
            return expression;
        }
        
        // A leading backslash escapes evaluation, so "\#{interface.name}" yields
        // "#{interface.name}" literally.
        if (expression.startsWith("\\")) {
            return expression.substring(1);
        }
        
        try {
            // the property name is mapped to a getter by capitalizing its first letter
            Object res = expression;
            
            if (expression.startsWith(PREFIX_Interface)) {
                Interface intf = (Interface) attribute.getArtifactContainer();
                // Interface and service expressions require the container to be an Interface, and
                // operation and binding expressions require an Operation; otherwise the cast
                // fails. Service and binding lookups use the service name of the attribute's
                // artifact.
                res = runMethod(intf, expression, PREFIX_Interface_length);
            } else if (expression.startsWith(PREFIX_Service)) {
                Interface intf = (Interface) attribute.getArtifactContainer();
                Service service = intf.getNamedService(attribute.getArtifact().getServiceName());
                res = runMethod(service, expression, PREFIX_Service_length);
            } else if (expression.startsWith(PREFIX_Operation)) {
                Operation oper =(Operation) attribute.getArtifactContainer(); 
                res = runMethod(oper, expression, PREFIX_Operation_length);
            } else if (expression.startsWith(PREFIX_Binding)) {
                Operation oper =(Operation) attribute.getArtifactContainer();
                Binding binding = oper.getBinding(attribute.getArtifact().getServiceName());
                res = runMethod(binding, expression, PREFIX_Binding_length);
            }
            // An expression that ends in "}" but has no known prefix comes back as the original
            // string.
            return res;
        } catch (Exception e) {
            // Any failure, including a failed cast or a missing getter, is rethrown wrapped with
            // the expression and the attribute name.
            throw new RuntimeException("Cannot evaluate expression '"+expression+"' of attribute '"+attribute.getName()+"'.", e);
        }
    }

    private Object runMethod(Object o, String expression, int start) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // For "#{interface.name}" the start is 12, so charAt(12) is 'n', the tail between index 13
        // and the closing brace is "ame", and the getter called is getName. Each call is also
        // traced on standard error.
        char firstChar = Character.toUpperCase(expression.charAt(start));
        String tail = expression.substring(start+1,expression.length()-1);
        String methodName = "get"+firstChar+tail;
        Class cls = o.getClass();
        System.err.println("=> Running method "+cls.getName()+'.'+methodName);
        Method m = cls.getMethod(methodName, (Class[]) null);
        return m.invoke(o, (Object[]) null);
    }
}
