<#-- Custom adapter calling a POJO method for one AIF operation (genmodel/CustomAdapterGenerator, used by java2jaxws).
     Data: operation (OperationGenerationWrapper; targetMethodName = the POJO method, empty if it is the operation
     name), pojoCls (the POJO class), implFactoryCls (an ImplFactory class or null), custAdapClsName (class name). -->
<#include "JavaTypes.ftl">
<#assign opPackage = operation.id?keep_before_last(".")?keep_before_last(".")>
<#assign adapterPackage = opPackage?has_content?then(opPackage + ".adapters", "adapters")>
<#assign pojoName = pojoCls.name?replace("$", ".")>
<#assign methodName = operation.targetMethodName?has_content?then(operation.targetMethodName, operation.name)>
<#assign inputs = operation.inputParameters>
<#assign outputs = operation.outputParameters>
package ${adapterPackage};

import java.util.HashMap;
import java.util.Map;

import mellano.core.CoreSession;

import com.mellano.aif.consumer.CustomAdapter;
import com.mellano.aif.consumer.OperationInputs;
import com.mellano.aif.consumer.OperationResults;

/**
 * Custom adapter of the AIF operation ${operation.id}: calls ${pojoName}.${methodName}.
 */
public class ${custAdapClsName} extends CustomAdapter
{
    public void execute(CoreSession coreSess, OperationInputs inputs, OperationResults results) throws Exception
    {
        Map in = inputs == null ? new HashMap() : inputs.toMap();
        if (in == null)
        {
            in = new HashMap();
        }
<#if implFactoryCls??>
        ${pojoName} impl = (${pojoName}) com.mellano.aif.tools.java2jaxws.ImplFactory.getInstance(${implFactoryCls.name?replace("$", ".")}.class)
            .getImplObject(${pojoName}.class, coreSess, inputs, results);
<#else>
        ${pojoName} impl = new ${pojoName}();
</#if>
<#if outputs?size == 1>
        ${outputs[0].dataType} ret = impl.${methodName}(<#list inputs as p>${fromMapExpr("in", p.name, p.dataType)}<#sep>, </#sep></#list>);
        if (results != null)
        {
            Map out = new HashMap();
            out.put("${outputs[0].name}", ${boxExpr("ret", outputs[0].dataType)});
            results.fromMap(out);
        }
<#elseif outputs?size gt 1>
        ${operation.operationResultsClassName} ret = impl.${methodName}(<#list inputs as p>${fromMapExpr("in", p.name, p.dataType)}<#sep>, </#sep></#list>);
        if (results != null && ret != null)
        {
            results.fromMap(ret.toMap());
        }
<#else>
        impl.${methodName}(<#list inputs as p>${fromMapExpr("in", p.name, p.dataType)}<#sep>, </#sep></#list>);
</#if>
    }
}
