<#-- JAXB adapter of an "enum-like" class (a class whose instances are its public static final constants), used by
     awsi2jaxws (genmodel/EnumLikeAdapterGenerator) into <Class>Wrapper.java: the enum <Class>XML of the constant
     names and the XmlAdapter <Class>XmlAdapter between it and the class.
     Data: context (PostProcessingContextGenerationWrapper: apiType, enumLikeNames). -->
<#assign api = context.apiType>
<#assign simpleName = api.wrapperClassName>
<#assign className = api.packageName?has_content?then(api.packageName + "." + simpleName, simpleName)>
<#if api.packageName?has_content>
package ${api.packageName};

</#if>
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML binding of the enum-like class ${className}.
 */
public class ${simpleName}Wrapper
{
    /** The constants of ${simpleName} as they appear in XML. */
    @XmlType(name = "${simpleName}")
    @XmlEnum
    public enum ${simpleName}XML
    {
<#list context.enumLikeNames as name>
        ${name}<#sep>,</#sep>
</#list>
    }

    /** Use with @XmlJavaTypeAdapter(value = ${simpleName}Wrapper.${simpleName}XmlAdapter.class, type = ${simpleName}.class). */
    public static class ${simpleName}XmlAdapter extends XmlAdapter<${simpleName}XML, ${className}>
    {
        public ${className} unmarshal(${simpleName}XML value)
        {
            if (value == null)
            {
                return null;
            }
            switch (value)
            {
<#list context.enumLikeNames as name>
                case ${name}:
                    return ${className}.${name};
</#list>
                default:
                    return null;
            }
        }

        public ${simpleName}XML marshal(${className} value)
        {
            if (value == null)
            {
                return null;
            }
<#list context.enumLikeNames as name>
            if (value == ${className}.${name} || value.equals(${className}.${name}))
            {
                return ${simpleName}XML.${name};
            }
</#list>
            throw new IllegalArgumentException("Not a constant of ${className}: " + value);
        }
    }
}
