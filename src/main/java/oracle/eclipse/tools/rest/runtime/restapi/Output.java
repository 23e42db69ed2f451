package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Output defines wrapper for output mapping specifically for media type. Output
 * mapping can be defined for methods that return type of
 * {@link oracle.eclipse.tools.rest.runtime.datatype.ObjectType}, but there is
 * no specific media type assigned to it.
 * <p>
 * 
 *
 */

@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface Output
{
    /**
     * Output mapping for media type, e.g.
     * 
     * <pre>
     * &#64;Output (
     *     representations = {
     *         &#64;Representation (
     *             mediaType = HTTPMediaType.JSON,
     *             elementName = "persons",
     *             collectionName = "items"
     *         ),
     *         &#64;Representation (
     *             mediaType = HTTPMediaType.XML
     *         )
     *     }
     * )
     * </pre>
     * 
     * @return Output mapping for media type.
     */
    public Representation[] representations() default {};
}
