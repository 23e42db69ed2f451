/*
 * Static helpers over PathObject proxies: finding the root, finding the annotated path interface
 * behind a class, and reading path-variable and equivalent-type metadata. Several calls delegate
 * to the factory that the path returns from factory(). A null input gives null, false or an empty
 * collection rather than an exception.
 */
package oracle.eclipse.tools.rest.runtime.restapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.util.StringUtil;

public final class PathObjectUtil {

    private PathObjectUtil() {
    }

    /**
     * Follows parent() links until one returns null. A null path is returned unchanged.
     */
    public static PathObject getRoot(PathObject path) {
        if (path != null) {
            for (PathObject parent = path.parent(); parent != null; parent = path.parent()) {
                path = parent;
            }
            return path;
        }

        return path;
    }

    public static Class<? extends PathObject> getPathType(PathObject path) {
        return path != null ? getPathType(path.getClass()) : null;
    }

    public static boolean isCollectionItem(PathObject path) {
        if (path != null && path.factory().isCollectionItem(path)) {
            return true;
        }

        return false;
    }

    public static boolean canBeParentOfCollectionItem(PathObject path) {
        if (path != null && path.factory().canBeParentOfCollectionItem(path)) {
            return true;
        }

        return false;
    }

    public static Class<? extends PathObject> getPathType(Class<?> type) {
        if (type != null) {
            Predicate<Class<?>> pathTypeChecker = candidate -> {
                PathValue pathValue;
                if (candidate != null && !PathObject.class.getName().equals(candidate.getName()) && PathObject.class.isAssignableFrom(candidate) && (pathValue = candidate.getAnnotation(PathValue.class)) != null && StringUtil.isNotEmpty(pathValue.value())) {
                    return true;
                }

                return false;
            };

            Class<?> cls = type;
            while (cls != null) {
                if (pathTypeChecker.test(cls)) {
                    return (Class<? extends PathObject>) cls;
                }

                cls = cls.getSuperclass();
            }

            // Fall back to searching the implemented interfaces, level by level
            @SuppressWarnings("unchecked")
            Function<Class<?>, Class<?>>[] recursiveFunctionWrapper = (Function<Class<?>, Class<?>>[]) new Function[1];
            // The single-element array lets the lambda call itself.
            recursiveFunctionWrapper[0] = clazz -> {
                Class<?>[] interfaces = clazz.getInterfaces();

                for (Class<?> intfc : interfaces) {
                    if (pathTypeChecker.test(intfc)) {
                        return intfc;
                    }
                }

                for (Class<?> intfc : interfaces) {
                    Class<? extends PathObject> result = (Class<? extends PathObject>) recursiveFunctionWrapper[0].apply(intfc);
                    if (result != null) {
                        return result;
                    }
                }

                return null;
            };

            return (Class<? extends PathObject>) recursiveFunctionWrapper[0].apply(type);
        }

        return null;
    }

    public static List<PathVariable> getPathVariables(PathObject path) {
        return path != null ? path.factory().getPathVariables(path) : Collections.emptyList();
    }

    /**
     * Null when there is no attribute, or when the attribute combines ObjectType with the name
     * 'none'. Otherwise returns the attribute's own name, or the variable's name when the
     * attribute name is empty.
     */
    public static String getAttributeName(PathVariable pathVariable) {
        PathVariable.Attribute attribute;
        return pathVariable == null ? null
             : (attribute = pathVariable.attribute()) == null ? null
             : attribute.type() == ObjectType.class && "none".equals(attribute.name()) ? null
             : StringUtil.isNotEmpty(attribute.name()) ? StringUtil.toNotEmptyString(attribute.name())
             : StringUtil.toNotEmptyString(pathVariable.name());
    }

    /**
     * Maps each attribute name to the argument stored under its variable's name. An argument that
     * was never supplied maps to null. An empty result becomes an immutable empty map.
     */
    public static Map<String, ?> getAttributeArgumentMap(PathObject path) {
        List<PathVariable> pathVariables = getPathVariables(path);
        if (!pathVariables.isEmpty()) {
            Map<String, Object> map = new HashMap<>(pathVariables.size());
            for (PathVariable pathVariable : pathVariables) {
                String attribute = getAttributeName(pathVariable);
                if (attribute != null) {
                    map.put(attribute, path.arguments().get(pathVariable.name()));
                }
            }

            if (!map.isEmpty()) {
                return Collections.unmodifiableMap(map);
            }
        }

        return Collections.emptyMap();
    }

    public static Class<? extends PathObject> getEquivalentPathType(PathObject path) {
        return path == null ? null : getEquivalentPathType(path.factory().getPathValue(path));
    }

    /**
     * Null when the equivalent type is unset or is PathObject itself, so only a real subtype is
     * returned.
     */
    public static Class<? extends PathObject> getEquivalentPathType(PathValue pathValue) {
        return pathValue == null ? null : pathValue.equivalentPathType() == null ? null : pathValue.equivalentPathType().getName().equals(PathObject.class.getName()) ? null : pathValue.equivalentPathType();
    }
}
