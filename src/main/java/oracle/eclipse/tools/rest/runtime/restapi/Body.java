package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Body provides variable arguments to be added to the body payload for the REST
 * service. Arguments provided to the method would set body variable by passing
 * it to the generated call with applied @ annotation.
 * <p>
 * 
 *
 */

@Target( ElementType.PARAMETER )
@Retention( RetentionPolicy.RUNTIME )
public @interface Body
{
    /**
     * Name of the argument that is passed to the method.
     * 
     * @return Name of the argument that is passed to the method.
     */
    public String value();
}
