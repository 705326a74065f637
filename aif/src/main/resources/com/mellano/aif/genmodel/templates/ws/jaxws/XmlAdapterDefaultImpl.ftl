<#-- XML type <Class>XmlType with a JAXB adapter for a class that had a custom AWSI serializer (awsi2jaxws,
     genmodel/xmladapter/XmlAdapterAPIClassGenerator): a bean of the class's properties and the nested XmlAdapter
     "Adapter" copying them. Data: apiClass (APITypeGenerationWrapper: packageName, wrapperClassName,
     javaBeanProperties, readMethodsDesc, writeMethodsDescs). -->
<#assign simpleName = apiClass.wrapperClassName>
<#assign className = apiClass.packageName?has_content?then(apiClass.packageName + "." + simpleName, simpleName)>
<#assign xmlTypeName = utilsObjAIF.getShortClassName(simpleName) + "XmlType">
<#if apiClass.packageName?has_content>
package ${apiClass.packageName};

</#if>
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML form of ${className}: holds its properties; bind the class with
 * {@code @XmlJavaTypeAdapter(${xmlTypeName}.Adapter.class)}.
 */
@XmlType(name = "${utilsObjAIF.getShortClassName(simpleName)}")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ${xmlTypeName}
{
<#list apiClass.javaBeanProperties as pd>
    private ${pd.propertyType.canonicalName} m_${pd.name};
</#list>
<#list apiClass.javaBeanProperties as pd>

    public ${pd.propertyType.canonicalName} get${pd.name?cap_first}()
    {
        return m_${pd.name};
    }

    public void set${pd.name?cap_first}(${pd.propertyType.canonicalName} value)
    {
        m_${pd.name} = value;
    }
</#list>

    /** Converts between ${className} and its XML form. */
    public static class Adapter extends XmlAdapter<${xmlTypeName}, ${className}>
    {
        /** Creates the instance unmarshal fills; override for a class without a public no-argument constructor. */
        protected ${className} createInstance(${xmlTypeName} value) throws Exception
        {
            return ${className}.class.getDeclaredConstructor().newInstance();
        }

        public ${className} unmarshal(${xmlTypeName} value) throws Exception
        {
            if (value == null)
            {
                return null;
            }
            ${className} result = createInstance(value);
<#list apiClass.writeMethodsDescs as pd>
            result.${pd.writeMethod.name}(value.get${pd.name?cap_first}());
</#list>
            return result;
        }

        public ${xmlTypeName} marshal(${className} value) throws Exception
        {
            if (value == null)
            {
                return null;
            }
            ${xmlTypeName} result = new ${xmlTypeName}();
<#list apiClass.readMethodsDesc as pd>
            result.set${pd.name?cap_first}(value.${pd.readMethod.name}());
</#list>
            return result;
        }
    }
}
