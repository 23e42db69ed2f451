package oracle.eclipse.tools.internal.rest.runtime.genson;

import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;

public final class GensonUtil {

    private GensonUtil() {
    }

    /**
     * Null values are left out of the JSON unless the context serializes them.
     */
    public static Genson createGenson(ClientContext clientContext, Map<Class<?>, Set<String>> attributeMap) {
        return new ObjectTypeGensonBuilder(clientContext, attributeMap)
                .setSkipNull(!clientContext.isSerializeNullValues()).create();
    }

    /**
     * The type of a List of the given element type.
     */
    public static GenericType<Object> createCollectionType(Class<?> elementType) {
        return GenericType.of(new ParameterizedType() {

            @Override
            public Type[] getActualTypeArguments() {
                return new Type[] { elementType };
            }

            @Override
            public Type getRawType() {
                return List.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            // Equal to every List type of the same element, so Genson's converter cache finds it
            // again instead of building a converter for each object that is read.
            @Override
            public boolean equals(Object obj) {
                return obj instanceof ParameterizedType && ((ParameterizedType) obj).getRawType() == List.class
                        && ((ParameterizedType) obj).getOwnerType() == null
                        && Arrays.equals(((ParameterizedType) obj).getActualTypeArguments(), getActualTypeArguments());
            }

            @Override
            public int hashCode() {
                return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
            }
        });
    }
}
