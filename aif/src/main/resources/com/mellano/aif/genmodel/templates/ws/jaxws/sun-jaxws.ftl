<#-- JAX-WS RI endpoint list (WEB-INF/sun-jaxws.xml) of the project's JAX-WS endpoints (JAXWSSei artifacts). -->
<#assign endpoints = ((aifproject.dependencies!{})["JAXWSSei"]!{})["interfaces"]![]>
<?xml version="1.0" encoding="UTF-8"?>
<endpoints xmlns="http://java.sun.com/xml/ns/jax-ws/ri/runtime" version="2.0">
<#list endpoints as intf>
<#assign serviceName = intf.attributes.serviceName!(intf.name + "Service")>
  <endpoint name="${intf.id}" implementation="${utilsObjAIF.getSeiClassName(intf, ctx)}" url-pattern="/${serviceName}"/>
</#list>
</endpoints>
