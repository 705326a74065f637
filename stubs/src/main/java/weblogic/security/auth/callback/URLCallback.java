/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.security.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Asks a callback handler for the URL of the server to sign on to.
 */
public class URLCallback implements Callback {

    private String m_url;

    public void setURL(String url) {
        m_url = url;
    }

    /** The URL the handler set, read by the login module. */
    public String getURL() {
        return m_url;
    }
}
