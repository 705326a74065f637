<#-- Inputs class of an AIF operation (operation.operationInputsClassName), see ParamsBlock.ftl. -->
<#include "ParamsBlock.ftl">
<@paramsBlock isInput=true/>
