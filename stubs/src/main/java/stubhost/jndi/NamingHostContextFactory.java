/* Stand-in host (not a real product): the naming service of an EJB container, which can't be had here, kept in this JVM. */
package stubhost.jndi;

import java.net.ConnectException;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The JNDI initial context factory of {@link NamingHost}: the context reaches the host started at the
 * environment's {@code java.naming.provider.url} (a CommunicationException if there is none) and signs on with
 * {@code java.naming.security.principal}/{@code credentials} when they are given (an AuthenticationException if
 * the host doesn't know them). Lookups answer the host's bindings; "" gives the context itself.
 */
public class NamingHostContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        String url = (String) environment.get(Context.PROVIDER_URL);
        NamingHost host = NamingHost.at(url);
        if (host == null) {
            CommunicationException e = new CommunicationException("no naming host at " + url);
            e.setRootCause(new ConnectException("Connection refused: " + url));
            throw e;
        }
        Object principal = environment.get(Context.SECURITY_PRINCIPAL);
        if (principal != null) {
            Object credentials = environment.get(Context.SECURITY_CREDENTIALS);
            if (!host.authenticate(principal.toString(), credentials == null ? null : credentials.toString())) {
                throw new AuthenticationException("sign-on refused for user " + principal + " at " + url);
            }
        }
        return new HostContext(host, environment);
    }

    /** A context on a host: lookups only. */
    private static final class HostContext implements Context {

        private final NamingHost m_host;
        private final Hashtable<Object, Object> m_env;

        HostContext(NamingHost host, Hashtable<?, ?> environment) {
            m_host = host;
            m_env = new Hashtable<Object, Object>(environment);
        }

        @Override
        public Object lookup(String name) throws NamingException {
            if (name == null || name.isEmpty()) {
                return new HostContext(m_host, m_env);
            }
            if (NamingHost.at(m_host.getProviderUrl()) != m_host) {
                throw new CommunicationException("naming host " + m_host.getProviderUrl() + " has stopped");
            }
            return m_host.lookup(name);
        }

        @Override
        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        @Override
        public Hashtable<?, ?> getEnvironment() {
            return new Hashtable<Object, Object>(m_env);
        }

        @Override
        public Object addToEnvironment(String propName, Object propVal) {
            return m_env.put(propName, propVal);
        }

        @Override
        public Object removeFromEnvironment(String propName) {
            return m_env.remove(propName);
        }

        @Override
        public void close() {
        }

        @Override
        public String getNameInNamespace() {
            return "";
        }

        /**
         * All operations except lookup, lookupLink and the environment methods throw
         * OperationNotSupportedException in this stub, so nothing can be bound, listed, parsed or
         * composed through this context. A full JNDI provider implements bind, list, getNameParser
         * and composeName on its contexts.
         */
        private static NamingException unsupported() {
            return new OperationNotSupportedException("the stand-in naming host only looks up");
        }

        @Override
        public void bind(Name name, Object obj) throws NamingException {
            throw unsupported();
        }

        @Override
        public void bind(String name, Object obj) throws NamingException {
            throw unsupported();
        }

        @Override
        public void rebind(Name name, Object obj) throws NamingException {
            throw unsupported();
        }

        @Override
        public void rebind(String name, Object obj) throws NamingException {
            throw unsupported();
        }

        @Override
        public void unbind(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public void unbind(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public void rename(Name oldName, Name newName) throws NamingException {
            throw unsupported();
        }

        @Override
        public void rename(String oldName, String newName) throws NamingException {
            throw unsupported();
        }

        @Override
        public NamingEnumeration<javax.naming.NameClassPair> list(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public NamingEnumeration<javax.naming.NameClassPair> list(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public void destroySubcontext(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public void destroySubcontext(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public Context createSubcontext(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public Context createSubcontext(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public Object lookupLink(Name name) throws NamingException {
            return lookup(name);
        }

        @Override
        public Object lookupLink(String name) throws NamingException {
            return lookup(name);
        }

        @Override
        public NameParser getNameParser(Name name) throws NamingException {
            throw unsupported();
        }

        @Override
        public NameParser getNameParser(String name) throws NamingException {
            throw unsupported();
        }

        @Override
        public Name composeName(Name name, Name prefix) throws NamingException {
            throw unsupported();
        }

        @Override
        public String composeName(String name, String prefix) throws NamingException {
            throw unsupported();
        }
    }
}
