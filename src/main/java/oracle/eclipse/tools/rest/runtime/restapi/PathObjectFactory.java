/*
 * Builds dynamic proxies for annotated PathObject interfaces and later turns a chain of them into
 * a request path. The first time a proxy class is seen, handleType sorts each public interface
 * method into a MethodType and caches per-method and per-class metadata in concurrent maps. Each
 * proxy's PathObjectHandler then dispatches calls using that metadata. Child accessors create and
 * cache child proxies that link back to their parent, so proxies form a tree in which only the
 * root keeps a ClientContext. prepare walks such a chain from a leaf to the root and fills a
 * RequestObject with the collected path segments and arguments.
 */
package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.eclipse.tools.internal.rest.runtime.client.BaseInvocationHandler;
import oracle.eclipse.tools.internal.rest.runtime.client.OEPEUtil;
import oracle.eclipse.tools.rest.runtime.BaseFactory;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

public class PathObjectFactory extends BaseFactory<PathObject> {

    public static PathObjectFactory DEFAULT = new PathObjectFactory();

    /**
     * Looks up the public constructor whose single parameter is the type that OEPEUtil.getType
     * resolves for PathObject relative to requestAccessorType. Any failure during the lookup is
     * swallowed and yields null, which isInvoke treats as no match.
     */
    static Constructor<?> getRequestAccessorConstructor(Class<?> requestAccessorType) {
        try {
            return requestAccessorType.getConstructor(OEPEUtil.getType(requestAccessorType, PathObject.class));
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Null becomes the empty string, so a null argument still gives a value in argument maps and
     * in child cache keys.
     */
    static String toArgumentString(Object argument) {
        return argument != null ? argument.toString() : "";
    }

    /**
     * Walks from proxyPath through each handler's parent up to the root. Each segment is added at
     * the front, so a leaf 'items' under 'users' under root 'api' gives [api, users, items].
     * Because of putIfAbsent, when an ancestor uses the same argument name, the value nearest the
     * leaf wins. The root's handler supplies the returned context. A null proxyPath leaves
     * lastHandler null and throws IllegalStateException. Every proxy in the chain must use a
     * PathObjectHandler, or the cast fails.
     */
    static ClientContext prepare(RequestObject requestObject, Object proxyPath) throws Exception {
        LinkedList<String> paths = new LinkedList<>();
        Map<String, String> arguments = new HashMap<>();

        PathObjectHandler lastHandler = null;
        PathObjectHandler handler;
        for (Object proxy = proxyPath; proxy != null; proxy = handler.getParent()) {
            handler = (PathObjectHandler) Proxy.getInvocationHandler(proxy);
            paths.addFirst(handler.getPath(proxy));
            handler.getArguments().entrySet().stream().forEach(e -> arguments.putIfAbsent(e.getKey(), toArgumentString(e.getValue())));
            lastHandler = handler;
        }

        if (lastHandler != null && !paths.isEmpty()) {
            requestObject.setPath(paths);

            // setArguments is skipped when no member of the chain carried arguments.
            if (!arguments.isEmpty()) {
                requestObject.setArguments(arguments);
            }
        }
        else {
            throw new IllegalStateException("Unable to compute the request path");
        }

        return lastHandler.getClientContext();
    }

    /**
     * Per-proxy-class caches filled by handleType. An entry in proxyClassMethodMap also marks a
     * class as registered. methodInfoMap is keyed by interface Method, so all proxy classes that
     * share a method also share its entry.
     */
    private final Map<Class<?>, PathValue> proxyClassPathValueMap = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<PathVariable>> proxyClassPathVariableMap = new ConcurrentHashMap<>();
    private final Set<Class<?>> proxyClassesWithCollectionItemChild = ConcurrentHashMap.newKeySet();
    private final Map<Class<?>, List<Method>> proxyClassMethodMap = new ConcurrentHashMap<>();
    private final Map<Method, MethodInfo> methodInfoMap = new ConcurrentHashMap<>();

    /**
     * After this, existing handlers find no MethodInfo and every call returns UNKNOWN_METHOD.
     * handleType registers each type again on its next creation.
     */
    @Override
    protected void doDispose() {
        proxyClassPathValueMap.clear();
        proxyClassPathVariableMap.clear();
        proxyClassesWithCollectionItemChild.clear();
        proxyClassMethodMap.clear();
        methodInfoMap.clear();
    }

    @SuppressWarnings("unchecked")
    public <T extends PathObject> T create(Class<T> type, ClientContext clientContext) {
        return (T) super.create(type, clientContext);
    }

    @Override
    protected InvocationHandler createHandler(Class<?>[] types, Object... args) {
        // args[0] must be the ClientContext. A type that handleType rejects gets a null handler.
        return handleType(types) ? new PathObjectHandler(this, (ClientContext) args[0]) : null;
    }

    String getPath(Class<?> proxyClass) {
        PathValue pathValue = proxyClassPathValueMap.get(proxyClass);
        return pathValue != null ? StringUtil.toNotEmptyString(pathValue.value()) : null;
    }

    PathValue getPathValue(PathObject path) {
        return path != null ? proxyClassPathValueMap.get(path.getClass()) : null;
    }

    boolean isCollectionItem(PathObject path) {
        PathValue pathValue;
        // A registered type flagged collectionItem counts only when it has a parent, so a root
        // proxy is never a collection item.
        if (path != null && path.parent() != null && (pathValue = proxyClassPathValueMap.get(path.getClass())) != null && pathValue.collectionItem()) {
            return true;
        }

        return false;
    }

    /**
     * True when handleType found at least one child accessor on this class whose return type is
     * flagged collectionItem.
     */
    boolean canBeParentOfCollectionItem(PathObject path) {
        if (path != null && proxyClassesWithCollectionItemChild.contains(path.getClass())) {
            return true;
        }

        return false;
    }

    MethodInfo getMethodInfo(Method method) {
        return this.methodInfoMap.get(method);
    }

    List<PathVariable> getPathVariables(PathObject path) {
        List<PathVariable> list = (path != null ? this.proxyClassPathVariableMap.get(path.getClass()) : null);
        return list != null ? list : Collections.emptyList();
    }

    private synchronized boolean handleType(Class<?>[] types) {
        assert PathObject.class.isAssignableFrom(types[0]) : types[0];

        @SuppressWarnings("unchecked")
        final Class<? extends PathObject> pathType = (Class<? extends PathObject>) types[0];
        // types[0] must be the PathObject subtype. Proxy returns the same class for the same
        // loader and interface list, which makes the class usable as a cache key.
        final Class<?> proxyClass = Proxy.getProxyClass(pathType.getClassLoader(), types);

        if (this.proxyClassMethodMap.containsKey(proxyClass)) {
            return true;
        }

        final PathValue pathValue = pathType.getAnnotation(PathValue.class);
        if (pathValue != null && StringUtil.isNotEmpty(pathValue.value())) {
            // These are the type's own path variables, later read through getPathVariables. When
            // there are none, no entry is stored and that method returns an empty list.
            final List<PathVariable> pathVariables = getRepeatedAnnotation(pathType, PathVariable.class, PathVariables.class, PathVariables::value);

            if (!pathVariables.isEmpty()) {
                this.proxyClassPathVariableMap.put(proxyClass, pathVariables);
            }

            // getMethods includes public methods inherited from super-interfaces, so accessors
            // declared there are classified too.
            final Method[] methods = pathType.getMethods();
            final Map<Method, MethodInfo> map = new HashMap<>(methods.length);
            Set<String> childPaths = new LinkedHashSet<>();
            for (Method method : methods) {
                final MethodType methodType = MethodType.computeType(method);
                if (methodType == null) {
                    continue;
                }

                MethodInfo methodInfo = null;
                String childPath;
                PathValue childPathValue;
                switch (methodType) {
                // isChildPath already required a non-empty @PathValue on the return type, so
                // childPathValue is not null here.
                case CHILD_PATH: {
                    final Class<?> type = method.getReturnType();

                    childPathValue = type.getAnnotation(PathValue.class);
                    childPath = childPathValue.value();
                    // Two child accessors mapping to the same path make the type unusable
                    if (!childPaths.add(childPath)) {
                        return false;
                    }

                    methodInfo = new MethodInfo(methodType).setPath(childPath);

                    // Parameter names and the child type's path variables keep their declared
                    // order, because doInvoke pairs them with call arguments by position.
                    for (String parameter : childPathValue.parameters()) {
                        methodInfo.getParameters().add(parameter);
                    }

                    for (PathVariable pathVariable : getRepeatedAnnotation(type, PathVariable.class, PathVariables.class, PathVariables::value)) {
                        methodInfo.getPathVariables().add(pathVariable);
                    }

                    if (childPathValue.collectionItem()) {
                        this.proxyClassesWithCollectionItemChild.add(proxyClass);
                    }
                    break;
                }
                default:
                    methodInfo = new MethodInfo(methodType);
                }

                if (methodInfo != null) {
                    map.put(method, methodInfo);
                }
            }

            // Nothing is stored unless at least one method was classified. The proxyClassMethodMap
            // entry is the marker tested at the top of this method.
            if (!map.isEmpty()) {
                this.proxyClassPathValueMap.put(proxyClass, pathValue);

                this.proxyClassMethodMap.put(proxyClass, Collections.unmodifiableList(new ArrayList<>(map.keySet())));

                this.methodInfoMap.putAll(map);

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Holds per-proxy state and dispatches calls. A root keeps its ClientContext; a child keeps
     * its parent link and the arguments used to reach it. Every proxy also caches the children it
     * has handed out.
     */
    private static class PathObjectHandler extends BaseInvocationHandler {

        private final PathObjectFactory pathFactory;
        /**
         * Child proxies already handed out, keyed by child path plus argument strings, so
         * repeating an accessor call with the same arguments returns the same instance.
         */
        private final Map<String, Object> pathMap = new HashMap<>();
        // Keyed by ClientContext.class or by the MethodType the value belongs to
        private final Map<Object, Object> attributesMap = new HashMap<>();

        public PathObjectHandler(PathObjectFactory pathFactory, ClientContext clientContext) {
            this.pathFactory = Objects.requireNonNull(pathFactory);
            this.attributesMap.put(ClientContext.class, Objects.requireNonNull(clientContext));
        }

        /**
         * A root answers from its own entry. setParent removes a child's entry, so a child
         * recurses up to the root's context.
         */
        public ClientContext getClientContext() {
            ClientContext context = (ClientContext) this.attributesMap.get(ClientContext.class);
            if (context != null) {
                return context;
            }

            Object parent = getParent();
            if (parent != null) {
                PathObjectHandler handler = (PathObjectHandler) Proxy.getInvocationHandler(parent);
                return handler.getClientContext();
            }

            return null;
        }

        private void setParent(Object parent) {
            this.attributesMap.put(MethodType.PARENT, parent);
            this.attributesMap.remove(ClientContext.class);
        }

        public Object getParent() {
            return this.attributesMap.get(MethodType.PARENT);
        }

        public String getPath(Object proxy) {
            PathObjectHandler handler = (PathObjectHandler) Proxy.getInvocationHandler(proxy);

            final String path = (String) handler.attributesMap.get(MethodType.SET_PATH);
            return path != null ? path : this.pathFactory.getPath(proxy.getClass());
        }

        private void setArguments(Map<String, ?> arguments) {
            this.attributesMap.put(MethodType.ARGUMENTS, arguments);
        }

        public Map<String, ?> getArguments() {
            @SuppressWarnings("unchecked")
            Map<String, ?> arguments = (Map<String, ?>) this.attributesMap.get(MethodType.ARGUMENTS);

            return arguments != null ? arguments : Collections.emptyMap();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable {
            final MethodInfo methodInfo = this.pathFactory.getMethodInfo(method);
            if (methodInfo != null) {
                switch (methodInfo.getMethodType()) {
                case CHILD_PATH:
                    // The number of call arguments must equal either the declared parameter count
                    // or the child's path-variable count.
                    assert args == null
                        ? (methodInfo.parameterCount() == 0 && methodInfo.pathVariableCount() == 0)
                        : (methodInfo.parameterCount() == args.length || methodInfo.pathVariableCount() == args.length) : args;
                    assert methodInfo.getPath() != null;

                    String key;
                    // Key example: path 'users' called with 42 and null gives 'users-42-'; a call
                    // with no arguments gives just 'users'.
                    if (args != null && args.length > 0) {
                        final StringBuilder sb = new StringBuilder(methodInfo.getPath());
                        for (Object arg : args) {
                            sb.append('-').append(PathObjectFactory.toArgumentString(arg));
                        }

                        key = sb.toString();
                    }
                    else {
                        key = methodInfo.getPath();
                    }

                    Object path = this.pathMap.get(key);
                    if (path == null) {
                        final Class<PathObject> childPathType = (Class<PathObject>) method.getReturnType();

                        // The child is created with this proxy's context. setParent then swaps
                        // that context for a parent link, leaving the context only on the root.
                        path = this.pathFactory.create(childPathType, getClientContext());
                        this.pathMap.put(key, path);

                        final PathObjectHandler handler = (PathObjectHandler) Proxy.getInvocationHandler(path);
                        handler.setParent(proxy);

                        if (args != null) {
                            final Map<String, Object> map = new HashMap<>(args.length);
                            for (int i = 0; i < args.length; ++i) {
                                // Position i takes the name of the i-th path variable when one
                                // exists, otherwise the i-th declared parameter name; an argument
                                // with neither is dropped. For example, variables [userId] and
                                // parameters [a, b] called with (7, 8) give {userId=7, b=8}.
                                if (methodInfo.getPathVariables().size() > i && methodInfo.getPathVariables().get(i) != null) {
                                    map.put(methodInfo.getPathVariables().get(i).name(), args[i]);
                                }
                                else if (methodInfo.getParameters().size() > i) {
                                    map.put(methodInfo.getParameters().get(i), args[i]);
                                }
                            }

                            // Arguments are fixed when the child is first created. A later cache
                            // hit returns the child without setting them again.
                            handler.setArguments(Collections.unmodifiableMap(map));

                            return path;
                        }
                    }

                    return path;
                case SET_PATH:
                    assert args.length == 1;
                    assert args[0] == null || args[0] instanceof String;

                    // Only a root proxy may override its path. A null argument removes the
                    // override, so the path falls back to @PathValue. The proxy is returned so
                    // calls can be chained.
                    if (getParent() != null) {
                        throw new IllegalStateException("The path of a 'child path' cannot be modified.");
                    }

                    if (args[0] == null) {
                        this.attributesMap.remove(MethodType.SET_PATH);
                    }
                    else {
                        this.attributesMap.put(MethodType.SET_PATH, args[0]);
                    }

                    return proxy;
                case INVOKE:
                    final Class<?> returnType = method.getReturnType();
                    // An interface return type is proxied by RequestFactory. A class return type
                    // is built with the constructor that isInvoke already confirmed exists.
                    if (returnType.isInterface()) {
                        return RequestFactory.INSTANCE.create(returnType, proxy);
                    }

                    final Constructor<?> constructor = getRequestAccessorConstructor(returnType);
                    return constructor.newInstance(proxy);
                case PARENT:
                    return getParent();
                case ARGUMENTS:
                    return getArguments();
                case CONTEXT:
                    // A child resolves the context through its root's context() call, since
                    // setParent removed the child's own entry.
                    return getParent() == null ? this.attributesMap.get(ClientContext.class) : PathObjectUtil.getRoot((PathObject) proxy).context();
                case FACTORY:
                    return this.pathFactory;
                }
            }

            // Methods with no registered MethodInfo, including every method after doDispose,
            // return the base handler's UNKNOWN_METHOD value.
            return UNKNOWN_METHOD;
        }
    }

    private enum MethodType {

        CHILD_PATH, SET_PATH, INVOKE, PARENT, ARGUMENTS, CONTEXT, FACTORY;

        /**
         * Non-public methods are never classified. The tests run in a fixed order and the first
         * match wins; for example, a get-prefixed method returning an annotated PathObject is a
         * child path even if another test would also match. A null result leaves the method out of
         * registration.
         */
        public static MethodType computeType(Method method) {
            return (!Modifier.isPublic(method.getModifiers()) ? null
                 : isChildPath(method) ? CHILD_PATH
                 : isSetPath(method)? SET_PATH
                 : isInvoke(method) ? INVOKE
                 : isParent(method) ? PARENT
                 : isArguments(method) ? ARGUMENTS
                 : isFactory(method) ? FACTORY
                 : isContext(method) ? CONTEXT
                 : null);
        }

        private static boolean isFactory(Method method) {
            // Here and in the three checks below, the return type is tested against the type that
            // OEPEUtil.getType resolves relative to the declaring interface.
            if (method.getParameterCount() == 0 && method.getName().equals("factory") &&  OEPEUtil.getType(method.getDeclaringClass(), PathObjectFactory.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }

            return false;
        }

        private static boolean isContext(Method method) {
            if (method.getParameterCount() == 0 && method.getName().equals("context") &&  OEPEUtil.getType(method.getDeclaringClass(), ClientContext.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }

            return false;
        }

        private static boolean isParent(Method method) {
            if (method.getParameterCount() == 0 && method.getName().equals("parent") &&  OEPEUtil.getType(method.getDeclaringClass(), PathObject.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }

            return false;
        }

        private static boolean isArguments(Method method) {
            if (method.getParameterCount() == 0 && method.getName().equals("arguments") &&  OEPEUtil.getType(method.getDeclaringClass(), Map.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }

            return false;
        }

        private static boolean isChildPath(Method method) {
            try {
                Class<?> returnType;
                PathValue pathValue;
                if ((returnType = method.getReturnType()).getName().equals(void.class.getName())
                    || !method.getName().startsWith("get") || method.getName().length() <= 3
                    || (pathValue = returnType.getAnnotation(PathValue.class)) == null || !StringUtil.isNotEmpty(pathValue.value())
                    || !OEPEUtil.getType(returnType, PathObject.class).isAssignableFrom(returnType)) {
                    return false;
                }

                return true;
            }
            catch (Throwable e) {
                return false;
            }
        }

        /**
         * Matches path(String) returning its declaring type. Types are compared by name rather
         * than by identity.
         */
        private static boolean isSetPath(Method method) {
            if (method.getParameterCount() == 1
                && method.getReturnType().getName().equals(method.getDeclaringClass().getName())
                && method.getName().equals("path")
                && method.getParameterTypes()[0].getName().equals(String.class.getName())) {
                return true;
            }

            return false;
        }

        private static boolean isInvoke(Method method) {
            try {
                Class<?> returnType;
                if (method.getParameterCount() != 0 || (returnType = method.getReturnType()).getName().equals(void.class.getName())
                    || method.getName().startsWith("get") || returnType.getAnnotation(RequestAccessor.class) == null
                    || (!returnType.isInterface() && getRequestAccessorConstructor(returnType) == null)) {
                    return false;
                }

                return true;
            }
            catch (Throwable e) {
                return false;
            }
        }
    }

    /**
     * Metadata for one classified method. Path, parameters and pathVariables are filled only for
     * child accessors.
     */
    private static class MethodInfo {

        private MethodType methodType;
        private String path;
        private List<PathVariable> pathVariables;
        private List<String> parameters;

        public MethodInfo(MethodType methodType) {
            this.methodType = Objects.requireNonNull(methodType);
        }

        public MethodType getMethodType() {
            return this.methodType;
        }

        public MethodInfo setPath(String path) {
            this.path = path;
            return this;
        }

        public String getPath() {
            return this.path;
        }

        /**
         * The list is created on first access, so the count methods can report zero without
         * allocating.
         */
        public List<String> getParameters() {
            if (this.parameters == null) {
                this.parameters = new LinkedList<>();
            }

            return this.parameters;
        }

        public int parameterCount() {
            return this.parameters == null ? 0 : this.parameters.size();
        }

        public List<PathVariable> getPathVariables() {
            if (this.pathVariables == null) {
                this.pathVariables = new LinkedList<>();
            }

            return this.pathVariables;
        }

        public int pathVariableCount() {
            return this.pathVariables == null ? 0 : this.pathVariables.size();
        }
    }
}
