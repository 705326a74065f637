<#-- Remote interface of the provider EJB of an interface: one method per operation. -->
<#include "/provider/ProviderCall.ftl">
<#include "EjbNames.ftl">
<#if utilsObjAIF.getPackageName(remoteClass)?has_content>
package ${utilsObjAIF.getPackageName(remoteClass)};

</#if>
/**
 * Remote interface of the EJB offering the AIF interface ${interface.id}.
 */
public interface ${utilsObjAIF.getShortClassName(remoteClass)} extends javax.ejb.EJBObject
{
<#list interface.operations as op>
    /** Executes the AIF operation ${op.id}. */
    public ${op.returnType} ${op.name}(<@params op/>)<@throwsClause op=op extra="java.rmi.RemoteException"/>;
<#sep>

</#sep>
</#list>
}
