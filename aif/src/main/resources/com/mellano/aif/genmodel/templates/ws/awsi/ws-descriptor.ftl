<#-- AWSI web service descriptor <outdir>/ws/<interface id>_descriptor.xml (read by the AWSI WSBuilder that
     WsdlArtifactGenerator runs, and by awsi2jaxws): style, names, the service class (or EJB), extra classes and the
     operations' invocation styles. -->
<#include "AwsiNames.ftl">
<?xml version="1.0" encoding="UTF-8"?>
<ws-descriptor style="${attrs.wsStyle!"wrapped-document-literal"}"
               serviceName="${interface.name}Service" portType="${interface.name}"
               interfaceTargetNS="${attrs.targetNamespace!""}" typesTargetNS="${attrs.targetNamespace!""}"
<#if ejbService?has_content>
               remote="${ejbService.remoteClassName}" home="${ejbService.homeClassName}" jndi="${ejbService.jndiHomeLookupName}">
<#else>
               javaClass="${wsClass}">
</#if>
<#list (attrs.extraClasses!"")?split(";") as cls>
<#if cls?trim?has_content>
  <extraClass>${cls?trim}</extraClass>
</#if>
</#list>
<#list interface.operations as op>
  <operation name="${op.name}" invocationStyle="${op.attributes.invocationStyle!"request-response"}"/>
</#list>
</ws-descriptor>
