package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A header to be sent with the request of the annotated method. Several headers are collected in
 * {@link Headers}.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Headers.class)
public @interface Header
{

    /**
     * The name of the header.
     * 
     * @return The name of the header.
     */
    String name() default "";

    /**
     * The value of the header. An empty value sends the header without value.
     * 
     * @return The value of the header.
     */
    String value() default "";

}
