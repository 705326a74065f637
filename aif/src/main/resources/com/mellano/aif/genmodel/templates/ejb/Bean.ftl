<#-- Session bean of the provider EJB of an interface: each method executes its AIF operation through
     provider.ServiceProxy with the caller's name as security token. -->
<#include "/provider/ProviderCall.ftl">
<#include "EjbNames.ftl">
<#if utilsObjAIF.getPackageName(beanClass)?has_content>
package ${utilsObjAIF.getPackageName(beanClass)};

</#if>
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import com.mellano.aif.provider.OperationContext;

/**
 * ${interface.attributes.sessionType!"Stateless"} session bean offering the AIF interface ${interface.id}.
 */
public class ${utilsObjAIF.getShortClassName(beanClass)} implements SessionBean
{
    private static final long serialVersionUID = ${utilsObjAIF.getSerialVersionUID(beanClass)?c}L;

    private SessionContext m_context;

    public void ejbCreate()
    {
    }

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    public void ejbRemove()
    {
    }

    public void setSessionContext(SessionContext context)
    {
        m_context = context;
    }

    /* the operation context of a call: the caller's name is the security token */
    private OperationContext createOperationContext()
    {
        OperationContext opContext = new OperationContext();
        String token = "no-password";
        if (m_context != null && m_context.getCallerPrincipal() != null)
        {
            token = m_context.getCallerPrincipal().getName();
        }
        opContext.setSecurityToken(token);
        return opContext;
    }
<#list interface.operations as op>

    /** Executes the AIF operation ${op.id}. */
    public ${op.returnType} ${op.name}(<@params op/>)<@throwsClause op=op/>
    {
        OperationContext opContext = createOperationContext();
<@executeAndReturn op=op wrapper="EJBException"/>
    }
</#list>
}
