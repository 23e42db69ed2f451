package oracle.eclipse.tools.internal.rest.runtime.genson;

import com.owlike.genson.Context;
import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;
import com.owlike.genson.reflect.BeanCreator;
import com.owlike.genson.reflect.BeanPropertyFactory;
import com.owlike.genson.reflect.PropertyAccessor;
import com.owlike.genson.reflect.PropertyMutator;
import com.owlike.genson.reflect.TypeUtil;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeUtil;

/**
 * Writes and reads only the attributes that the map names for a class or its subtypes (an empty
 * set names all of them, and '*' in a name is a wildcard); object-type attributes are read with
 * the type their object-type factory gives them. Other properties are left to Genson.
 */
final class ObjectTypeBeanFactory implements BeanPropertyFactory {

    private final Map<Class<?>, Set<String>> attributeMap;

    ObjectTypeBeanFactory(Map<Class<?>, Set<String>> attributeMap) {
        this.attributeMap = attributeMap != null ? attributeMap : Collections.emptyMap();
    }

    /**
     * The map lists subtypes before their supertypes, so the first class that matches is the most
     * specific one.
     */
    private boolean isIncluded(Type ofType, String name) {
        Class<?> ofClass = TypeUtil.getRawClass(ofType);
        for (Map.Entry<Class<?>, Set<String>> entry : attributeMap.entrySet()) {
            if (entry.getKey().isAssignableFrom(ofClass)) {
                return entry.getValue().isEmpty() || entry.getValue().stream().anyMatch(attribute -> matches(attribute, name));
            }
        }
        return true;
    }

    /**
     * '*' stands for any text, so "**" alone matches every name.
     */
    private static boolean matches(String attribute, String name) {
        return attribute.indexOf('*') < 0 ? attribute.equals(name)
                : name.matches(Arrays.stream(attribute.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    /**
     * Proxy classes carry no generic signatures, so the type is taken from the implemented
     * interface where it declares the method.
     */
    private static Type getParameterType(Method method) {
        for (Class<?> type : method.getDeclaringClass().getInterfaces()) {
            try {
                return type.getMethod(method.getName(), method.getParameterTypes()).getGenericParameterTypes()[0];
            } catch (NoSuchMethodException e) {
                // not declared by this interface
            }
        }
        return method.getGenericParameterTypes()[0];
    }

    @Override
    public PropertyAccessor createAccessor(String name, Field field, Type ofType, Genson genson) {
        return isIncluded(ofType, name) ? null
                : new PropertyAccessor.FieldAccessor(name, field, field.getGenericType(), TypeUtil.getRawClass(ofType)) {

                    @Override
                    public void serialize(Object propertySource, ObjectWriter writer, Context ctx) {
                        // excluded: nothing is written
                    }
                };
    }

    @Override
    public PropertyAccessor createAccessor(String name, Method method, Type ofType, Genson genson) {
        return isIncluded(ofType, name) ? null
                : new PropertyAccessor.MethodAccessor(name, method, method.getGenericReturnType(), TypeUtil.getRawClass(ofType)) {

                    @Override
                    public void serialize(Object propertySource, ObjectWriter writer, Context ctx) {
                        // excluded: nothing is written
                    }
                };
    }

    @Override
    public PropertyMutator createMutator(String name, Field field, Type ofType, Genson genson) {
        return isIncluded(ofType, name) ? null
                : new PropertyMutator.FieldMutator(name, field, field.getGenericType(), TypeUtil.getRawClass(ofType)) {

                    @Override
                    public void deserialize(Object into, ObjectReader reader, Context ctx) {
                        reader.skipValue();
                    }
                };
    }

    @Override
    public PropertyMutator createMutator(String name, Method method, Type ofType, Genson genson) {
        boolean included = isIncluded(ofType, name);
        return included && !ObjectType.class.isAssignableFrom(method.getDeclaringClass()) ? null
                : new AttributeMutator(name, method, getParameterType(method), TypeUtil.getRawClass(ofType), included);
    }

    @Override
    public BeanCreator createCreator(Type ofType, Constructor<?> ctr, String[] resolvedNames, Genson genson) {
        return null;
    }

    @Override
    public BeanCreator createCreator(Type ofType, Method method, String[] resolvedNames, Genson genson) {
        return null;
    }

    /**
     * Skips an excluded value; reads an object-type attribute, or a list of them, with the type
     * that the object's factory gives the setter, as set by @DataType(type, multiple).
     */
    private static final class AttributeMutator extends PropertyMutator.MethodMutator {

        private final boolean included;

        AttributeMutator(String name, Method setter, Type type, Class<?> concreteClass, boolean included) {
            super(name, setter, type, concreteClass);
            this.included = included;
        }

        @Override
        public void deserialize(Object into, ObjectReader reader, Context ctx) {
            if (!included) {
                reader.skipValue();
                return;
            }
            ObjectTypeUtil.TypeInfo typeInfo = into instanceof ObjectType
                    ? ObjectTypeUtil.getTypeInfo(((ObjectType) into).factory(), _setter) : null;
            if (typeInfo != null && ObjectType.class.isAssignableFrom(typeInfo.getType())) {
                GenericType<?> valueType = typeInfo.isMultiple() ? GensonUtil.createCollectionType(typeInfo.getType())
                        : GenericType.of(typeInfo.getType());
                mutate(into, ctx.genson.deserialize(valueType, reader, ctx));
            } else {
                super.deserialize(into, reader, ctx);
            }
        }
    }
}
