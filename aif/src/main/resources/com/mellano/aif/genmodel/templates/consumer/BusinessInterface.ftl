<#-- Business interface of an AIF interface: a Java interface extending consumer.BusinessInterface, one method per
     operation; ServiceContext.createBusinessInterface proxies it (INTERFACE_ID, __VERSION__, @ParameterNames). -->
<#assign bi = utilsObjAIF.getBusinessInterfaceInfo(interface, ctx)>
<#if bi.packageName?has_content>
package ${bi.packageName};

</#if>
/**
<#if bi.hasDescr>
 * ${bi.description}
<#else>
 * Business interface of the AIF interface ${interface.id}.
</#if>
<#if bi.hasJavadocVersion>
 * @version ${bi.javadocVersion}
</#if>
 */
public interface ${bi.className} extends com.mellano.aif.consumer.BusinessInterface
{
    public static final String INTERFACE_ID = "${interface.id}";
<#if bi.hasVersion>
    public static final String __VERSION__ = "${bi.version}";
</#if>
<#list bi.operations?sort_by("name") as op>

    /**
<#if op.hasDescr>
     * ${op.description}
<#else>
     * Executes the AIF operation ${op.aifId}.
</#if>
<#list op.inputs as p>
     * @param ${p.name} <#if p.hasDescr>${p.description}<#else>the ${p.name} input</#if>
</#list>
<#if op.returnType != "void">
     * @return <#if op.outputs?size == 1>the ${op.outputs[0].name} output<#else>the outputs of the operation</#if>
</#if>
<#list op.op.faults as f>
<#if f.generateCheckedException>
     * @throws ${utilsObjAIF.getVersionedName(f, ctx)} <#if f.description?has_content>${f.description}<#else>${f.name}</#if>
</#if>
</#list>
<#if op.isDeprecated>
     * @deprecated<#if op.hasDepSinceRelease> since ${op.depSinceRelease}</#if><#if op.hasDepDescription> ${op.depDescription}</#if>
</#if>
     */
<#if op.isDeprecated>
    @Deprecated
</#if>
    ${op.paramterNamesAttachment}
    ${op.op.getSignature(utilsObjAIF.isVersionedContext(ctx), ctx)};
</#list>
}
