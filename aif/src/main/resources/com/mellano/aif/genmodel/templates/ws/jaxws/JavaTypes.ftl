<#-- Helpers shared by the JAX-WS templates: Java primitive types and their wrappers. -->
<#assign primitiveWrappers = {"boolean": "Boolean", "byte": "Byte", "char": "Character", "short": "Short",
    "int": "Integer", "long": "Long", "float": "Float", "double": "Double"}>
<#assign primitiveDefaults = {"boolean": "false", "byte": "(byte) 0", "char": "'\\0'", "short": "(short) 0",
    "int": "0", "long": "0L", "float": "0f", "double": "0d"}>
<#-- the Java expression reading map entry 'key' of map 'map' as a value of 'type' -->
<#function fromMapExpr map key type>
  <#if primitiveWrappers[type]??>
    <#return "(" + map + ".get(\"" + key + "\") == null ? " + primitiveDefaults[type] + " : ((" + primitiveWrappers[type]
        + ") " + map + ".get(\"" + key + "\"))." + type + "Value())">
  </#if>
  <#return "(" + type + ") " + map + ".get(\"" + key + "\")">
</#function>
<#-- the Java expression boxing 'expr' of 'type' into an Object -->
<#function boxExpr expr type>
  <#if primitiveWrappers[type]??>
    <#return primitiveWrappers[type] + ".valueOf(" + expr + ")">
  </#if>
  <#return expr>
</#function>
