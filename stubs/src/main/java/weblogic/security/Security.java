/* Stand-in for the vendor library weblogic (WebLogic Server; not the real product): written from how AIF calls it. */
package weblogic.security;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs code as a signed-on subject.
 */
public final class Security {

    private Security() {
    }

    /** Runs the action with the subject as the current JAAS subject and returns its result. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object runAs(Subject subject, PrivilegedAction action) {
        return Subject.doAs(subject, action);
    }
}
