<#-- JAX-WS consumer proxy <SEI>_WSProxy of an imported web service (genmodel/WSProxyJaxWSGenerator, used by the WSDL
     importer's GenerateJwsProxyStep). It extends consumer.jaxws.JaxWsProxy<SEI>; WebServiceJaxWsConnector creates it
     with its URL constructor and calls one method per AIF operation with the operation's inputs; several outputs come
     back in an OutputsWrapper. Data: interface (operations are JaxwsProxyOperationGenerationWrapper), vendor,
     stub (JaxWsStubGenerationWrapper of the SEI), clientStub (JaxWsClientStubGenerationWrapper of the service class). -->
<#include "JavaTypes.ftl">
<#assign seiName = stub.className>
<#assign proxyName = utilsObjAIF.getShortClassName(seiName) + "_WSProxy">
<#assign proxyPackage = utilsObjAIF.getPackageName(seiName)>
<#if proxyPackage?has_content>
package ${proxyPackage};

</#if>
import java.net.URL;

import javax.xml.namespace.QName;

import com.mellano.aif.consumer.OutputsWrapper;
import com.mellano.aif.consumer.jaxws.JaxWsProxy;

/**
 * Proxy of the web service ${seiName} for the AIF interface ${interface.id}.
 */
public class ${proxyName} extends JaxWsProxy<${seiName}>
{
    private static final QName SERVICE_QNAME = ${clientStub.QNameString};
    private static final QName PORT_QNAME = ${clientStub.portQNameString};

    public ${proxyName}(URL wsdlLocation)
    {
        super(wsdlLocation);
    }

    public JaxWsProxy.JaxWsVendor getVendor()
    {
        return JaxWsProxy.JaxWsVendor.${vendor};
    }

    private ${seiName} port(String operationId)
    {
        return getPort(${seiName}.class, SERVICE_QNAME, PORT_QNAME, operationId);
    }

    /* converts a value between a model type and the type of the web service stub */
    private static Object convert(Object value, Class<?> from, Class<?> to)
    {
        if (value == null || to.isInstance(value))
        {
            return value;
        }
        try
        {
            com.mellano.aif.genmodel.TypeConverter converter =
                com.mellano.aif.genmodel.ConverterFactory.getInstance().getConverter(from, to);
            return converter == null ? value : converter.convertFrom(value);
        }
        catch (Exception e)
        {
            throw new javax.xml.ws.WebServiceException(e);
        }
    }
<#list interface.operations as op>
<#-- the SEI method (getStubMethod finds it only when the operation has no OUT-only holders: then the name is used) -->
<#assign method = stub.getStubMethod(op)!>
<#assign methodName = method?has_content?then(method.name, op.name)>
<#assign exceptions = method?has_content?then(method.exceptionTypes, [])>
<#assign conversions = stub.getConversionEntries(op)>
<#assign outParams = op.targetOutParams>
<#assign retType = op.returnType>
<#assign wrapped = outParams?size gt 1>
<#assign hasReturn = op.targetReturn?? && op.targetReturn.javaClassName != "void">

    /**
     * Calls the web service operation ${methodName} for the AIF operation ${op.id}.
     */
    public ${retType} ${op.name}(<#list op.inputParameters as p>${p.dataType} ${p.name}<#sep>, </#sep></#list>)<#if !method?has_content> throws Exception<#elseif exceptions?size gt 0> throws <#list exceptions as e>${e.name?replace("$", ".")}<#sep>, </#sep></#list></#if>
    {
        ${seiName} port = port("${op.id}");
<#list conversions as c>
<#assign modelType = "">
<#list op.inputParameters as p><#if p.name == c.parameterName><#assign modelType = p.dataType></#if></#list>
        ${c.targetParameterType} ${stub.getConvertedInputName(c.parameterName)} = (${c.targetParameterType}) convert(<#if primitiveWrappers[modelType]??>${primitiveWrappers[modelType]}.valueOf(${c.parameterName})<#else>${c.parameterName}</#if>, ${modelType}.class, ${c.targetParameterType}.class);
</#list>
<#list op.targetParams as tp>
<#if tp.holder>
        javax.xml.ws.Holder<${tp.javaClassName}> holder_${tp.name} = new javax.xml.ws.Holder<${tp.javaClassName}>(<#if tp.in>${tp.name}<#else>null</#if>);
</#if>
</#list>
        <#if hasReturn>${op.targetReturn.javaClassName} stubResult = </#if>port.${methodName}(<#list op.targetParams as tp><#if tp.holder>holder_${tp.name}<#else><#assign converted = false><#list conversions as c><#if c.parameterName == tp.name><#assign converted = true></#if></#list><#if converted>${stub.getConvertedInputName(tp.name)}<#else>${tp.name}</#if></#if><#sep>, </#sep></#list>);
<#if wrapped>
        ${op.outputsWrapperClassName} outputs = new ${op.outputsWrapperClassName}();
<#list outParams as tp>
<#if tp.operationOutput>
        outputs.set("${tp.name}", stubResult);
<#else>
        outputs.set("${tp.name}", holder_${tp.name}.value);
</#if>
</#list>
        return outputs;
<#elseif outParams?size == 1>
<#assign tp = outParams[0]>
<#if tp.operationOutput>
<#if primitiveWrappers[retType]?? || tp.javaClassName == retType>
        return stubResult;
<#else>
        return (${retType}) convert(stubResult, ${tp.javaClassName}.class, ${retType}.class);
</#if>
<#else>
        return holder_${tp.name}.value;
</#if>
</#if>
    }
<#if wrapped>

    /** The outputs of ${op.name}. */
    public static class ${op.outputsWrapperClassName} implements OutputsWrapper
    {
        private final java.util.Map<String, Object> m_values = new java.util.HashMap<String, Object>();

        public void set(String property, Object value)
        {
            m_values.put(property, value);
        }

        public Object get(String property)
        {
            return m_values.get(property);
        }
    }
</#if>
</#list>
}
