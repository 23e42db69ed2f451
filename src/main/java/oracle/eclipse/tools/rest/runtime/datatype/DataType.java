package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DataType assigns type of the value for the method, typically with both get
 * and set. Value is assigned either to the method or to the class for which
 * all getters get updated.
 * <p>
 *
 */

@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention( RetentionPolicy.RUNTIME )
public @interface DataType
{
    /**
     * Name of the method that will be created on the proxy.
     * 
     * @return Name of the method that will be created on the proxy.
     */
    public String name() default "";

    /**
     * Actual type of the value this method returns. This type may not be the
     * same as the type for return value, as last could be of type Object, for
     * example.
     * <p>
     * Type is used for adding types of arguments to be created lists, sets or
     * maps of POJOs.
     * 
     * @return Actual type of the value this method returns.
     */
    public Class<?> type() default DataType.class;

    /**
     * Is true if return value is {@link java.util.Set} or
     * {@link java.util.List} of the given {@link #type()}.
     * 
     * @return Is true if return value is {@link java.util.Set} or
     *         {@link java.util.List} of the given {@link #type()}.
     */
    public boolean multiple() default false;

    /**
     * Custom format provided.
     * 
     * @return Value for the format.
     */
    public String format() default "";
}
