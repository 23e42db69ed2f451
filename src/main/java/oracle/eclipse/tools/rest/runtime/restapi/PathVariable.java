package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;

/**
 * This annotation should be applied to a type (class/interface) that corresponds to a path value of an URI captured by
 * an @Path annotation. The annotation has to contain the name that is expected to appear as {name} on the path.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(PathVariables.class)
public @interface PathVariable
{

    /**
     * The name that appears as {name} in the corresponding path expression.
     *
     * @return The name as it appears inside the path expression.
     */
    String name();

    /**
     * The details of the datatype and the attribute name that is expected for that path variable.
     * 
     * @return The details of the datatype and the attribute name that is expected for that path variable.
     */
    Attribute attribute() default @Attribute(
        type = ObjectType.class,
        name = "none");

    /**
     * A type that contains the definition of the attribute (scalar type or complex type) as well as the name of the
     * attribute that should be captured in the path. An empty name indicates that the attribute name does not matter and
     * will not be used in the object to expression translation.
     *
     */
    @Target(ElementType.ANNOTATION_TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Attribute
    {

        /**
         * The type that needs to be converted into a path element expression. The conversion is dependent on the datatype
         * of attribute.
         * 
         * @return The type that is being converted.
         */
        Class<? extends ObjectType> type();

        /**
         * The name of the attribute that should be converted into a path element expression. An empty name indicates that
         * the attribute name does not matter and will not be used in the object to expression translation.
         * 
         * @return The name of the attribute.
         */
        String name() default "";

    }

}
