/*
 * Turns a Java service interface into a datamodel Interface by reflection, reporting progress from
 * 70 to 90 along the way. importInterfaceByClass asks subclass hooks for the Service, then gathers
 * methods breadth-first from the class and its super-interfaces through getAllImportedMethods.
 * setAwsiHeader looks for a shared header parameter type, keeps it in headerCls and flags the
 * context. importMethod then turns each method into an Operation with inputs, an output, faults
 * and one binding, and ctx.hasHeader() decides there whether the last parameter is dropped.
 * fixOperationNames separates overloads before all bindings are copied onto the service.
 */
package com.mellano.aif.repository.importer;

import mellano.awsi.tools.wsdl.ProxyClassDescription;

import com.mellano.aif.LStr;
import com.mellano.aif.datamodel.Binding;
import com.mellano.aif.datamodel.DeploymentStatus;
import com.mellano.aif.datamodel.Fault;
import com.mellano.aif.datamodel.Input;
import com.mellano.aif.datamodel.Interface;
import com.mellano.aif.datamodel.Operation;
import com.mellano.aif.datamodel.Output;
import com.mellano.aif.datamodel.Service;
import com.mellano.aif.datamodel.WebService;
import com.mellano.aif.event.ProgressEventDispatcher;
import com.mellano.aif.genmodel.AIFGenerationException;
import com.mellano.aif.genmodel.AIFGenerationUtils;
import com.mellano.aif.util.ClassUtil;
import com.mellano.aif.util.JaxwsHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jws.WebParam;
import javax.xml.ws.Holder;

import org.apache.axis.utils.bytecode.ParamReader;

/**
 * Base class for all other importers classes dealing with
 * WSDL documents.
 * Here there are implemented basic functionality for importing 
 * WSDL documents.
 * 
 */
public abstract class AbstractImporter extends ProgressEventDispatcher {

    /**
     * Output name used when JAX-WS is not in play, or when the JAX-WS result name clashes with an
     * input name.
     */
    private static final String DEF_OUT_PARAM_NAME = "retType";

    /**
     * Parameter name that marks the header parameter; the context's isOldHeaderParamName flag
     * selects the older name below instead.
     */
    private static final String AWSI_HEADER_NAME = "_awsi_header";
    private static final String OLD_AWSI_HEADER_NAME = "header";

    private static final String JAVA_DATE_CLASS = Date.class.getCanonicalName();

    /**
     * Prefix for a parameter name generated when a WebParam name cannot be made into a Java
     * identifier; a random number from 0 to 999 follows it.
     */
    private static final String DEFAULT_PARAM_NAME_PREFIX = "defParamName_";
    /**
     * Header parameter type found by setAwsiHeader; null when no public method has a header
     * parameter or two methods disagree on its type.
     */
    private Class headerCls = null;

    /**
     * Returns the methods of one type that should be imported; a null result counts as no methods.
     */
    protected abstract Method[] getImportedMethods(Class _interface, WSDLImportingContext ctx);

    /**
     * When this returns true, neither the type's methods nor its super-interfaces are visited.
     */
    protected abstract boolean isFilteredType(Class _interface, WSDLImportingContext ctx);

    protected abstract boolean isBeginConversationOperation(Method method, WSDLImportingContext ctx);

    protected abstract Service createService(Class _interface, WSDLImportingContext ctx);

    /**
     * Called once per operation, after its inputs, output and faults are set, so the binding can
     * see the finished operation.
     */
    protected abstract Binding createBinding(Operation operation, Method method, Service service, WSDLImportingContext ctx);

    /**
     * Called for every type visited by getAllImportedMethods, before the filter is checked.
     */
    protected abstract void onStartTypeProcessing(Class _interface, WSDLImportingContext ctx);

    protected WSDLImportingContext createImportingContext() {
        return new WSDLImportingContext();
    }

