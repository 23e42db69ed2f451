/*
 * Adds a Genson converter for object types on top of a default converter factory. Writing uses the
 * bean descriptor of each object's runtime class. Reading first creates the object through the
 * supplied client context, then fills it through the descriptor of the created object's class.
 * Every type that is not an ObjectType goes to the default factory unchanged.
 */
package oracle.eclipse.tools.internal.rest.runtime.genson;

import com.owlike.genson.Context;
import com.owlike.genson.Converter;
import com.owlike.genson.Factory;
import com.owlike.genson.Genson;
import com.owlike.genson.reflect.BeanDescriptor;
import com.owlike.genson.reflect.TypeUtil;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;
import com.owlike.genson.stream.ValueType;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.function.Supplier;

import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;

/**
 * Converts object types through the bean descriptor of the object's class, creating each object it
 * reads with the context, so that the registered object-type factories are used; every other type
 * goes to the default factory.
 */
final class ObjectTypeConverterFactory implements Factory<Converter<?>> {

    /**
     * The context is looked up at each read, not when the converter is built.
     */
    private final Supplier<ClientContext> clientContextSupplier;
    private final Factory<Converter<?>> defaultFactory;

    ObjectTypeConverterFactory(Supplier<ClientContext> clientContextSupplier, Factory<Converter<?>> defaultFactory) {
        this.clientContextSupplier = Objects.requireNonNull(clientContextSupplier);
        this.defaultFactory = Objects.requireNonNull(defaultFactory);
    }

    @Override
    public Converter<?> create(Type type, Genson genson) {
        Class<?> rawClass = TypeUtil.getRawClass(type);
        // A converter is built per requested type; the type is only used when creating objects
        // during reads.
        return ObjectType.class.isAssignableFrom(rawClass) ? new ObjectTypeConverter(rawClass.asSubclass(ObjectType.class))
                : defaultFactory.create(type, genson);
    }

    @SuppressWarnings("unchecked")
    private static BeanDescriptor<ObjectType> getBeanDescriptor(ObjectType object, Context ctx) {
        // Keyed by the object's runtime class rather than the declared type, so attributes that
        // only a subclass or factory-made class exposes are still seen.
        return (BeanDescriptor<ObjectType>) ctx.genson.getBeanDescriptorProvider().provide(object.getClass(), ctx.genson);
    }

    private final class ObjectTypeConverter implements Converter<ObjectType> {

        private final Class<? extends ObjectType> type;

        ObjectTypeConverter(Class<? extends ObjectType> type) {
            this.type = type;
        }

        @Override
        public void serialize(ObjectType object, ObjectWriter writer, Context ctx) {
            if (object == null) {
                writer.writeNull();
            } else {
                getBeanDescriptor(object, ctx).serialize(object, writer, ctx);
            }
        }

        @Override
        public ObjectType deserialize(ObjectReader reader, Context ctx) {
            // A JSON null becomes a null object without asking the context to create one.
            if (reader.getValueType() == ValueType.NULL) {
                return null;
            }
            // Created before reading so that the factories registered with the context produce the
            // instance; the descriptor then fills it in place.
            ObjectType object = clientContextSupplier.get().createObjectType(type);
            getBeanDescriptor(object, ctx).deserialize(object, reader, ctx);
            return object;
        }
    }
}
