package com.mellano.aif.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.provider.ConfigStartup;

public class JmxConfigInfoTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void jmxSettingsAreReadFromTheConfigurationFileFollowingTheConnectionReference() throws Exception {
        File config = m_tmp.newFile("aif-config.xml");
        Files.write(config.toPath(), ("<AifProject><Aif>"
                + "<Connections><JmxConn><Name>AdminServer</Name><ProviderUrl>t3://127.0.0.1:7001</ProviderUrl>"
                + "<ProxyUsername>weblogic</ProxyUsername></JmxConn></Connections>"
                + "<Jmx><Enabled type='boolean'>true</Enabled><ServerType>WebLogic</ServerType>"
                + "<ServiceUrl>service:jmx:t3://127.0.0.1:7001</ServiceUrl>"
                + "<Connection type='reference'>../../Connections/JmxConn</Connection></Jmx>"
                + "</Aif></AifProject>").getBytes("UTF-8"));
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());
        ConfigStartup.init();

        JmxConfigInfo info = JmxConfigInfo.get();
        assertTrue(info.isEnabled());
        assertEquals("WebLogic", info.getServerType());
        assertEquals("t3://127.0.0.1:7001", info.getProviderUrl());
        assertEquals("weblogic", info.getProxyUser());
    }
}