    protected String getInterfaceName(Class _interface, WSDLImportingContext ctx) {
        return _interface.getName();
    }

    protected abstract String getNiceType(String typeName);
    
    public Interface importInterfaceByClass(Class _interface) {
        return importInterfaceByClass(_interface, createImportingContext());
    }

    
    /**
     * Returns null if either argument is null. Any exception is handed to
     * WsdlImporter.handleError, and the result is then null or a partly filled Interface,
     * depending on how far the import got.
     */
    protected Interface importInterfaceByClass(Class _interface, WSDLImportingContext ctx) {
        if (_interface == null || ctx == null) {
            return null;
        }

        Interface retModelInterface = null;
        setProgress(70);
        
        String infName = getInterfaceName(_interface, ctx);

        Service service = createService(_interface, ctx);

        try {

            // The hooks called while collecting methods run before header detection, and
            // ctx.setHeader must run before importMethod reads ctx.hasHeader().
            Method[] allMethods = getAllImportedMethods(_interface, ctx);

            // createService must return a WebService here; any other type fails the cast, and the
            // failure reaches the catch below.
            boolean headerFlag = setAwsiHeader((WebService)service, _interface, ctx);
            ctx.setHeader(headerFlag);
            setProgress(75);
            
            retModelInterface = new Interface (infName);
            retModelInterface.setConversational(true);
            List<Operation> operations = new ArrayList<Operation>();

            int allMethodslen = (allMethods == null ? 0 : allMethods.length);

            for( int i = 0;i < allMethodslen;i++) {
                Method method = allMethods[i];
                Operation operation = importMethod(infName, method, service, ctx);
                operations.add(operation);
                retModelInterface.add(operation);
            }
            setProgress(80);

            retModelInterface.setServices(new Service[] { service });
            // Renaming waits until every method is imported, because a clash is only known once
            // all operation ids exist.
            fixOperationNames(operations);
            retModelInterface.setDeclaredOperations((Operation[]) operations.toArray(new Operation[operations.size()]));
            // Each operation holds the single binding made by importMethod, so the service
            // receives one binding per operation, in operation order.
            List<Binding> bindings = new ArrayList<Binding>();
            int n = operations.size();
            for (int i = 0; i < n; i++) {
                Operation operation = (Operation) operations.get(i);
                bindings.addAll(Arrays.asList(operation.getBindings()));
            }
            service.setBindings((Binding[]) bindings.toArray(new Binding[bindings.size()]));

            setProgress(90);

        } catch (Exception cause) {
            WsdlImporter.handleError(cause);
        }

        return retModelInterface;
    }

    /**
     * The list grows while it is walked, so super-interfaces added at the end are visited later,
     * breadth-first. An interface reached by two paths is visited twice, and its methods are
     * merged by the key step below.
     */
    protected Method[] getAllImportedMethods(Class _interface, WSDLImportingContext ctx) {
        List<Class<?>> interfaceCollection = new ArrayList<Class<?>>();
        List<Method> methodsList = new ArrayList<Method>();
        interfaceCollection.add(_interface);

        for (int l = 0; l < interfaceCollection.size(); l++) {
            Class singleInterface = interfaceCollection.get(l);
            onStartTypeProcessing(singleInterface, ctx);
        
            // checking if we need to apply filtering
            if (!isFilteredType(singleInterface, ctx)) {
                Method[] methods = getImportedMethods(singleInterface, ctx);
                int methodslen = (methods == null ? 0 : methods.length);
                for (int i = 0; i < methodslen; i++) {
                    Method method = methods[i];
                    methodsList.add(method);
                }

                Class[] superInterfacesArray = singleInterface.getInterfaces();
                int superInfslen = (superInterfacesArray == null ? 0 : superInterfacesArray.length);
                for (int i = 0; i < superInfslen; i++) {
                    interfaceCollection.add(superInterfacesArray[i]);
                }
            }
        }

        // Methods with equal keys collapse and the one put last wins; the returned order follows
        // the HashMap, not declaration order.
        Map<String, Method> allMethods = new HashMap<String, Method>();
        for (int i = 0; i < methodsList.size(); i++) {
            Method m = methodsList.get(i);
            allMethods.put(constructMethodKey(m), m);
        }
    
        return (Method[]) allMethods.values().toArray(new Method[allMethods.size()]);

    }


