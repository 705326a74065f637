/* Stand-in host (not a real product): the naming service of an EJB container, which can't be had here, kept in this JVM. */
package stubhost.jndi;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.function.Supplier;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

/**
 * The container side of an EJB 2.x stateless session bean: {@link #home} makes the home object to bind in a
 * {@link NamingHost}. Its create methods return the component object (the create method's return type, an
 * EJBObject or EJBLocalObject interface), which calls the method of the same name and parameter types on a bean
 * made by the factory; an exception the bean throws reaches the caller as it is. getEJBHome/getEJBLocalHome,
 * getHandle, remove and isIdentical are answered by the container.
 */
public final class StatelessBean {

    private StatelessBean() {
    }

    /** The home object of the home interface, making its beans with the factory. */
    public static <H> H home(Class<H> homeInterface, Supplier<?> beanFactory) {
        Object[] home = new Object[1];
        home[0] = Proxy.newProxyInstance(homeInterface.getClassLoader(), new Class<?>[] {homeInterface},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("create")) {
                        return component(method.getReturnType(), home[0], beanFactory.get());
                    }
                    return container(proxy, method, args, home[0]);
                });
        return homeInterface.cast(home[0]);
    }

    private static Object component(Class<?> componentInterface, Object home, Object bean) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass().getName().startsWith("javax.ejb.")
                    || method.getDeclaringClass() == Object.class) {
                return container(proxy, method, args, home);
            }
            Method target = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
            try {
                return target.invoke(bean, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        };
        return Proxy.newProxyInstance(componentInterface.getClassLoader(), new Class<?>[] {componentInterface}, handler);
    }

    private static Object container(Object proxy, Method method, Object[] args, Object home) throws RemoteException {
        switch (method.getName()) {
            case "getEJBHome":
            case "getEJBLocalHome":
                return home;
            case "getHandle":
                return new LocalHandle((EJBObject) proxy);
            case "remove":
                return null;
            case "isIdentical":
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "StatelessBean[" + proxy.getClass().getInterfaces()[0].getName() + "]";
            default:
                throw new RemoteException(method.getName() + " is not supported by the stand-in container");
        }
    }

    /** A handle that gives the component object back within this JVM. */
    private static final class LocalHandle implements Handle, Serializable {
        private static final long serialVersionUID = 1L;
        private final transient EJBObject m_object;

        LocalHandle(EJBObject object) {
            m_object = object;
        }

        @Override
        public EJBObject getEJBObject() {
            return m_object;
        }
    }
}
