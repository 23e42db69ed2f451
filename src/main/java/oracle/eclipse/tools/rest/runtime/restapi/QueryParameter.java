package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows the definition of query parameters. This annotation supports two modes of operation with
 * different use cases:
 * <p>
 * Method: For a schema based {@link PathObject}, complex query parameters (e.g., queryA and queryB) can be specified.
 * The parameter marker will be added behind the URL for each call.
 * </p>
 * <p>
 * Parameter: A query parameter may have a name, but no value. In this case, the parameter value will be used as the
 * "value" of the query parameter itself.
 * </p>
 *
 */
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(QueryParameters.class)
public @interface QueryParameter
{

    /**
     * The name of the query parameter. The URL will be extended with "name={something}" if the value is not empty,
     * otherwise only the name is added. The content of 'something' is the content of the 'value' parameter.
     * 
     * @return The name of the query parameter. This name is not url-encoded.
     */
    String name();

    /**
     * The value of the query parameter. Only applicable if the target is a method. In the case a parameter marker is
     * used to specify the requests target, then the value is set at runtime and will be overwritten.
     * 
     * @return The value of the parameter. This value is not url-encoded.
     */
    String value() default "";

}
