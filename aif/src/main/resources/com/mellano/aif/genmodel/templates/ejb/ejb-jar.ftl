<#-- EJB 2.1 deployment descriptor of the provider EJB(s): beans, security roles and method permissions from the
     roleName/hasRole attributes of interfaces and operations, container transactions. -->
<#include "EjbModule.ftl">
<?xml version="1.0" encoding="UTF-8"?>
<ejb-jar xmlns="http://java.sun.com/xml/ns/j2ee" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://java.sun.com/xml/ns/j2ee http://java.sun.com/xml/ns/j2ee/ejb-jar_2_1.xsd"
         version="2.1" id="ejb-jar_ID">
  <enterprise-beans>
<#list ejbInterfaces as intf>
    <session id="${ejbName(intf)}">
      <ejb-name>${ejbName(intf)}</ejb-name>
      <home>${utilsObjAIF.getHomeInterfaceClass(intf, ctx)}</home>
      <remote>${utilsObjAIF.getRemoteInterfaceClass(intf, ctx)}</remote>
      <ejb-class>${utilsObjAIF.getBeanImplementationClass(intf, ctx)}</ejb-class>
      <session-type>${intf.attributes.sessionType!"Stateless"}</session-type>
      <transaction-type>Container</transaction-type>
    </session>
</#list>
  </enterprise-beans>
  <assembly-descriptor>
<#assign allRoles = []>
<#list ejbInterfaces as intf><#list roleNames(intf) as r><#if !allRoles?seq_contains(r)><#assign allRoles = allRoles + [r]></#if></#list></#list>
<#list allRoles as r>
    <security-role>
      <role-name>${r}</role-name>
    </security-role>
</#list>
<#list ejbInterfaces as intf>
<#if (intf.attributes.hasRole!false)?string == "true" && (intf.attributes.roleName!"")?has_content>
    <method-permission>
      <role-name>${intf.attributes.roleName}</role-name>
      <method>
        <ejb-name>${ejbName(intf)}</ejb-name>
        <method-name>*</method-name>
      </method>
    </method-permission>
</#if>
<#list intf.operations as op>
<#if (op.attributes.hasRole!false)?string == "true" && (op.attributes.roleName!"")?has_content>
    <method-permission>
      <role-name>${op.attributes.roleName}</role-name>
      <method>
        <ejb-name>${ejbName(intf)}</ejb-name>
        <method-name>${op.name}</method-name>
      </method>
    </method-permission>
</#if>
</#list>
</#list>
<#list ejbInterfaces as intf>
    <container-transaction>
      <method>
        <ejb-name>${ejbName(intf)}</ejb-name>
        <method-name>*</method-name>
      </method>
      <trans-attribute>Required</trans-attribute>
    </container-transaction>
</#list>
  </assembly-descriptor>
</ejb-jar>
