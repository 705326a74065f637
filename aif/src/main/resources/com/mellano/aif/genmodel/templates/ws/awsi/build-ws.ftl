<#-- Ant script <outdir>/ws/build-ws.xml (ProjectLevelWSProviderANTScript) running the AWSI WSBuilder on the
     descriptor of each WSProvider interface, as WsdlArtifactGenerator does: -r descriptor -d <outdir>/ws -wo. -->
<#assign services = ((aifproject.dependencies!{})["WSProvider"]!{})["interfaces"]![]>
<#assign attrs = aifproject.attributes>
<?xml version="1.0" encoding="UTF-8"?>
<project name="aif-ws" default="wsdl" basedir=".">
  <!-- the class path holding the AWSI generator and the web service classes: ant -Daif.classpath=... -->
  <property name="aif.classpath" value=""/>
  <property name="splitWsdlFile" value="${(attrs.splitWsdlFile!false)?string}"/>
  <property name="generateSchemaPrefix" value="${(attrs.generateSchemaPrefix!false)?string}"/>
  <target name="wsdl">
<#list services as intf>
    <java classname="mellano.awsi.generator.WSBuilder" fork="true" failonerror="true"
          classpath="<#noparse>${aif.classpath}</#noparse>">
      <arg value="-r"/>
      <arg file="${intf.id}_descriptor.xml"/>
      <arg value="-d"/>
      <arg file="."/>
      <arg value="-wo"/>
    </java>
</#list>
  </target>
</project>