    /**
     * The Method to iterate through the the parameters of the WSDL and map them to concrete
     * binding remoting type. The method employs Axis/Jax-WS API to construct AIF-compatible
     * model data
     *
     * @param infName Name of the interface the method belongs to
     * @param method Method to process parameters for
     * @param service Parent Service object
     * @param ctx Importing context to be used during the import operation
     *
     * @return Operation object with properly set information
     * @throws AIFGenerationException
     */

    protected Operation importMethod(String infName,
        Method method,
        Service service,
        WSDLImportingContext ctx)
    throws AIFGenerationException {
        // Id is the interface name, a dot and the method name, for example "Svc.get"; overloads
        // share it until fixOperationNames suffixes them.
        Operation operation = new Operation(infName + "." + method.getName());
        List<Input> inputsList = new ArrayList<Input>();
        
        operation.setStatus(DeploymentStatus.PUBLISHED);

        // setting "begin-conversation" flag
        operation.setBeginConversation(isBeginConversationOperation(method, ctx));

        // Handling and processing method parameters and return types
        Class ret             = method.getReturnType ();
        boolean returnIsVoid = ClassUtil.isVoid (ret );
        Class[]  params       = method.getParameterTypes();
        Type[] paramTypes = method.getGenericParameterTypes();

        // Check if we need to account for AWSI-header parameter
        boolean hasHeader = false;
        // Check if we need to account for other processing
        
        WebParam[] webParams = null;
        // With vendors present, parameter names and types come from the JAX-WS annotations and no
        // header is stripped; otherwise the flag set by setAwsiHeader decides.
        boolean jaxws = ctx.hasVendors();
        if ( jaxws ) {
            webParams = JaxwsHelper.getJaxWsMethodParameters(method);
            hasHeader = false;
        } else {
            hasHeader = ctx.hasHeader();
        }

        ParamReader reader = null;
        // Try to initialize ParamReader
        try {
            // ParamReader reads parameter names from the declaring class's bytecode; if it cannot
            // be built, naming falls back to getInputParameterName.
            reader = new ParamReader(method.getDeclaringClass());
        }
        catch(Throwable ex) {
            reader = null;
        }
        
        if( params != null && params.length > 0 ) {
            int plen = params.length;
            // The header is taken to be the last parameter, so it is left out of the inputs; with
            // 3 parameters and a header, 2 inputs are made.
            if( hasHeader ) {
                plen --;
            }
            for(int i = 0;i < plen;i++) {
                // Name order is the WebParam name, then the bytecode name, then "argN".
                String name = getParamName(method, i, webParams, reader);
                if(name == null) {
                    name = getInputParameterName(method, i, ctx);
                }
                String paramTypeName = params[i].getName();
                if( jaxws) {
                    paramTypeName = JaxwsHelper.getParamTypeName(params[i], paramTypes[i], true, true, true);
                }
                String niceType = getNiceType (paramTypeName);
                
                Input input = createInputParameter(name, niceType);
                inputsList.add(input);
            }
            Input[] inputs = new Input[inputsList.size()];
            inputsList.toArray(inputs);
            operation.setInputParameters (inputs);
        }

        // Handling and processing return types
        if (!returnIsVoid) {
            String outputType = method.getReturnType().getName();
            outputType = getNiceType(outputType);

            String outputName = DEF_OUT_PARAM_NAME;
            Output output = null;

            // The @WebResult name is kept only if no input already has it; a result "id" next to
            // an input "id" becomes "retType".
            if (jaxws) {
                outputName = JaxwsHelper.getWebResultName(method, DEF_OUT_PARAM_NAME);
                boolean isSame = isDiffOutputAndParams(outputName, operation.getInputParameters());
                outputName = isSame ? outputName : DEF_OUT_PARAM_NAME;
                output = createOutputParameter(outputName, outputType);
            } else {
                output = createOutputParameter(outputName, outputType);
            }
            if (output != null) {
                operation.setOutputParameters(new Output[]{output});
            }
        }

        // Each declared exception becomes a Fault named by its class name and marked to generate a
        // checked exception.
        if (method.getExceptionTypes().length > 0) {
            Class[] exceptions = method.getExceptionTypes();
            Fault[] faults = new Fault[exceptions.length];
            for(int i = 0;i < exceptions.length;i++) {
                String expTypeName = exceptions[i].getName();
                faults[i] = createFault(expTypeName);
                faults[i].setGenerateCheckedException(true);
            }
            operation.setFaults(faults);
        }

        Binding binding = createBinding(operation, method, service, ctx);

        operation.setBindings(new Binding[] { binding });

        return operation;

    }

