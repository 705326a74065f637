<#-- JAX-WS endpoint of an interface's web service (artifact <service>_JAXWSSei): a @WebService class extending
     provider.jaxws.AifJws; each operation runs through the JaxWsController of the operation (JaxWsControllerFactory,
     default: attribute controllerName of the JAXWS artifact, else of the project) and provider.ServiceProxy.
     Attributes (JAXWS group): interfaceName, serviceName, targetNamespace, wsStyle, basedOn, annotationsList;
     per operation: invocationStyle, annotationsList. Model2Wsdl compiles this class and runs wsgen on it. -->
<#include "/provider/ProviderCall.ftl">
<#assign attrs = interface.attributes>
<#assign seiClass = utilsObjAIF.getSeiClassName(interface, ctx)>
<#assign style = utilsObjAIF.parseWSStyle(attrs.wsStyle!"wrapped-document-literal")>
<#assign controller = (attrs.controllerName!"")?has_content?then(attrs.controllerName, utilsObjAIF.getProjectAttributeValue(ctx, "controllerName", "")?string)>
<#assign basedOn = attrs.basedOn!"">
<#if basedOn?has_content && basedOn != "Implementation Service">
<#assign implOverride = utilsObjAIF.getBasedOnServiceName(basedOn)>
<#else>
<#assign implOverride = "null">
</#if>
package ${utilsObjAIF.getPackageName(seiClass)};

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;

import com.mellano.aif.provider.OperationContext;
import com.mellano.aif.provider.jaxws.AifJws;
import com.mellano.aif.provider.jaxws.JWSOperationCallStage;
import com.mellano.aif.provider.jaxws.JaxWsController;
import com.mellano.aif.provider.jaxws.JaxWsControllerFactory;

/**
 * JAX-WS endpoint of the AIF interface ${interface.id}.
 */
@WebService(name = "${attrs.interfaceName!interface.name}", serviceName = "${attrs.serviceName!(interface.name + "Service")}",
            targetNamespace = "${attrs.targetNamespace!utilsObjAIF.getWsNamespace(interface, ctx, true)}")
@SOAPBinding(style = SOAPBinding.Style.${style.style!"DOCUMENT"}, use = SOAPBinding.Use.${style.use!"LITERAL"},
             parameterStyle = SOAPBinding.ParameterStyle.${style.parameterStyle})
${interface.getCustomAnnotations(attrs.annotationsList!"")}public class ${utilsObjAIF.getShortClassName(seiClass)} extends AifJws
{
    private static final String DEFAULT_CONTROLLER = <#if controller?has_content>"${controller}"<#else>null</#if>;

    @Resource
    private WebServiceContext wsContext;
<#list interface.operations as op>
<#assign oneWay = (op.attributes.invocationStyle!"") == "one-way" && op.returnType == "void" && !faultClasses(op)?has_content>

    @WebMethod(operationName = "${op.name}")
<#if oneWay>
    @javax.jws.Oneway
</#if>
<#if op.returnType != "void">
    @WebResult(name = "${op.returnName}")
</#if>
    ${op.getCustomAnnotations(op.attributes.annotationsList!"")}public ${op.returnType} ${op.name}(<#list op.inputParameters as p>@WebParam(name = "${p.name}") ${p.dataType} ${p.name}<#sep>, </#sep></#list>)<@throwsClause op=op/>
    {
        String opId = "${op.id}";
        OperationContext opContext = new OperationContext();
        opContext.setSecurityToken(getToken(wsContext));
<#if implOverride != "null">
        opContext.setImplementationServiceOverride(${implOverride});
</#if>
        java.util.Map inputs = new java.util.HashMap();
<#list op.inputParameters as p>
        inputs.put("${p.name}", ${boxExpr(p.name, p.dataType)});
</#list>
        java.util.Map outputs = null;
        JaxWsController controller = JaxWsControllerFactory.getController(opId, DEFAULT_CONTROLLER);
        JWSOperationCallStage stage = JWSOperationCallStage.PRE_OPERATION;
        try
        {
            if (controller != null)
            {
                controller.preExecute(wsContext, opContext, opId, inputs);
            }
            stage = JWSOperationCallStage.ON_OPERATION;
            outputs = com.mellano.aif.provider.ServiceProxy.executeOperation(opId, inputs, opContext);
            stage = JWSOperationCallStage.POST_OPERATION;
            if (controller != null)
            {
                controller.postExecute(wsContext, opContext, opId, inputs, outputs);
            }
        }
        catch (Throwable t)
        {
            Throwable error = t;
            if (controller != null)
            {
                Throwable replaced = controller.onError(wsContext, opContext, opId, inputs, outputs, t, stage);
                if (replaced != null)
                {
                    error = replaced;
                }
            }
            <@rethrow op=op var="error" wrapper="WebServiceException" throwable=true/>
        }
<@returnOutputs op=op/>
    }
</#list>
}
