<#-- Shared body of the parameter-block classes (ParamsBlockInputs.ftl, ParamsBlockResults.ftl): a serializable bean
     of the operation's inputs or outputs implementing consumer.OperationInputs/OperationResults (fromMap/toMap). -->
<#macro paramsBlock isInput>
<#assign pb = utilsObjAIF.getParamBlockInfo(operation, isInput, ctx)>
<#assign versioned = utilsObjAIF.isVersionedContext(ctx)>
<#if pb.packageName?has_content>
package ${pb.packageName};

</#if>
import java.util.HashMap;
import java.util.Map;

/**
 * The ${isInput?then("inputs", "results")} of the AIF operation ${pb.operName}.
<#if pb.hasJavadocVersion>
 * @version ${pb.javadocVersion}
</#if>
 */
public final class ${pb.className} implements com.mellano.aif.consumer.${pb.type}, mellano.core.mapping.Mappable, java.io.Serializable${utilsObjAIF.getVersionedParamBlockImpl(isInput, ctx)}
{
    private static final long serialVersionUID = ${pb.serialVersionUID};
<#if pb.hasVersion>
    public static final String __VERSION__ = "${pb.version}";
</#if>
<#list pb.parameters as p>
    /* The value of the '${p.name}' parameter<#if p.hasDescr>: ${p.description?replace("*/", "* /")}</#if> */
    private ${p.dataType} m_${p.name};
</#list>

    public ${pb.className}()
    {
    }

    public void fromMap(Map map)
    {
        if (map == null)
        {
            return;
        }
        Object value = null;
<#list pb.parameters as p>
        value = map.get("${p.name}");
<#if p.isPrimitive>
        if (value instanceof ${p.wrapperType})
        {
            m_${p.name} = ((${p.wrapperType}) value).${p.dataType}Value();
        }
<#else>
        if (value instanceof ${p.dataType})
        {
            m_${p.name} = (${p.dataType}) value;
        }
</#if>
</#list>
    }

    public Map toMap()
    {
        HashMap retMap = new HashMap();
<#list pb.parameters as p>
<#if p.isPrimitive>
        retMap.put("${p.name}", ${p.wrapperType}.valueOf(m_${p.name}));
<#else>
        retMap.put("${p.name}", m_${p.name});
</#if>
</#list>
        return retMap;
    }
<#list pb.parameters as p>

    public ${p.dataType} ${p.getterName}()
    {
        return m_${p.name};
    }

    public void ${p.setterName}(${p.dataType} value)
    {
        m_${p.name} = value;
    }
</#list>
<#if versioned>
<#-- versioned edition: converts to and from the generic (unversioned) types (VersioningHelper, as the versioned
     data types do); a parameter of versioned kind 0 (SIMPLE) is passed as it is -->
<#assign versionedTypes = utilsObjAIF.getVersionedDataTypes(pb, ctx)>
<#assign needsMap = false>
<#list pb.parameters as p><#if p.versionedKind != 0><#assign needsMap = true></#if></#list>

    private static com.mellano.aif.repository.VersioningHelper.ConversionMap newConversionMap()
    {
<#if pb.requiresConversionMap() && versionedTypes?has_content>
        return new ${versionedTypes[0]}().newConversionMap0();
<#else>
        return com.mellano.aif.repository.VersioningHelper.newConversionMap(new HashMap<String, String>());
</#if>
    }

    public Map<String, Object> toGenericMap()
    {
<#if needsMap>
        com.mellano.aif.repository.VersioningHelper.ConversionMap map = newConversionMap();
</#if>
        Map<String, Object> retMap = new HashMap<String, Object>();
<#list pb.parameters as p>
<#if p.versionedKind == 0>
        retMap.put("${p.name}", <#if p.isPrimitive>${p.wrapperType}.valueOf(m_${p.name})<#else>m_${p.name}</#if>);
<#else>
        retMap.put("${p.name}", com.mellano.aif.repository.VersioningHelper.toGenericObj(m_${p.name}, map));
</#if>
</#list>
        return retMap;
    }

    public void fromGenericMap(Map<String, Object> m)
    {
        if (m == null)
        {
            return;
        }
<#if needsMap>
        com.mellano.aif.repository.VersioningHelper.ConversionMap map = newConversionMap();
</#if>
        Object value = null;
<#list pb.parameters as p>
        value = m.get("${p.name}");
<#if p.versionedKind == 0>
<#if p.isPrimitive>
        if (value instanceof ${p.wrapperType})
        {
            m_${p.name} = ((${p.wrapperType}) value).${p.dataType}Value();
        }
<#else>
        m_${p.name} = (${p.dataType}) value;
</#if>
<#else>
        m_${p.name} = (${p.dataType}) com.mellano.aif.repository.VersioningHelper.fromGenericObj(value, map);
</#if>
</#list>
    }
<#if isInput>

    public void fillParams0(Object[] actualParams, Class<?>[] formalClasses)
    {
<#list pb.parameters as p>
        actualParams[${p?index}] = <#if p.isPrimitive>${p.wrapperType}.valueOf(m_${p.name})<#else>m_${p.name}</#if>;
        formalClasses[${p?index}] = ${p.dataType}.class;
</#list>
    }
<#else>

    public Object getGenericReturn0(Object retVal)
    {
<#if pb.parameters?size == 1 && pb.parameters[0].versionedKind != 0>
        return com.mellano.aif.repository.VersioningHelper.toGenericObj(retVal, newConversionMap());
<#else>
        return retVal;
</#if>
    }
</#if>
</#if>

    public String toString()
    {
        StringBuffer buf = new StringBuffer("${pb.qualifiedClassName}@");
        buf.append(Integer.toHexString(hashCode()) + " {");
<#list pb.parameters as p>
        buf.append("\n${p.name}=");
<#if p.isPrimitive>
        buf.append(m_${p.name});
<#elseif p.dataType?ends_with("[]")>
        buf.append(m_${p.name} == null ? "null" : java.util.Arrays.deepToString(new Object[] {m_${p.name}}));
<#else>
        buf.append(m_${p.name} == null ? "null" : m_${p.name}.toString());
</#if>
        buf.append(",");
</#list>
        buf.append("\n}");
        return buf.toString();
    }
}
</#macro>
