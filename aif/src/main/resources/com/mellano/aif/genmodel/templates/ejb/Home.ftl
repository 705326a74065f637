<#-- Home interface of the provider EJB of an interface. -->
<#include "EjbNames.ftl">
<#if utilsObjAIF.getPackageName(homeClass)?has_content>
package ${utilsObjAIF.getPackageName(homeClass)};

</#if>
/**
 * Home interface of the EJB offering the AIF interface ${interface.id}.
 */
public interface ${utilsObjAIF.getShortClassName(homeClass)} extends javax.ejb.EJBHome
{
    public ${remoteClass} create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
