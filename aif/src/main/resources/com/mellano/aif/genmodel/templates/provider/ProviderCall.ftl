<#-- Macros of the provider templates (EJB bean, JAX-WS endpoint, AWSI web service class): a method per operation
     that passes its inputs to provider.ServiceProxy.executeOperation and returns the outputs. -->
<#include "/ws/jaxws/JavaTypes.ftl">
<#-- the fault classes a method of 'op' declares -->
<#function faultClasses op>
  <#local res = []>
  <#list op.faults as f><#if f.generateCheckedException><#local res = res + [f.exceptionClassName]></#if></#list>
  <#return res>
</#function>
<#-- "T1 p1, T2 p2" -->
<#macro params op><#list op.inputParameters as p>${p.dataType} ${p.name}<#sep>, </#sep></#list></#macro>
<#-- " throws F1, F2[, extra]" or "" -->
<#macro throwsClause op extra=""><#local all = faultClasses(op)><#if extra?has_content><#local all = all + [extra]></#if><#if all?has_content> throws <#list all as f>${f}<#sep>, </#sep></#list></#if></#macro>
<#-- statements: executes 'op' with the operation context in variable 'opContext' and returns its outputs;
     a failure other than a declared fault is wrapped into 'wrapper' (an unchecked exception class) -->
<#macro executeAndReturn op wrapper>
        java.util.Map inputs = new java.util.HashMap();
<#list op.inputParameters as p>
        inputs.put("${p.name}", ${boxExpr(p.name, p.dataType)});
</#list>
        java.util.Map outputs;
        try
        {
            outputs = com.mellano.aif.provider.ServiceProxy.executeOperation("${op.id}", inputs, opContext);
        }
        catch (Exception e)
        {
            <@rethrow op=op var="e" wrapper=wrapper/>
        }
<@returnOutputs op=op/>
</#macro>
<#-- statements: throws 'var' (an Exception, or a Throwable if throwable) as a declared fault, as itself if
     unchecked, else wrapped into 'wrapper' -->
<#macro rethrow op var wrapper throwable=false>
<#list faultClasses(op) as f>
            if (${var} instanceof ${f})
            {
                throw (${f}) ${var};
            }
</#list>
            if (${var} instanceof RuntimeException)
            {
                throw (RuntimeException) ${var};
            }
<#if throwable>
            if (${var} instanceof Error)
            {
                throw (Error) ${var};
            }
</#if>
            throw new ${wrapper}(${var});
</#macro>
<#-- statements: return the outputs (Map in variable 'outputs') as the method's return value -->
<#macro returnOutputs op>
<#local outs = op.outputParameters>
<#if outs?size == 1>
        return ${fromMapExpr("outputs", outs[0].name, outs[0].dataType)};
<#elseif outs?size gt 1>
        ${op.operationResultsClassName} results = new ${op.operationResultsClassName}();
        results.fromMap(outputs);
        return results;
</#if>
</#macro>
