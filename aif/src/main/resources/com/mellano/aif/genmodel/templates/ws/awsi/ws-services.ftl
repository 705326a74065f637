<#-- The project's AWSI web services (ProjectLevelWSProvider): per WSProvider interface its descriptor and class. -->
<#assign services = ((aifproject.dependencies!{})["WSProvider"]!{})["interfaces"]![]>
<#assign attrs = aifproject.attributes>
<?xml version="1.0" encoding="UTF-8"?>
<ws-services splitWsdlFile="${(attrs.splitWsdlFile!false)?string}" generateSchemaPrefix="${(attrs.generateSchemaPrefix!false)?string}">
<#list services as intf>
<#assign intfPackage = utilsObjAIF.getPackageName(intf)>
  <service interface="${intf.id}" descriptor="${intf.id}_descriptor.xml"
           class="${intfPackage?has_content?then(intfPackage + ".ws." + intf.name, "ws." + intf.name)}"/>
</#list>
</ws-services>
