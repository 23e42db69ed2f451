package oracle.eclipse.tools.rest.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public abstract class BaseFactory<I> {

    private boolean disposed;

    /**
     * Prefers the container annotation when it holds at least one value and returns those values
     * as an unmodifiable list. Otherwise it falls back to the single annotation. Any null argument
     * for the type or annotation type, or no annotation found, yields an empty list.
     */
    protected static <T extends Annotation, R extends Annotation> List<T> getRepeatedAnnotation(Class<?> type,
            Class<T> annotationType, Class<R> repeatedAnnotationType, Function<R, T[]> repeatedAnnotationGetter) {
        if (type != null && annotationType != null) {
            if (repeatedAnnotationType != null && repeatedAnnotationGetter != null) {
                R repeatedAnnotation = type.getAnnotation(repeatedAnnotationType);
                if (repeatedAnnotation != null) {
                    T[] values = repeatedAnnotationGetter.apply(repeatedAnnotation);
                    if (values != null && values.length > 0) {
                        return Collections.unmodifiableList(Arrays.asList(values));
                    }
                }
            }
            T value = type.getAnnotation(annotationType);
            if (value != null) {
                return Collections.singletonList(value);
            }
        }
        return Collections.emptyList();
    }

    /**
     * doDispose runs first, so if it throws, the factory stays usable and isDisposed still reports
     * false.
     */
    public final void dispose() {
        doDispose();
        disposed = true;
    }

    public final boolean isDisposed() {
        return disposed;
    }

    /**
     * Hook for subclasses to release resources; it is called once for each dispose call.
     */
    protected void doDispose() {
        // default implementation does nothing
    }

    @SuppressWarnings("unchecked")
    public final <T extends I> T create(Class<T> type, Object... args)
            throws IllegalArgumentException, IllegalStateException {
        if (isDisposed()) {
            throw new IllegalStateException("Disposed factory");
        }
        // Anything thrown while building the handler or proxy, errors included, is wrapped into
        // IllegalStateException, and so is a failed cast.
        try {
            Class<?>[] types = new Class<?>[] { type };
            InvocationHandler handler = createHandler(types, args);
            if (handler != null) {
                // Proxy.newProxyInstance only accepts interfaces, so a class type ends up in the
                // catch block.
                Object object = Proxy.newProxyInstance(type.getClassLoader(), types, handler);
                return type.cast(object);
            }
        } catch (Throwable t) {
            throw new IllegalStateException(String.format("Invalid type '%s'", type), t);
        }
        // Reached only when createHandler returned null.
        throw new IllegalStateException(String.format("Invalid type '%s'", type));
    }

    protected abstract InvocationHandler createHandler(Class<?>[] types, Object... args);

}
