/* Stand-in for the maker's library mellano.awsi.generator (not the real product): written from how AIF calls it. */
package mellano.awsi.generator;

/**
 * Settings of one operation of the service (element operation).
 */
public class OperationDescriptor {

    private final int m_invocationStyle;

    /** invocationStyle: 0 request-response, 1 callback, 2 one-way. */
    OperationDescriptor(int invocationStyle) {
        m_invocationStyle = invocationStyle;
    }

    /** 0 for request-response, 1 for callback, 2 for one-way. */
    public int getInvocationStyle() {
        return m_invocationStyle;
    }
}
