/*
 * Binds Java interfaces that extend ObjectType to invocation handlers, so proxies of those
 * interfaces keep their attribute values in a per-handler map. On first use of an interface,
 * handleType reflects over its public methods and classifies each one as a getter, a setter or one
 * of the generic accessors. It derives attribute names and types, then caches attribute order,
 * unique indexes and method metadata keyed by the proxy class. Each handler that createHandler
 * returns answers calls by fetching that metadata through getMethodInfo and reading or writing its
 * own map, and it fires AttributeChangeEvents to registered listeners when a value changes. The
 * caches are concurrent maps, binding is synchronized, and doDispose clears all of them.
 */
package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import oracle.eclipse.tools.internal.rest.runtime.client.BaseInvocationHandler;
import oracle.eclipse.tools.internal.rest.runtime.client.OEPEUtil;
import oracle.eclipse.tools.rest.runtime.BaseFactory;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

/**
 * Extends BaseFactory for ObjectType. DEFAULT is one shared instance, and any other instance keeps
 * separate caches because every map below is an instance field.
 */
public class ObjectTypeFactory extends BaseFactory<ObjectType> {
    // the default global factory
    public static final ObjectTypeFactory DEFAULT = new ObjectTypeFactory();

    // class bindings cache
    private final Map<Class<?>, List<String>>               proxyClassAttributeMap     = new ConcurrentHashMap<>();
    /**
     * Unique indexes per proxy class, each an unmodifiable list of attribute names; only indexes
     * that passed the checks in handleType are stored.
     */
    private final Map<Class<?>, List<List<String>>>         proxyClassUniqueIndexesMap = new ConcurrentHashMap<>();
    /**
     * Per proxy class, maps each public method of the proxy class to the object-type method with
     * the same name and parameter types; an entry here is what marks the class as bound.
     */
    private final Map<Class<?>, Map<Method, Method>>        proxyClassMethodMap        = new ConcurrentHashMap<>();
    /**
     * Metadata for parsed object-type methods, keyed by the Method objects taken from the
     * interface's getMethods and shared by all proxy classes of this factory.
     */
    private final Map<Method, MethodInfo>                   methodInfoMap              = new ConcurrentHashMap<>();

    /**
     * Empties all four caches; a type used afterwards is parsed again by handleType on its next
     * createHandler or on-demand getMethodInfo call.
     */
    @Override
    protected void doDispose() {
        // cleanup resources
        proxyClassAttributeMap.clear();
        proxyClassUniqueIndexesMap.clear();
        proxyClassMethodMap.clear();
        methodInfoMap.clear();
    }

    /**
     * Returns a fresh handler with its own empty value map only when handleType can bind the
     * types, and null otherwise.
     */
    @Override
    protected InvocationHandler createHandler(Class<?>[] types, Object... args) {
        // check if we could handle this object type
        return handleType(types) ? new ObjectTypeHandler(this) : null;
    }

    /**
     * Resolves metadata in three steps: a direct lookup, a lookup through the proxy-method mapping
     * registered under the declaring class, and finally binding the declaring interface on demand.
     * Returns null for a null method or when no step finds an entry.
     */
    MethodInfo getMethodInfo(Method method) {
        /**
         * There could be two 'Method' instances for the same method from parent
         * class/interface from different class loader (one from the proxy
         * interface we generated for bindings and one from the real data type
         * interface). If we don't have the method in our method-info map, then
         * we have to figure out from the proxy bindings which one is which...
         */
        if (method != null) {
            MethodInfo methodInfo = methodInfoMap.get(method);
            if (methodInfo == null) {
                // getOrDefault with an empty map avoids a null check when the declaring class was
                // never bound.
                Method objectTypeMethod = proxyClassMethodMap.getOrDefault(method.getDeclaringClass(), Collections.emptyMap()).get(method);
                if (objectTypeMethod != null) {
                    methodInfo = methodInfoMap.get(objectTypeMethod);
                }
            }
            // A type that no object was created for yet, as one read from JSON, is bound now.
            Class<?> type = method.getDeclaringClass();
            // handleType puts the interface's own Method objects into methodInfoMap, so repeating
            // the direct lookup finds the method once binding succeeded; when binding fails the
            // result stays null.
            if (methodInfo == null && type.isInterface() && ObjectType.class.isAssignableFrom(type) && handleType(new Class<?>[] { type })) {
                methodInfo = methodInfoMap.get(method);
            }
            return methodInfo;
        }
        return null;
    }

