/*
 * Binding of type JMS carrying an action that starts as SEND. The constructor sets the inherited
 * type field, isComplete reports true unconditionally, and toString adds the action and, when one
 * is attached, the service to the base text.
 */
package com.mellano.aif.datamodel;

/**
 * JmsBinding is a basic class.
 */
public class JmsBinding extends Binding {

    private static final long serialVersionUID = 117944949532085L;

    // the operation action type
    private JmsAction m_Action = JmsAction.SEND;

    /**
     * Create the basic JmsBinding
     */
    public JmsBinding() {
        super();
        m_Type = BindingType.JMS;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append("JmsBinding( " + super.toString());
        sb.append(",\n Action = " + m_Action);

        Service sv = getService();
        if (sv != null) {
            sb.append(",\n " + sv);
        }

        sb.append(")\n");

        return sb.toString();

    }
}
