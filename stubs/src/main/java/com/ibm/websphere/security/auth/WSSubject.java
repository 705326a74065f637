/* Stand-in for the vendor library com.ibm.websphere (WebSphere Application Server; not the real product): written from how AIF calls it. */
package com.ibm.websphere.security.auth;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * Runs code as a signed-on subject.
 */
public final class WSSubject {

    private WSSubject() {
    }

    /** Runs the action with the subject as the current JAAS subject and returns its result. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object doAs(Subject subject, PrivilegedAction action) {
        return Subject.doAs(subject, action);
    }
}
