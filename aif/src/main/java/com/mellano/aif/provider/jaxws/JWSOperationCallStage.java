/*
 * Names the stage of an operation call, which is passed to JaxWsController.onError.
 */
package com.mellano.aif.provider.jaxws;

public enum JWSOperationCallStage {
PRE_OPERATION,
ON_OPERATION,
POST_OPERATION;
}
