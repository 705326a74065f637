<#-- Results class of an AIF operation (operation.operationResultsClassName), see ParamsBlock.ftl. -->
<#include "ParamsBlock.ftl">
<@paramsBlock isInput=false/>
