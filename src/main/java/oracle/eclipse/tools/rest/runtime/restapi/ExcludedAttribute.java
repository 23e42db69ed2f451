package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ExcludedAttribute marks method as the one that does not map to attribute and
 * should not be mapped to the
 * {@link oracle.eclipse.tools.rest.runtime.datatype.ObjectType}.
 * <p>
 *
 */

@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface ExcludedAttribute
{
}
