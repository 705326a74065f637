<#-- The EJB interfaces a descriptor describes: the interface generated, or at project level every interface with a
     selected ProjectLevelEJB artifact (the interfaces of the project data, with the attributes of their EJB group). -->
<#if aifproject??>
<#assign wrapper = aifproject>
<#assign ejbInterfaces = aifproject.interfaces>
<#else>
<#assign wrapper = interface>
<#assign ejbInterfaces = [interface]>
</#if>
<#function ejbName intf><#return intf.id?replace(".", "_")></#function>
<#-- the role names of an interface and of its operations -->
<#function roleNames intf>
  <#local res = []>
  <#if (intf.attributes.hasRole!false)?string == "true" && (intf.attributes.roleName!"")?has_content>
    <#local res = res + [intf.attributes.roleName]>
  </#if>
  <#list intf.operations as op>
    <#if (op.attributes.hasRole!false)?string == "true" && (op.attributes.roleName!"")?has_content && !res?seq_contains(op.attributes.roleName)>
      <#local res = res + [op.attributes.roleName]>
    </#if>
  </#list>
  <#return res>
</#function>
