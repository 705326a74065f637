/*
 * Runs a privileged action in-process while a temporary SecurityManager turns System.exit into a
 * CheckExitException and lets every other check pass. exec installs that manager and redirects
 * System.out and System.err into a buffer; its finally block restores the streams and the original
 * manager and prints what was captured. These are process-wide settings, so concurrent callers
 * would see each other's manager and streams.
 */
package com.mellano.aif.util;

import mellano.core.logging.LogLevel;
import mellano.core.logging.Logger;

import com.mellano.aif.LStr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Security manager based execution helper service 
 */
public class SecurityUtil {

    protected static final Logger logger = 
            Logger.getLogger(SecurityUtil.class.getName());
    
    public static void execWithoutSystemExit(PrivilegedExceptionAction action) {
        SecurityUtil.LocalSecurityManager.exec(action);
    }
    
    /**
     * Allows every permission and package access, and throws from checkExit so that System.exit
     * unwinds the caller's stack instead of halting the JVM.
     */
    public static class LocalSecurityManager extends SecurityManager {
        public LocalSecurityManager(){}
        public void checkPermission(Permission perm) {
            //do nothing, allow everything
        }
        public void checkExit(int status) { 
            // turn System.exit into an exception
            throw new CheckExitException(status); 
        }
        public void checkPackageAccess(String pkg) {
            //do nothing, allow everything
        }
        /**
         * An exit signal that arrives wrapped in an InvocationTargetException is tolerated when
         * its status is 0; any other failure surfaced through PrivilegedActionException is logged
         * and rethrown as a RuntimeException.
         */
        public static void exec(PrivilegedExceptionAction action) {
            SecurityManager origSM = System.getSecurityManager();
            PrintStream stdout = System.out,
                stderr = System.err;

            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            PrintStream os = new PrintStream(buff);
            System.setErr(os);
            System.setOut(os);

            try {
                SecurityManager localSM = new LocalSecurityManager();
                System.setSecurityManager(localSM);
                try {
                    // Runtime exceptions thrown by the action, including a CheckExitException
                    // raised directly rather than through Method.invoke, are not caught here and
                    // propagate after the finally block restores the original state.
                    AccessController.doPrivileged(action);
                }
                catch (PrivilegedActionException e) {
                    Exception exp = e.getException();
                    // Method.invoke wraps the invoked code's exceptions in
                    // InvocationTargetException, so the exit signal is looked for as its target.
                    if (exp != null && (exp instanceof InvocationTargetException)) {
                        Throwable target = 
                            ((InvocationTargetException)exp).getTargetException();
                        if (target == null || !(target instanceof CheckExitException)) {
                            //print error and throw exc
                            logger.log(LogLevel.SEVERE, LStr.make("expPriviligedAction"), target);
                            throw new RuntimeException("Action execution has failed:", target != null ? target : exp);
                        }
                        // A System.exit with status 0 is tolerated,
                        // only a non-zero status is treated as a failure
                        if (((CheckExitException)target).getStatus() != 0) {
                            logger.log(LogLevel.SEVERE, LStr.make("expPriviligedAction"), target);
                            throw new RuntimeException("Action execution has failed:", target);
                        }
                    } 
                    else {
                        // System.err is still redirected at this point, so this stack trace lands
                        // in the buffer that is printed at the end.
                        e.printStackTrace();
                        logger.log(LogLevel.DEBUG, LStr.make("expPriviligedAction"), e.getException());
                        throw new RuntimeException("Action execution has failed:", e.getException());
                    }
                }
            }
            finally {
                System.err.flush();
                System.out.flush();
                System.setErr(stderr);
                System.setOut(stdout);
                // The captured output is printed only after the real streams are back, so it
                // appears as one block once the action has finished.
                System.out.println(buff.toString());
                System.setSecurityManager(origSM);
            }
        }
    }

    /**
     * Carries the status passed to System.exit from checkExit back to exec, which accepts only 0.
     */
    public static class CheckExitException extends SecurityException {
        private int status;
        public CheckExitException(int status) {
            super();
            this.status = status;
        }
        public int getStatus() {
            return status;
        }
    }
}
