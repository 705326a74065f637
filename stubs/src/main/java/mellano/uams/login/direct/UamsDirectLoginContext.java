/* Stand-in for the maker's library mellano.uams (not the real product): written from how AIF calls it. */
package mellano.uams.login.direct;

/**
 * The result of a successful direct login: the ticket issued for it.
 */
public class UamsDirectLoginContext {

    private final String m_ticket;

    public UamsDirectLoginContext(String ticket) {
        m_ticket = ticket;
    }

    public String getTicket() {
        return m_ticket;
    }
}
