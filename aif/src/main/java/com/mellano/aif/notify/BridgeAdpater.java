package com.mellano.aif.notify;

/**
 * Alternate name for the {@link BridgeAdapter}.
 */
public class BridgeAdpater extends BridgeAdapter
{
}
