<#-- WebLogic deployment descriptor of the provider EJB(s): JNDI names (jndiName attribute) and role assignments. -->
<#include "EjbModule.ftl">
<?xml version="1.0" encoding="UTF-8"?>
<weblogic-ejb-jar xmlns="http://xmlns.oracle.com/weblogic/weblogic-ejb-jar">
<#list ejbInterfaces as intf>
  <weblogic-enterprise-bean>
    <ejb-name>${ejbName(intf)}</ejb-name>
    <jndi-name>${utilsObjAIF.getJndiName(intf, ctx)}</jndi-name>
  </weblogic-enterprise-bean>
</#list>
<#list utilsObjAIF.getUniqueEjbRoleNames(wrapper, ctx) as role>
  <security-role-assignment>
    <role-name>${role.key}</role-name>
    <principal-name>${role.key}</principal-name>
  </security-role-assignment>
</#list>
</weblogic-ejb-jar>
