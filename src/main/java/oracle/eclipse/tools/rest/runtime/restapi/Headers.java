package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Headers provides variable arguments to be added to the headers for the REST
 * service. Arguments provided to the method would set header variable by
 * passing it to the generated call with applied @ annotation.
 * <p>
 * 
 *
 */

@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface Headers
{
    /**
     * Header arguments that are passed to the method.
     * 
     * @return Header arguments that are passed to the method.
     */
    public Header[] value();
}
