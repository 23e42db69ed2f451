/*
 * Builds a Genson serializer configuration tied to one ClientContext. The constructor stores the
 * required context and then configures Genson to use methods, a bean property factory built from
 * the class-to-attribute-names map, and an attribute resolver. It also replaces the converter
 * factory with one that wraps the base builder's factory. The resolver and converter factory
 * receive getClientContext as a method reference, so they read the context when they run rather
 * than copying it at construction.
 */
package oracle.eclipse.tools.internal.rest.runtime.genson;

import com.owlike.genson.Converter;
import com.owlike.genson.Factory;
import com.owlike.genson.GensonBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;

final class ObjectTypeGensonBuilder extends GensonBuilder {

    private ClientContext clientContext;

    public ObjectTypeGensonBuilder(ClientContext clientContext, Map<Class<?>, Set<String>> attributeMap) {
        // The context must be assigned before configure runs, because configure hands out
        // suppliers that read this field.
        this.clientContext = Objects.requireNonNull(clientContext);
        configure(attributeMap);
    }

    public ClientContext getClientContext() {
        return clientContext;
    }

    private void configure(Map<Class<?>, Set<String>> attributeMap) {
        useMethods(true);
        withBeanPropertyFactory(new ObjectTypeBeanFactory(attributeMap));
        with(new ObjectTypeAttributeResolver(this::getClientContext));
    }

    @Override
    protected Factory<Converter<?>> createConverterFactory() {
        // Keeps the converters the base builder would create as a fallback inside
        // ObjectTypeConverterFactory.
        return new ObjectTypeConverterFactory(this::getClientContext, super.createConverterFactory());
    }
}
