<#-- WebSphere binding of the provider EJB(s): the JNDI name of each session bean of the ejb-jar.xml generated with it. -->
<#include "EjbModule.ftl">
<#assign ejbJar = utilsObjAIF.getEjbJarFileName(wrapper, ctx)>
<?xml version="1.0" encoding="UTF-8"?>
<ejbbnd:EJBJarBinding xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:ejbbnd="ejbbnd.xmi"
                      xmlns:ejb="ejb.xmi" xmi:id="EJBJarBinding_1">
  <ejbJar href="${ejbJar}#ejb-jar_ID"/>
<#list ejbInterfaces as intf>
  <ejbBindings xmi:id="${ejbName(intf)}_Bnd" jndiName="${utilsObjAIF.getJndiName(intf, ctx)}">
    <enterpriseBean xmi:type="ejb:Session" href="${ejbJar}#${ejbName(intf)}"/>
  </ejbBindings>
</#list>
</ejbbnd:EJBJarBinding>
