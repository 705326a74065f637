package com.mellano.awsi;

import static com.mellano.aif.ToolRun.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mellano.aif.provider.ConfigStartup;

/**
 * The AWSI runtime's properties from the node Aif/Awsi of AIF's configuration file, AIF being started by the first
 * call: the login controller and the registered user's password (here encrypted), as j_password.user.
 */
public class InitializerTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    @Test
    public void awsiPropertiesComeFromTheAwsiNodeOfTheConfiguration() throws Exception {
        // The config marks this value encrypted="true", and the expected property below is the
        // plain text, so this Base64 form is what getProperties is expected to turn back into
        // "s3cret".
        String password = Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8));
        File config = write(m_tmp.newFile("aif.xml"), "<AifProject>\n  <Aif>\n    <Awsi>\n"
                + "      <mellano.awsi.controller>com.acme.awsi.LoginController</mellano.awsi.controller>\n"
                + "      <username>saml:acme:Administrator</username>\n"
                + "      <password type=\"password\" encrypted=\"true\">" + password + "</password>\n"
                + "    </Awsi>\n  </Aif>\n</AifProject>\n");
        // Set before the Initializer is created, because AIF is started by the first call and
        // reads its configuration file from this property.
        System.setProperty(ConfigStartup.CONFIG_PATH_PN, config.getPath());

        Properties expected = new Properties();
        expected.put("mellano.awsi.controller", "com.acme.awsi.LoginController");
        // The username is not a property of its own; it becomes the suffix of the password key,
        // "j_password." plus the username.
        expected.put("j_password.saml:acme:Administrator", "s3cret");
        assertEquals(expected, new Initializer().getProperties());
    }
}
