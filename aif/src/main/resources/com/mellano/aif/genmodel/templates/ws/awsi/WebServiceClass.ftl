<#-- The class the AWSI web service of an interface offers (<package>.ws.<Name>, named as javaClass in the AWSI
     descriptor): each method executes its AIF operation through provider.ServiceProxy; a web service based on an EJB
     service has that service as the implementation service. -->
<#include "/provider/ProviderCall.ftl">
<#include "AwsiNames.ftl">
package ${utilsObjAIF.getPackageName(wsClass)};

import com.mellano.aif.provider.OperationContext;

/**
 * Web service class of the AIF interface ${interface.id}.
 */
public class ${interface.name}
{
    public ${interface.name}()
    {
    }

    /* the operation context of a call */
    private OperationContext createOperationContext()
    {
        OperationContext opContext = new OperationContext();
        opContext.setSecurityToken("no-password");
<#if ejbService?has_content>
        opContext.setImplementationServiceOverride("${ejbService.name}");
</#if>
        return opContext;
    }
<#list interface.operations as op>

    /** Executes the AIF operation ${op.id}. */
    public ${op.returnType} ${op.name}(<@params op/>)<@throwsClause op=op/>
    {
        OperationContext opContext = createOperationContext();
<@executeAndReturn op=op wrapper="RuntimeException"/>
    }
</#list>
}
