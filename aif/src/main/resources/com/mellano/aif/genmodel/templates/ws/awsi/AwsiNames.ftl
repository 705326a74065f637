<#-- Names of the AWSI web service of an interface: the class <package>.ws.<Name> (VersioningHelper's WS class) and
     the EJB service it is based on (attribute basedOn: "POJO" or an EJB service name). -->
<#assign attrs = interface.attributes>
<#assign intfPackage = utilsObjAIF.getPackageName(interface)>
<#assign wsClass = intfPackage?has_content?then(intfPackage + ".ws." + interface.name, "ws." + interface.name)>
<#assign basedOn = (attrs.basedOn!"POJO")?string>
<#assign ejbService = "">
<#list interface.services as svc>
<#if svc.name == basedOn && svc.remoteClassName??>
<#assign ejbService = svc>
</#if>
</#list>
