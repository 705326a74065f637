/*
 * Recovers the source parameter names of a Java method by parsing its declaring class's bytecode
 * with Apache BCEL, then uses them to name Input objects. parseMethodArgNames finds the method by
 * reflection, loads the class file through the class's loader and reads names from the local
 * variable table. The other two public methods build on it, pairing names with argument types by
 * position. Without a local variable table in the class file the name list is empty.
 */
package com.mellano.aif.util.arguments.parse;

import mellano.core.CoreRuntimeException;
import mellano.core.util.ConvertType;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Operation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariableTable;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.Type;

public class ArgumentsParserFactory {

    public static ArgumentsParserProvider getApacheBCELparser() {
        return new ApacheBCELparser();
    }

    static class ApacheBCELparser implements ArgumentsParserProvider {

        public List<String> parseMethodArgNames(Class type, String methodName, Class[] argumentTypes) throws Exception {
            List<String> retNames = null;
            try {
                retNames = new ArrayList<String>();
                // Null arguments give an empty list rather than an error.
                if (type == null || methodName == null || argumentTypes == null) {
                    return retNames;
                }
                // Get parsed Method
                Method parsedMethod = getParsedMethod(type, methodName, argumentTypes);
                List<String> args = getParameters(parsedMethod);
                if (args != null) {
                    for (String arg : args) {
                        // Each entry is "type name", so the text after the last space is the name:
                        // "java.lang.String[] ids" gives "ids".
                        int pos = arg.lastIndexOf(' ');
                        retNames.add(arg.substring(pos + 1));
                    }
                }
                return retNames;
            } catch (Exception e) {
                // The exception is printed and rethrown unchanged, so callers still see, for
                // example, NoSuchMethodException.
                e.printStackTrace();
                throw e;
            }
        }

        public List<Input> parseMethodArgNames2Inputs(Class type, String methodName, Class[] argumentTypes) throws Exception {
            List<Input> retInputs = new ArrayList<Input>();
            if (type == null || methodName == null || argumentTypes == null) {
                return retInputs;
            }
            List<String> names = parseMethodArgNames(type, methodName, argumentTypes);
            if (names != null) {
                int idx = 0;
                Input input;
                for (String argName : names) {
                    input = new Input();
                    input.setName(argName);
                    // Names come one per argument type in parameter order, so the index pairs each
                    // name with its matching class.
                    input.setDataType(argumentTypes[idx++].getName());
                    retInputs.add(input);
                }
            }
            return retInputs;
        }

        public void updateOperationInputs(Class type, Operation oper) throws Exception {
            if (type == null || oper == null) {
                return;
            }
            // Get inputs and convert them to classes
            Input[] inputs = oper.getInputParameters();
            // Inputs with no array give null types, which makes parseMethodArgNames return an
            // empty list, so nothing is renamed.
            Class[] argumentTypes = convertOperationInputsToTypes(inputs);

            // Bring arguments
            List<String> names = parseMethodArgNames(type, oper.getName(), argumentTypes);
            if (names == null) {
                return;
            }
            // Update names
            int idx = 0;
            for (String argName : names) {
                // Renaming is positional, so the input order must match the method's parameter
                // order, as the types were built from that same order.
                inputs[idx++].setName(argName);
            }

        }

        /**
         * Input[] to Class[] conversion
         * @param inputs
         * @return Class[]
         * @throws Exception
         */
        private Class[] convertOperationInputsToTypes(Input[] inputs) throws Exception {
            Class[] retTypes = null;
            if (inputs == null) {
                return null;
            }
            int size = inputs.length;
            retTypes = new Class[size];
            for (int idx = 0; idx < size; idx++) {
                String dataType = inputs[idx].getDataType();
                // Primitive names such as "int" cannot go through Class.forName, so ConvertType
                // maps them; any other name must load, or ClassNotFoundException propagates.
                retTypes[idx] = ConvertType.isPrimitiveType(dataType)
                        ? ConvertType.getClassFromTypeName(dataType) : Class.forName(dataType);
            }
            return retTypes;
        }

        /**
         * The parameters of a parsed method, each as "type name", the names taken from the
         * method's local variable table
         * @param method
         * @return the parameters
         */
        private List<String> getParameters(Method method) {
            List<String> params = new ArrayList<String>();
            LocalVariableTable table = method.getLocalVariableTable();
            if (table == null) {
                return null;
            }
            // In an instance method local slot 0 holds this, so parameters start at slot 1; a
            // static method starts at 0.
            int slot = method.isStatic() ? 0 : 1;
            for (Type argType : method.getArgumentTypes()) {
                // Looking up the variable at bytecode offset 0 finds the parameter, since
                // parameters are live from the method's first instruction.
                params.add(argType + " " + table.getLocalVariable(slot, 0).getName());
                // long and double occupy two slots, so for an instance method (int a, long b,
                // String c) the slots read are 1, 2 and 4.
                slot += argType.getSize();
            }
            return params;
        }

        /**
         * Obtain parsed Method
         * @param type
         * @param methodName
         * @param argumentTypes
         * @return Apache BCEL Method
         * @throws Exception
         */
        private Method getParsedMethod(Class type, String methodName, Class[] argumentTypes) throws Exception {
            // getMethod finds public methods, inherited ones included, so the bytecode is read
            // from the declaring class, where that method's code lives.
            java.lang.reflect.Method mtd = type.getMethod(methodName, argumentTypes);
            JavaClass parsedClass = getParsedClass(mtd.getDeclaringClass());
            Method javaMethod = parsedClass.getMethod(mtd);
            return javaMethod;
        }

        /**
         * Returns Apache BCEL JavaClass
         * @param type
         * @return Apache BCEL JavaClass
         * @throws Exception
         */
        private JavaClass getParsedClass(Class type) throws Exception {
            if (type == null) {
                return null;
            }
            // A class name maps to its resource path, e.g. "a.b.Outer$Inner" to
            // "a/b/Outer$Inner.class".
            String classFileName = type.getName().replace('.', '/') + ".class";
            InputStream is = type.getClassLoader().getResourceAsStream(classFileName);
            if (is == null) {
                throw new CoreRuntimeException(LStr.make("errCantLocateClassFile", type.getName()));
            }
            ClassParser parser = new ClassParser(is, classFileName);
            JavaClass javaClass = parser.parse();
            return javaClass;
        }


    }

}
