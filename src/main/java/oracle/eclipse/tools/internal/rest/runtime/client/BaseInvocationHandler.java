package oracle.eclipse.tools.internal.rest.runtime.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that lets subclasses answer their own methods in doInvoke; toString, equals and
 * hashCode that doInvoke does not know go to invokeBasicMethod, any other method is unsupported.
 */
public abstract class BaseInvocationHandler implements InvocationHandler {

    /**
     * Returned by doInvoke for a method it does not handle.
     */
    protected static final Object UNKNOWN_METHOD = new Object();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = doInvoke(proxy, method, args);
        } catch (InvocationTargetException e) {
            // a reflective call inside doInvoke reaches the caller with its own exception
            throw e.getCause();
        }
        if (result != UNKNOWN_METHOD) {
            return result;
        }
        OEPEUtil.BasicMethodType methodType = OEPEUtil.getBasicMethodType(method);
        if (methodType != null) {
            return invokeBasicMethod(methodType, proxy, method, args);
        }
        throw new UnsupportedOperationException(String.format("Unsupported method '%s'", method));
    }

    protected abstract Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable;

    /**
     * By default: identity equality, identity hash code and a plain toString.
     */
    protected Object invokeBasicMethod(OEPEUtil.BasicMethodType methodType, Object proxy, Method method, Object[] args)
            throws Throwable {
        switch (methodType) {
        case EQUALS:
            return proxy == args[0];
        case HASH_CODE:
            return System.identityHashCode(proxy);
        default:
            return proxy.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
        }
    }
}
