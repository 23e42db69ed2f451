package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action provides {@link HTTPMethod} to be used to perform action on target
 * using REST API call.
 * <p>
 * 
 *
 */

@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface Action
{
    /**
     * {@link HTTPMethod} type for the action.
     * 
     * @return {@link HTTPMethod} type for the action.
     */
    public HTTPMethod value();
}
