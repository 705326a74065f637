package com.mellano.aif.j2ee;

import mellano.core.CoreRuntimeException;

import com.mellano.aif.LStr;

/**
 *        Describes the J2ee Container provider.
 *        ContainerType.GENERIC should be used when no provider specific implementation
 *        is available.
 */
public enum ContainerType
{
    WebLogic,
    WebSphere,
    GENERIC;

    public static ContainerType parseContainerType(String containerTypeStr)
    {
        try
        {
            // Matching is exact and case-sensitive: "WebLogic" parses but "weblogic" fails. A null
            // string throws NullPointerException, which this catch does not convert.
            return valueOf(containerTypeStr);
        }
        catch(IllegalArgumentException e)
        {
            throw new CoreRuntimeException(LStr.make("expInvalidContainerType", containerTypeStr));
        }
    }
}