    /**
     * Returns null when the proxy class was not bound; the ALL_ATTRIBUTES case in the handler
     * turns that into an empty list.
     */
    List<String> getAttributesNames(Class<?> proxyClass) {
        return proxyClassAttributeMap.get(proxyClass);
    }

    /**
     * Never returns null: a class without valid unique indexes gets an empty list.
     */
    List<List<String>> getUniqueIndexes(Class<?> proxyClass) {
        List<List<String>> uniqueIndexes = proxyClassUniqueIndexesMap.get(proxyClass);
        return uniqueIndexes != null ? uniqueIndexes : Collections.emptyList();
    }

    /**
     * Scans the object-type methods mapped for the proxy class and returns the first getter or
     * setter whose attribute name matches, or null. The returned method is declared on the
     * object-type interface, so it can be invoked reflectively on the proxy. The proxy class must
     * already be bound, because its method map is read without a default.
     */
    Method getGetterSetterMethod(Class<?> proxyClass, String attributeName, boolean setter) {
        for (Method method : proxyClassMethodMap.get(proxyClass).values()) {
            MethodInfo methodInfo = methodInfoMap.get(method);
            if (methodInfo != null) {
                if (setter ? methodInfo.getMethodType() == MethodType.SETTER : methodInfo.getMethodType() == MethodType.GETTER) {
                    if (methodInfo.getAttributeName() != null && methodInfo.getAttributeName().equals(attributeName)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Boxes primitive types so Class.cast works on the boxed values held in the value map: int
     * gives Integer and boolean gives Boolean. Any other primitive, which can only be void here,
     * gives Void. Reference types and null come back unchanged.
     */
    private Class<?> toWrapperType(Class<?> type) {
        if (type != null && type.isPrimitive()) {
            type = type == boolean.class ? Boolean.class :      //
                type == byte.class ? Byte.class :               //
                    type == char.class ? Character.class :      //
                        type == double.class ? Double.class :   //
                            type == int.class ? Integer.class : //
                                type == float.class ? Float.class : //
                                    type == long.class ? Long.class : //
                                        type == short.class ? Short.class : //
                                            Void.class;
        }
        return type;
    }

    /**
     * Parses types[0] and caches its bindings. Returns true when the proxy class is bound and
     * false when the interface yields no usable attribute list. Synchronized so two threads cannot
     * parse at once; readers use the concurrent maps without the lock.
     */
    private synchronized boolean handleType(Class<?>[] types) {
        // The proxy class for types[0]'s class loader and all given interfaces is the key for
        // every per-class cache, while only types[0] is parsed.
        Class<?> proxyClass = Proxy.getProxyClass(types[0].getClassLoader(), types);

        // Already bound: bindings are computed at most once per proxy class until doDispose.
        if (proxyClassMethodMap.containsKey(proxyClass)) {
            return true;
        }

        // parse the object-type class
        Method[] methods = types[0].getMethods();
        // Collected locally and published to the shared maps only at the end, so a failed parse
        // leaves methodInfoMap untouched.
        Map<Method, MethodInfo> map = new HashMap<>(methods.length);
        // LinkedHashMap keeps the order in which attributes are first met, which becomes the
        // attribute order when there is no AttributeOrder; that order follows getMethods, whose
        // order the JDK does not specify.
        Map<String, MethodInfo> attributeMap = new LinkedHashMap<>();
        for (Method method : methods) {
            MethodType methodType = MethodType.computeType(method);
            if (methodType != null) {
                MethodInfo methodInfo = null;
                // get attribute name ...
                switch (methodType) {
                case SETTER:
                case GETTER:
                    // Getters and setters get an attribute name from @DataType or from the method
                    // name; a null name leaves methodInfo null, so the method is skipped.
                    String attributeName = getAttributeName(method);
                    if (attributeName != null) {
                        methodInfo = new MethodInfo(methodType).setAttributeName(attributeName);
                    }
                    break;
                default:
                    // Generic accessors such as get(String) or factory() carry no attribute name.
                    methodInfo = new MethodInfo(methodType);
                    break;
                }
                // store method in the method-info map and record attributes
                if (methodInfo != null) {
                    // The type seen in code: a getter's return type or a setter's single parameter
                    // type, and null for the generic accessors.
                    Class<?> codeType = methodType == MethodType.GETTER ? method.getReturnType() :
                        methodType == MethodType.SETTER ? method.getParameterTypes()[0] : null;
                    // get type, multi-value and format from @DataType
                    Class<?> annotationType = null;
                    DataType dataTypeAnnotation = method.getAnnotation(DataType.class);
                    if (dataTypeAnnotation != null) {
                        annotationType = dataTypeAnnotation.type();
                        methodInfo.setMultiple(dataTypeAnnotation.multiple());
                        methodInfo.setFormat(dataTypeAnnotation.format());
                    }
                    // An annotation type wins over the code type. For example, a setter
                    // setValue(Object) annotated with type String records String, and because the
                    // two types differ that setter later casts each argument to String.
                    Class<?> methodInfoType = annotationType == codeType ? annotationType : annotationType != null ? annotationType : codeType;
                    if (methodInfoType != null) {
                        // Boxing keeps primitive accessors comparable with boxed types: getAge()
                        // returning int records Integer.
                        methodInfoType = toWrapperType(methodInfoType);
                        methodInfo.setType(methodInfoType);
                        // Arrays are judged by their component type, so an Address[] attribute
                        // counts as complex when Address extends ObjectType.
                        Class<?> type = methodInfoType.isArray() ? methodInfoType.getComponentType() : methodInfoType;
                        methodInfo.setComplexType(ObjectType.class.isAssignableFrom(type));
                        // Casting is wanted only when the annotation declares a type other than
                        // the code type; when they match, the parameter type already restricts the
                        // value.
                        methodInfo.setDoCastCheckOnSet(annotationType != null && annotationType != codeType);
                    }
                    map.put(method, methodInfo);
                    if (methodInfo.getAttributeName() != null) {
                        // Getter and setter of the same attribute share one entry in attributeMap;
                        // the first one seen is stored, and the two then share the narrower type and
                        // the complex flag.
                        MethodInfo pairMethodInfo = attributeMap.get(methodInfo.getAttributeName());
                        if (pairMethodInfo == null) {
                            attributeMap.put(methodInfo.getAttributeName(), methodInfo);
                        } else {
                            // Example: a getter returning Integer is met first and a setter taking
                            // Number second. Integer is assignable to Number, so the setter's info
                            // takes Integer. In the reverse order the stored pair is narrowed to
                            // Integer instead. Unrelated types leave both unchanged.
                            if (methodInfo.getType() != null) {
                                if (pairMethodInfo.getType() == null) {
                                    pairMethodInfo.setType(methodInfo.getType());
                                } else if (pairMethodInfo.getType().isAssignableFrom(methodInfo.getType())) {
                                    pairMethodInfo.setType(methodInfo.getType());
                                } else if (methodInfo.getType().isAssignableFrom(pairMethodInfo.getType())) {
                                    methodInfo.setType(pairMethodInfo.getType());
                                }
                            } else {
                                // This method has no type, so it takes the pair's type, which may
                                // also be null.
                                methodInfo.setType(pairMethodInfo.getType());
                            }
                            // If either half is complex, both are marked complex, so the
                            // unique-index checks, which read only the stored entry, see it.
                            if (pairMethodInfo.isComplexType()) {
                                methodInfo.setComplexType(true);
                            } else if (methodInfo.isComplexType()) {
                                pairMethodInfo.setComplexType(true);
                            }
                        }
                    }
                }
            }
        }

        // get unique indexes
        List<UniqueIndex> uniqueIndexes = getRepeatedAnnotation(types[0], UniqueIndex.class, UniqueIndexes.class, UniqueIndexes::value);

        // With no getter or setter attributes the type is never bound and false is returned, even
        // if it carries unique indexes.
        if (!attributeMap.isEmpty()) {
            // check if we have an order attribute ...
            AttributeOrder attributeOrder = types[0].getAnnotation(AttributeOrder.class);
            if (attributeOrder != null) {
                // An AttributeOrder is used only if it has as many names as there are attributes
                // and includes each of them; otherwise no attribute list is stored and the type
                // stays unbound. Example: attributes id and name with order {name, id} give [name,
                // id], while order {id} alone fails the size check.
                List<String> orderedAttributesNames = Arrays.asList(attributeOrder.value());
                // we should check for the exact same names but ...
                if (attributeMap.size() == orderedAttributesNames.size() && attributeMap.keySet().containsAll(orderedAttributesNames)) {
                    proxyClassAttributeMap.put(proxyClass, Collections.unmodifiableList(orderedAttributesNames));
                }
            } else {
                // just use the natural ordering
                proxyClassAttributeMap.put(proxyClass, Collections.unmodifiableList(new ArrayList<>(attributeMap.keySet())));
            }

            // process unique indexes

            if (!uniqueIndexes.isEmpty()) {
                // Each UniqueIndex becomes a list of distinct attribute names in declaration
                // order. An index naming an unknown or complex attribute is dropped whole, and one
                // equal to an index already kept is skipped. Example: {id, id, name} gives [id,
                // name], while {id, address} with a complex address is dropped.
                List<List<String>> uniqueIndexesList = new ArrayList<>(uniqueIndexes.size());
                for (UniqueIndex uniqueIndex : uniqueIndexes) {
                    // UniqueIndex annotations with no names are ignored.
                    if (uniqueIndex.value().length > 0) {
                        List<String> uniqueIndexList = new ArrayList<>(uniqueIndex.value().length);
                        // check all attributes are existing and are simple type
                        // (add only if "index-complete")
                        for (String attributeName : uniqueIndex.value()) {
                            if (!attributeMap.keySet().contains(attributeName)) {
                                // complete-index not available - drop it
                                uniqueIndexList.clear();
                                break;
                            } else if (!uniqueIndexList.contains(attributeName)) {
                                MethodInfo methodInfo = attributeMap.get(attributeName);
                                if (methodInfo.isComplexType()) {
                                    // Index should be of a simple types. It's
                                    // not ok to have complex types ...
                                    uniqueIndexList.clear();
                                    break;
                                }
                                uniqueIndexList.add(attributeName);
                            }
                        }
                        // List equality compares names in order, so [id, name] and [name, id] both
                        // survive.
                        if (!uniqueIndexList.isEmpty() && !uniqueIndexesList.contains(uniqueIndexList))
                            uniqueIndexesList.add(Collections.unmodifiableList(uniqueIndexList));
                    }
                }
                // Stored only when at least one index survived; otherwise getUniqueIndexes returns
                // an empty list for this class.
                if (!uniqueIndexesList.isEmpty()) {
                    // collect all together ...
                    proxyClassUniqueIndexesMap.put(proxyClass, Collections.unmodifiableList(uniqueIndexesList));
                }
            }

            // The attribute list decides binding: only now are the method metadata and the proxy
            // method map published, and that method map entry is what the early containsKey check
            // looks for.
            if (proxyClassAttributeMap.containsKey(proxyClass)) {
                // update method-info map
                methodInfoMap.putAll(map);

                // get the method map for this class loader (i.e. proxy interface)
                proxyClassMethodMap.put(proxyClass, getMethodMap(map.keySet(), proxyClass));

                return true;
            }
        } else if (!uniqueIndexes.isEmpty()) {
            // SEVERE: unique index with no attributes ..
        }

        return false;
    }

    /**
     * Pairs each public method of the proxy class with the first object-type method of equal name
     * and parameter types. Proxy methods without a match, such as those inherited from Object, get
     * no entry.
     */
    private Map<Method, Method> getMethodMap(Collection<Method> objectTypeMethods, Class<?> proxyClass) {
        Map<Method, Method> map = new HashMap<>(objectTypeMethods.size());

        for (Method proxyClassMethod : proxyClass.getMethods()) {
            for (Method objectTypeMethod : objectTypeMethods) {
                if (overrides(objectTypeMethod, proxyClassMethod)) {
                    map.put(proxyClassMethod, objectTypeMethod);
                    break;
                }
            }
        }

        // One proxy method is expected per object-type method; this check runs only when
        // assertions are enabled.
        assert map.size() == objectTypeMethods.size();

        return Collections.unmodifiableMap(map);
    }

    /**
     * Matches on name and identical parameter classes; the return type is not compared.
     */
    private boolean overrides(Method objectTypeMethod, Method method) {
        if (objectTypeMethod.getParameterCount() == method.getParameterCount() //
            && Objects.equals(objectTypeMethod.getName(), method.getName())     //
            && Arrays.equals(objectTypeMethod.getParameterTypes(), method.getParameterTypes())) {
            return true;
        }
        return false;
    }

    private String getAttributeName(Method method) {
        // check for custom attribute name first
        DataType dataTypeAnnotation = method.getAnnotation(DataType.class);
        if (dataTypeAnnotation != null && StringUtil.isNotEmpty(dataTypeAnnotation.name())) {
            return dataTypeAnnotation.name();
        }

        // use rule-based name retrieval
        String name = method.getName().startsWith("is") ? method.getName().substring(2) : method.getName().substring(3);

        // codePointAt keeps a supplementary first character whole, and charCount tells how many
        // chars to skip before the rest is appended.
        int firstCodePoint = name.codePointAt(0);
        int lowerCaseCodePoint = Character.toLowerCase(firstCodePoint);
        if (firstCodePoint != lowerCaseCodePoint) {
            StringBuilder sb = new StringBuilder();
            sb.appendCodePoint(lowerCaseCodePoint);
            int count = Character.charCount(firstCodePoint);
            if (name.length() > count) {
                sb.append(name.substring(count));
            }
            name = sb.toString();
        }

        return name;
    }

    /**
     * Metadata for one object-type method. It is changed only inside handleType while getters are
     * paired with setters, and the handler then only reads it.
     */
    static class MethodInfo {
        public MethodInfo(MethodType methodType) {
            this.methodType = Objects.requireNonNull(methodType);
        }

        public MethodType getMethodType() {
            return methodType;
        }

        public MethodInfo setAttributeName(String attributeName) {
            this.attributeName = attributeName;
            return this;
        }

        /**
         * @return the attributeName
         */
        public String getAttributeName() {
            return attributeName;
        }

        public void setType(Class<?> type) {
            // Compared by name, so the DataType class itself, from any class loader, is stored as
            // null and counts as no type.
            this.type = type == null ? null : DataType.class.getName().equals(type.getName()) ? null : type;
        }

        public Class<?> getType() {
            return this.type;
        }

        public void setComplexType(boolean complexType) {
            this.complexType = complexType;
        }

        public boolean isComplexType() {
            return complexType;
        }

        public void setDoCastCheckOnSet(boolean doCastCheckOnSet) {
            this.doCastCheckOnSet = doCastCheckOnSet;
        }

        /**
         * Without a type there is nothing to cast to, so the check reports false.
         */
        public boolean isDoCastCheckOnSet() {
            if (type != null) {
                return doCastCheckOnSet;
            }
            return false;
        }

        public void setMultiple(boolean multiple) {
            this.multiple = multiple;
        }

        public boolean isMultiple() {
            return multiple;
        }

        public void setFormat(String format) {
            // An empty format string is normalized to null.
            this.format = format == null || format.isEmpty() ? null : format;
        }

        public String getFormat() {
            return format;
        }

        private MethodType methodType;
        private String     attributeName;
        private Class<?>   type;
        private boolean    complexType;
        private boolean    doCastCheckOnSet;
        private boolean    multiple;
        private String     format;
    }

    /**
     * Each constant names a method shape the handler serves; a method matching none gets no
     * MethodInfo, and doInvoke returns UNKNOWN_METHOD for it.
     */
    static enum MethodType {
        GETTER,                         // T getXXX()
        SETTER,                         // void setXXX(T)
        ALL_ATTRIBUTES,                 // List<String> attributeNames()
        SET_ATTRIBUTE,                  // void set(String, Object)
        UNSET_ATTRIBUTE,                // void unset(String)
        GET_ATTRIBUTE,                  // T get(String)
        ADD_ATTRIBUTE_CHANGE_LISTENER,  // void addAttributeChangeListener(AttributeChangeListener)
        REMOVE_ATTRBUTE_CHANGE_LISTENER,// void removeAttributeChangeListener(AttributeChangeListener)
        FACTORY;                        // ObjectTypeFactory factory();

        /**
         * Checks run in a fixed order and the first match wins, so the getter and setter patterns
         * are tried before the generic ones. Parameter counts keep them apart: set(String, Object)
         * has two parameters and is never a setter. Non-public methods map to null.
         */
        public static MethodType computeType(Method method) {
            return !Modifier.isPublic(method.getModifiers()) ? null : //
                isGetter(method) ? GETTER : //
                    isSetter(method) ? SETTER : //
                        isSetAttribute(method) ? SET_ATTRIBUTE : //
                            isUnsetAttribute(method) ? UNSET_ATTRIBUTE : //
                                isGetAttribute(method) ? GET_ATTRIBUTE : //
                                    isFactory(method) ? FACTORY : //
                                        isAllAttributes(method) ? ALL_ATTRIBUTES : //
                                            isAddAttributeChangeListener(method) ? ADD_ATTRIBUTE_CHANGE_LISTENER : //
                                                isRemoveAttributeChangeListener(method) ? REMOVE_ATTRBUTE_CHANGE_LISTENER : //
                                                    null;
        }

        /**
         * The expected return type comes from OEPEUtil.getType for the method's declaring class
         * before the assignability test.
         */
        private static boolean isFactory(Method method) {
            if (method.getParameterCount() == 0 //
                && method.getName().equals("factory") //
                && OEPEUtil.getType(method.getDeclaringClass(), ObjectTypeFactory.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }
            return false;
        }

        private static boolean isAllAttributes(Method method) {
            if (method.getParameterCount() == 0 //
                && method.getName().equals("attributeNames") //
                && OEPEUtil.getType(method.getDeclaringClass(), List.class).isAssignableFrom(method.getReturnType())) {
                return true;
            }
            return false;
        }

        /**
         * Only the exact shape set(String, Object) with a void return qualifies; a set with other
         * parameter types is not the generic setter.
         */
        private static boolean isSetAttribute(Method method) {
            if (method.getParameterCount() == 2 //
                && method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().equals("set")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0].getName().equals(String.class.getName()) && //
                    parameterTypes[1].getName().equals(Object.class.getName())) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isUnsetAttribute(Method method) {
            if (method.getParameterCount() == 1 //
                && method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().equals("unset")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0].getName().equals(String.class.getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Any non-void return type qualifies, and the one parameter must be a String.
         */
        private static boolean isGetAttribute(Method method) {
            if (method.getParameterCount() == 1 //
                && !method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().equals("get")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes[0].getName().equals(String.class.getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Any setXxx with one parameter and a void return qualifies, whatever the parameter type.
         */
        private static boolean isSetter(Method method) {
            if (method.getParameterCount() == 1 //
                && method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().startsWith("set") //
                && method.getName().length() > 3)
                return true;
            return false;
        }

        /**
         * Accepts getXxx and isXxx with no parameters and any non-void return type, so isXxx is
         * not limited to boolean.
         */
        private static boolean isGetter(Method method) {
            if (method.getParameterCount() == 0 //
                && !method.getReturnType().getName().equals(void.class.getName()) && //
                (method.getName().startsWith("get") && method.getName().length() > 3 //
                    || method.getName().startsWith("is") && method.getName().length() > 2)) {
                return true;
            }
            return false;
        }

        /**
         * The listener parameter is matched by class name, so an AttributeChangeListener loaded by
         * another class loader still qualifies.
         */
        private static boolean isAddAttributeChangeListener(Method method) {
            if (method.getParameterCount() == 1 //
                && method.getParameterTypes()[0].getName().equals(AttributeChangeListener.class.getName()) //
                && method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().equals("addAttributeChangeListener")) {
                return true;
            }
            return false;
        }

        private static boolean isRemoveAttributeChangeListener(Method method) {
            if (method.getParameterCount() == 1 //
                && method.getParameterTypes()[0].getName().equals(AttributeChangeListener.class.getName()) //
                && method.getReturnType().getName().equals(void.class.getName()) //
                && method.getName().equals("removeAttributeChangeListener")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Serves calls on one object: attribute values and the listener list live in
     * attributeValueMap, while method metadata comes from the shared factory.
     */
    private static class ObjectTypeHandler extends BaseInvocationHandler {
        public ObjectTypeHandler(ObjectTypeFactory objectFactory) {
            this.objectFactory = Objects.requireNonNull(objectFactory);
        }

        /**
         * Fires only for ObjectType proxies that have listeners and changed values. Values are
         * first normalized through the getter's return type, so with an int getter a change from
         * null to 0 reads as 0 to 0 and fires nothing. Listeners run on a copy of the list, in
         * registration order.
         */
        private void fireEvent(Object proxy, String attributeName, Object oldValue, Object newValue) {
            if (proxy instanceof ObjectType && !Objects.equals(oldValue, newValue)) {
                @SuppressWarnings("unchecked")
                List<AttributeChangeListener> listeners = (List<AttributeChangeListener>) attributeValueMap.get(ATTRIBUTE_CHANGE_LISTENER_KEY);
                if (listeners != null) {
                    // copy to avoid concurrent modification exceptions if a
                    // listener adds/removes listeners
                    listeners = new ArrayList<>(listeners);
                    // get the return type of the getter ...
                    Method getter = objectFactory.getGetterSetterMethod(proxy.getClass(), attributeName, false);
                    oldValue = toReturn(getter.getReturnType(), oldValue);
                    newValue = toReturn(getter.getReturnType(), newValue);
                    if (!Objects.equals(oldValue, newValue)) {
                        AttributeChangeEvent event = new AttributeChangeEvent((ObjectType) proxy, attributeName, oldValue, newValue);
                        for (AttributeChangeListener listener : listeners) {
                            listener.attributeChanged(event);
                        }
                    }
                }
            }
        }

        /**
         * A null value becomes the primitive default for a primitive return type and stays null
         * otherwise.
         */
        private Object toReturn(Class<?> returnType, Object value) {
            return value == null ? getDefaultValue(returnType) : value;
        }

        @Override
        protected Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable {
            // get method info
            MethodInfo methodInfo = objectFactory.getMethodInfo(method);
            // Methods without metadata fall through to the UNKNOWN_METHOD result.
            if (methodInfo != null) {
                switch (methodInfo.getMethodType()) {
                case GETTER: { //  T getXXX()
                    assert args == null || args.length == 0;
                    // A missing attribute reads as null, or as the default for a primitive getter:
                    // getAge() returning int yields 0.
                    Object value = attributeValueMap.get(methodInfo.getAttributeName());
                    return toReturn(method.getReturnType(), value);
                }
                case SETTER: { // void setXXX(T)
                    assert args.length == 1;
                    Object newValue = args[0];
                    // With a cast check, a multi-valued attribute must hold a Collection and a
                    // single one the recorded type. A mismatch throws ClassCastException before
                    // the map changes; for example, setValue(Object) typed String rejects 5.
                    if (methodInfo.isDoCastCheckOnSet()) {
                        newValue = methodInfo.isMultiple() ? Collection.class.cast(newValue) : methodInfo.getType().cast(newValue);
                    }
                    // put returns the previous value, which feeds the change event.
                    Object oldValue = attributeValueMap.put(methodInfo.getAttributeName(), newValue);
                    fireEvent(proxy, methodInfo.getAttributeName(), oldValue, newValue);
                    return null;
                }
                case ALL_ATTRIBUTES: {
                    // Returns an empty list when no attribute list is cached for the proxy's
                    // class.
                    List<String> value = objectFactory.getAttributesNames(proxy.getClass());
                    return value != null ? value : Collections.emptyList();
                }
                case SET_ATTRIBUTE: { // void set(String, Object)
                    assert args.length == 2;
                    String attributeName = (String) args[0];
                    // Calls the typed setter on the proxy, so cast checks and change events apply
                    // as for a direct call; an unknown name throws IllegalArgumentException.
                    Method setter = objectFactory.getGetterSetterMethod(proxy.getClass(), attributeName, true);
                    if (setter != null) {
                        return setter.invoke(proxy, args[1]);
                    }
                    throw new IllegalArgumentException(String.format("Unknown attribute '%s'", attributeName));
                }
                case UNSET_ATTRIBUTE: { // void unset(String)
                    assert args.length == 1;
                    String attributeName = (String) args[0];
                    // Unsetting is allowed for a stored key or for any attribute with a setter;
                    // removing a never-set attribute fires nothing, since the old and new values
                    // are both null.
                    if (!attributeValueMap.containsKey(attributeName)
                        && objectFactory.getGetterSetterMethod(proxy.getClass(), attributeName, true) == null) {
                        throw new IllegalArgumentException(String.format("Unknown attribute '%s'", attributeName));
                    }
                    Object oldValue = attributeValueMap.remove(attributeName);
                    fireEvent(proxy, attributeName, oldValue, null);
                    return null;
                }
                case GET_ATTRIBUTE: { // T get(String)
                    assert args.length == 1;
                    String attributeName = (String) args[0];
                    // Goes through the typed getter, so primitive defaults apply: get("age") on an
                    // unset int attribute returns 0.
                    Method getter = objectFactory.getGetterSetterMethod(proxy.getClass(), attributeName, false);
                    if (getter != null) {
                        return getter.invoke(proxy);
                    }
                    throw new IllegalArgumentException(String.format("Unknown attribute '%s'", attributeName));
                }
                case ADD_ATTRIBUTE_CHANGE_LISTENER: // void addAttributeChangeListener(AttributeChangeListener)
                    assert args.length == 1;
                    // Null listeners are ignored. The list is created lazily, and a listener added
                    // twice is notified twice.
                    if (args[0] != null) {
                        @SuppressWarnings("unchecked")
                        List<AttributeChangeListener> listeners = (List<AttributeChangeListener>) attributeValueMap.//
                            computeIfAbsent(ATTRIBUTE_CHANGE_LISTENER_KEY, k -> new LinkedList<>());
                        listeners.add((AttributeChangeListener) args[0]);
                    }
                    return null;
                case REMOVE_ATTRBUTE_CHANGE_LISTENER: // void removeAttributeChangeListener(AttributeChangeListener)
                    assert args.length == 1;
                    if (args[0] != null) {
                        List<?> listeners = (List<?>) attributeValueMap.get(ATTRIBUTE_CHANGE_LISTENER_KEY);
                        if (listeners != null) {
                            // Removes one occurrence; once the list is empty its key is dropped,
                            // so fireEvent then skips all work.
                            listeners.remove(args[0]);
                            if (listeners.isEmpty()) {
                                attributeValueMap.remove(ATTRIBUTE_CHANGE_LISTENER_KEY);
                            }
                        }
                    }
                    return null;
                case FACTORY: // MyFactory factory WHERE MyFactory extends BaseFactory<MyObjectType>
                    return objectFactory;
                }
            }
            return UNKNOWN_METHOD;
        }

        @Override
        protected Object invokeBasicMethod(OEPEUtil.BasicMethodType methodType, Object proxy, Method method, Object[] args) throws Throwable {
            // Only toString is customized, with the simple name of the proxy's first interface as
            // the header; every other basic method goes to the base handler.
            if (proxy != null && methodType == OEPEUtil.BasicMethodType.TO_STRING) {
                // print final non-null attributes
                StringBuilder sb = new StringBuilder(proxy.getClass().getInterfaces()[0].getSimpleName());
                sb.append('[');
                // prepare a value for printing
                Function<Object, String> valueToString = v -> v == null ? null : //
                    v.getClass().getName().startsWith("java.") && !v.getClass().getName().startsWith("java.util.") ? //
                        ('\'' + v.toString() + '\'') //
                        : //
                        '[' + (v.getClass().getInterfaces().length > 0 ? v.getClass().getInterfaces()[0] : v.getClass()).getName() + ']';

                // process all values but use non-null values only (w/o calling
                // ObjectTypeHandler invocation handler)
                int length = sb.length();
                // Values from java.* packages outside java.util are quoted with toString; others
                // show only the name of their first interface or class. A String Bob prints as
                // 'Bob' and an ArrayList as [java.util.List]. Entries are collected into a
                // HashMap, so their order is not defined.
                attributeValueMap.entrySet().stream()//
                    .filter(e -> e.getValue() != null) //
                    .collect(HashMap::new,//
                        (m, e) -> m.put(e.getKey(), valueToString.apply(e.getValue())), //
                        (m1, m2) -> m1.putAll(m2)) //
                    .forEach((k, v) -> sb.append('\'').append(k).append("'=").append(v).append(", "));

                // The left operand is read before the assignment, so this compares the old and new
                // lengths. When any entry was appended, the trailing comma and space are deleted:
                // Person['name'='Bob', becomes Person['name'='Bob' before the closing bracket.
                if (length < (length = sb.length())) {
                    // remove the comma and white space ...
                    sb.delete(length - 2, length);
                }
                sb.append(']');

                return sb.toString();
            }
            return super.invokeBasicMethod(methodType, proxy, method, args);
        }

        /**
         * Primitive types are compared by name and each yields its zero value; void, the only
         * other primitive, throws IllegalArgumentException. Reference types yield null.
         */
        private Object getDefaultValue(Class<?> returnType) {
            if (returnType.isPrimitive()) {
                String name = returnType.getName();
                if (name.equals(boolean.class.getName())) {
                    return false;
                }
                if (name.equals(char.class.getName())) {
                    return (char) 0;
                }
                if (name.equals(byte.class.getName())) {
                    return (byte) 0;
                }
                if (name.equals(short.class.getName())) {
                    return (short) 0;
                }
                if (name.equals(int.class.getName())) {
                    return 0;
                }
                if (name.equals(long.class.getName())) {
                    return 0L;
                }
                if (name.equals(float.class.getName())) {
                    return 0F;
                }
                if (name.equals(double.class.getName())) {
                    return 0D;
                }
                throw new IllegalArgumentException(String.format("Unknown return type '%s'", returnType));
            }
            return null;
        }

        private final ObjectTypeFactory      objectFactory;
        /**
         * Holds values by attribute name, plus the listener list under
         * ATTRIBUTE_CHANGE_LISTENER_KEY; it is a plain HashMap with no locking.
         */
        private final Map<String, Object> attributeValueMap = new HashMap<>();
        // unique per class load so it cannot clash with an attribute name
        private static final String       ATTRIBUTE_CHANGE_LISTENER_KEY = AttributeChangeListener.class.getName() + System.currentTimeMillis();
    }
}
