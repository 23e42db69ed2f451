package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The specification of a redirection result.
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Redirection
{

    /**
     * The representations of the redirection.
     * 
     * @return The list of representations to be used as a redirected result. Can be empty.
     */
    Representation[] representations() default {};

    /**
     * The parameters to construct the request for the redirected resource(s).
     * 
     * @return The optional parameters for the target resource to identify the target location.
     */
    Header[] headers() default {};

}
