package com.mellano.aif.notify;

import mellano.core.ConfigurationException;

import com.mellano.config.CNode;

/**
 * Interface to be implemented by custom AIF configurations.
 */
public interface CustomAIFConfig
{
    /**
     * Initializes this instance with configuration parameters from the specified
     * configuration node.
     *
     * @param configNode The instance configuration node.
     *
     * @throws ConfigurationException If the configuration information is incomplete or invalid.
     */
    public void read(CNode configNode)
      throws ConfigurationException;
}
