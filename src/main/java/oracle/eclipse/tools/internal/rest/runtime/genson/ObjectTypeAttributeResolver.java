/*
 * Gives Genson the JSON name of a getter or setter on an object type, taken from the attribute
 * name that one of the current context's object-type factories assigns to it. Returning null from
 * every other overload leaves constructor parameters and fields to Genson's other resolvers.
 */
package oracle.eclipse.tools.internal.rest.runtime.genson;

import com.owlike.genson.reflect.PropertyNameResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeFactory;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeUtil;

/**
 * Names the JSON property of an object-type getter or setter after the attribute that the
 * context's object-type factories give it; resolves nothing else, so Genson's own naming applies.
 */
final class ObjectTypeAttributeResolver implements PropertyNameResolver {

    /**
     * The supplier is asked on each call rather than once, so the context in effect at resolution
     * time is used.
     */
    private final Supplier<ClientContext> clientContextSupplier;

    ObjectTypeAttributeResolver(Supplier<ClientContext> clientContextSupplier) {
        this.clientContextSupplier = clientContextSupplier;
    }

    @Override
    public String resolve(int parameterIdx, Constructor<?> fromConstructor) {
        return null;
    }

    @Override
    public String resolve(int parameterIdx, Method fromMethod) {
        return null;
    }

    @Override
    public String resolve(Field fromField) {
        return null;
    }

    @Override
    public String resolve(Method fromMethod) {
        // The factories are asked in order and the first one that names the method wins. With no
        // context, or when no factory knows the method, null defers to Genson's default naming.
        ClientContext clientContext = clientContextSupplier.get();
        if (clientContext != null) {
            for (ObjectTypeFactory factory : clientContext.objectTypeFactories()) {
                String attributeName = ObjectTypeUtil.getAttributeName(factory, fromMethod);
                if (attributeName != null) {
                    return attributeName;
                }
            }
        }
        return null;
    }
}
