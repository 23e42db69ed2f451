package oracle.eclipse.tools.internal.rest.runtime.client;

import java.lang.reflect.Method;

public final class OEPEUtil {

    /**
     * The methods of Object that a proxy hands to its invocation handler.
     */
    public enum BasicMethodType {
        TO_STRING, EQUALS, HASH_CODE;
    }

    private OEPEUtil() {
    }

    /**
     * Returns the class of the same name as the class loader of the context sees it, so types
     * compare correctly across class loaders; falls back to the given type.
     */
    public static Class<?> getType(Class<?> context, Class<?> type) {
        ClassLoader classLoader = context != null ? context.getClassLoader() : null;
        if (classLoader != null) {
            try {
                return Class.forName(type.getName(), false, classLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                // not visible from that loader
            }
        }
        return type;
    }

    /**
     * Returns which basic method the method is, or null when it is none of them.
     */
    public static BasicMethodType getBasicMethodType(Method method) {
        String name = method.getName();
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == 0) {
            return "toString".equals(name) ? BasicMethodType.TO_STRING
                : "hashCode".equals(name) ? BasicMethodType.HASH_CODE : null;
        }
        if (parameterTypes.length == 1 && "equals".equals(name) && parameterTypes[0] == Object.class) {
            return BasicMethodType.EQUALS;
        }
        return null;
    }
}