    /**
     * Returns true when no input has the given name, so true means the names differ.
     */
    private boolean isDiffOutputAndParams(String outputName, Input[] inputParams) {
        for (Input input : inputParams) {
            if (outputName.equals(input.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the output type from the consumer-generated jar through a child of the context class
     * loader, wrapping any load failure in AIFGenerationException. The first declared field gives
     * the output unless its type is the header class, in which case the second field is used.
     */
    private Output createOutput(String outputName, String outputType, WSDLImportingContext ctx) throws AIFGenerationException {
        Class outputClassType = null;
        Output output = null;
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        try {
            URL[] urlArr = { ctx.getConsumerGeneratedJar(null).toURI().toURL()};
            outputClassType = Class.forName(outputType,
                true,
                new URLClassLoader (urlArr, currentLoader));
        } catch (Exception e) {
           throw new AIFGenerationException(LStr.make("errCHeaderResultMissing").toString(), e);
        }

        Field[] fields = outputClassType.getDeclaredFields();
        
        if(fields != null) {
            String fieldType = getNiceType(fields[0].getType().getName());
            if ( fieldType.equals(headerCls.getName())) {
                fieldType = getNiceType(fields[1].getType().getName());
                output = createOutputParameter(fields[1].getName(), fieldType);
            } else {
                output = createOutputParameter(fields[0].getName(), fieldType);
            }
        }
        
        return output;
    }
    
    /**
     * Splits the aif.artifactgen.cp system property on the path separator and turns each entry
     * into a file URL; entries that fail are printed and skipped, and an unset property yields an
     * empty array.
     */
    private URL[] getClassesUrlPaths() {
        List<URL> urlsList = new ArrayList<URL>();
        AIFGenerationUtils.keepContextClassPath();
        String classpath = System.getProperty("aif.artifactgen.cp");
        if(classpath != null) {
            String[] urls = classpath.split(File.pathSeparator);
            if(urls != null) {
                for(String url:urls) {
                    try {
                        urlsList.add(new File(url).toURI().toURL());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return urlsList.toArray(new URL[0]);
    }
    /**
     * The method is used by AWSI Importer to provide
     * service specific naming for input parameters.
     * Override this method returning necessary name for input parameter
     * if you need to have service specific naming for input parameters
     *
     * @param method Reflection-Method object
     * @param idx Index of the parameter
     * @param ctx Importing context
     * @return Returns input parameter name
     */
    protected String getInputParameterName(Method method, int idx, WSDLImportingContext ctx) {
        // For idx 2 this gives "arg2".
        return "arg" + String.valueOf(idx);
    }

    /**
     * This is to create a key for Operation Map
     *
     * @param method Reflective Method object
     * @return The string key
     */
    protected String constructMethodKey (Method method) {
        // The name and parameter class names are joined without separators; get(int, String) gives
        // "getintjava.lang.String".
        StringBuffer buff = new StringBuffer (method.getName ());
        Class[] paramTypeArray = method.getParameterTypes();
        for (int i = 0; i < paramTypeArray.length; i++) {
            buff.append (paramTypeArray[i].getName ());
        }
        
        return buff.toString();
    }

    /**
     * Method operation name fixup.
     * Operation names cannot be duplicated on a higher level
     * as you would not know which method to call
     *
     * @param operations List of operations
     */
    protected void fixOperationNames (List operations) {
        Map<String, Operation> opNames = new HashMap<String, Operation>();
        int n = operations.size ();
        for (int i = 0; i < n; i++) {
            Operation operation = (Operation)operations.get (i);
            if (opNames.containsKey (operation.getId ())) {

                Operation original = (Operation)opNames.get (operation.getId ());
                if (original.getId ().equals (operation.getId ()))
                    appendParameterTypes (original);
                appendParameterTypes (operation);
            }
            opNames.put (operation.getId (), operation);
        }
    }

    /**
     * Appends each input type's simple name with its first letter upper-cased, so
     * "java.lang.String" adds "String" and "int" adds "Int". An operation with no inputs keeps its
     * id.
     */
    protected void appendParameterTypes (Operation operation) {
        StringBuffer sb = new StringBuffer (operation.getId ());
        Input[] inputs = operation.getInputParameters ();
        if (inputs != null) {
            for (int i = 0; i < inputs.length; i++) {
                String type = inputs[i].getDataType();
                if (type.lastIndexOf ('.') > 0)
                    type = type.substring(type.lastIndexOf ('.') + 1);
                if(Character.isLowerCase(type.charAt(0))) {
                    type = type.substring(0, 1).toUpperCase() + type.substring(1);
                }
                sb.append(type);
            }
            operation.setId(sb.toString ());
        }
    }

    protected Output createOutputParameter (String name, String type) {
        Output output = new Output ();
        output.setName (name);
        output.setDataType (type);
        output.setAsyncOutput (false);
        return output;
    }

    protected Input createInputParameter (String name, String type) {
        Input input = new Input();
        input.setName (name);
        input.setDataType (type);
        return input;
    }


    /**
     * The exception class name serves as both the fault name and its class name.
     */
    protected Fault createFault(String exception) {
        Fault fault = new Fault();
        fault.setName(exception);
        fault.setExceptionClassName(exception);
        return fault;
    }

    /**
     * Keeps, in order, only descriptors that have a proxy class; the first pass counts them so the
     * result array is sized exactly.
     */
    public static ProxyClassDescription[] getProxyDescriptors(ProxyClassDescription[] descArr) {

        int resultArrSize=0;
        for(int i=0;i<descArr.length;i++) {
            if(descArr[i].getWsProxyClass()!=null) {
                resultArrSize++;
            }
        }

        ProxyClassDescription[] resultArr = new ProxyClassDescription[resultArrSize];
        int resultArrPos = 0;
        for(int i=0;i<descArr.length;i++) {
            if(descArr[i].getWsProxyClass()!=null) {
                resultArr[resultArrPos++] = descArr[i];
            }
        }
        return resultArr;
    }

    /**
     * Checks only the public methods declared directly on cls for a parameter named by the header
     * name. If every match has the same class, that class becomes the service's common header and
     * true is returned; a mismatch clears headerCls and stops the scan. A failure to build the
     * ParamReader throws IOException to the caller.
     */
    private boolean setAwsiHeader (WebService service, Class cls, WSDLImportingContext ctx) throws IOException {
        String header = ctx != null && ctx.isOldHeaderParamName ? OLD_AWSI_HEADER_NAME : AWSI_HEADER_NAME; 
        Method[] allMethods = cls.getDeclaredMethods();
        ParamReader reader = new ParamReader(cls);
        if(allMethods != null) {
            for(Method method: allMethods) {
                if(Modifier.isPublic(method.getModifiers())) {
                    WebParam[] webParams = null;
                    if( ctx.hasVendors()) {
                        webParams = JaxwsHelper.getJaxWsMethodParameters(method);
                    }
                    Class maybeHeaderCls = getParamType(method, header, webParams, reader);
                    if( maybeHeaderCls!=null ) {
                        if( null == headerCls) {
                            headerCls = maybeHeaderCls;
                        } else {
                            if (headerCls != maybeHeaderCls) {
                                headerCls = null;
                                break;
                            }
                        }                                
                    } 
                }
            } 
        }
        if (null!= headerCls) {
            service.setCommonHeader(headerCls.getName());
            return true;
        }
        return false;
    }

    
    /**
     * Returns null for an index past the parameter list. A WebParam name is made Java-compliant,
     * or replaced by a random default if that yields null; without a WebParam the bytecode name is
     * used.
     */
    private String getParamName(Method method, int paramIndex, WebParam[] webParams, ParamReader reader) {
        String res = null;
        Class<?>[] parameterTypes = method.getParameterTypes();
        if( paramIndex >= parameterTypes.length) {
            return null;
        }
        
        WebParam webParam = null;
        if( webParams != null && paramIndex < webParams.length) {
            webParam = webParams[paramIndex];  
        }

        if( webParam != null) {
            res = webParam.name();
            // check if it is java identifier
            if( !AIFGenerationUtils.isJavaIdentifier(res)) {
                res = AIFGenerationUtils.makeJavaIdentifierCompliant(res);
            }
            if (res == null) {
                res = createDefaultParamName();
            }
        }
        
        if( res == null && reader!=null) {
            String[] paramNames = reader.getParameterNames(method);
            if( paramNames != null && paramIndex < paramNames.length) {
                res = paramNames[paramIndex];
            }
        }
        return res;
    }
    
    /**
     * Produces names like "defParamName_417".
     */
    private String createDefaultParamName() {
        String defParamName = DEFAULT_PARAM_NAME_PREFIX;
        defParamName = defParamName.concat(createRandomSuffix());
        return defParamName;
    }
    private String createRandomSuffix() {
        Random randomGenerator = new Random();
        int randomInt = randomGenerator.nextInt(1000);
        String randomStr = Integer.toString(randomInt);
        return randomStr;
    }

    /**
     * Returns the type of the last parameter whose resolved name equals name, or null if none
     * matches.
     */
    private Class getParamType(Method method, String name, 
                                WebParam[] webParams, ParamReader reader) {
        Class res = null;
        
        Type[] paramTypes = method.getGenericParameterTypes();
        for(int i = 0;i<paramTypes.length;i++) {
            String pname = getParamName(method, i, webParams, reader);
            if(pname != null && name.equals(pname)) {
                res = getParamType(paramTypes[i]);
           }
        }
        return res;
    }
    
    /**
     * A plain Class is returned as it is and a Holder<T> yields T, so Holder<Header> gives Header.
     * Any other parameterized type yields its raw class, and other Type kinds yield null.
     */
    private Class getParamType(Type genParamType) {
        if (genParamType == null) {
            return null; 
        }
        
        Class res = null;
        if (genParamType instanceof Class) {
            res = (Class)genParamType;
        } else if (genParamType instanceof ParameterizedType){
            ParameterizedType pt = (ParameterizedType)genParamType; 
            if (pt.getRawType() instanceof Class && Holder.class.isAssignableFrom((Class)pt.getRawType())) {
                Type[] atypes = pt.getActualTypeArguments();
                if ((atypes != null) && (atypes.length > 0)) {
                    res = (Class)atypes[0];
                }
            } else {
                Type rawType = pt.getRawType();
                if (rawType instanceof Class) {
                    res = (Class)rawType;
                }
            }
        }
                                
        return res;
    }

}
