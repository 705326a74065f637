<#-- Mellano security descriptor of the provider EJB(s): each role (roleName of an interface or operation with
     hasRole) and the JNDI names of the EJBs that use it (AIFGenerationUtils.getUniqueEjbRoleNames). -->
<#include "EjbModule.ftl">
<?xml version="1.0" encoding="UTF-8"?>
<asm-roles>
<#list utilsObjAIF.getUniqueEjbRoleNames(wrapper, ctx) as role>
  <role name="${role.key}">
<#list role.value.jndiNames as jndi>
    <ejb jndi-name="${jndi}"/>
</#list>
  </role>
</#list>
</asm-roles>
