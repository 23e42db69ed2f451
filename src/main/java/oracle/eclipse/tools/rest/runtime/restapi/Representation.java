package oracle.eclipse.tools.rest.runtime.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to annotate representations for input or output parameters. It should be used for
 * methods. Currently, there is no equivalent for classes, however, specific representations can be added to the class
 * declaration later.
 *
 */
@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Representation
{

    /**
     * The type that is the representation of an input or output structure. If the type is obtained from an {@link Path}
     * annotation, then it corresponds to the equivalent path type.
     * 
     * @return The object type that is the representation on the client site of the input or output.
     */
    Class<?> type() default Representation.class;

    /**
     * Flag indicating whether the type is representation is multiple.
     * 
     * @return A flag indicating whether a single object must be passed/received (<code>false</code>), or a sequence of
     *         objects (<code>true</code>).
     */
    boolean multiple() default false;

    /**
     * The list of field attributes for the representation. It is interpreted as a <strong>required</strong> list, unless
     * '**' is used as single element, then the list must contain only that single element and means that all allowed
     * attributes are being used and no specific list of attributes. If '**' is not used, then '*' can be used as
     * wildcard combined with other field names.
     * 
     * @return The list of fields to be expected as representation. An array with a single String equal to '**' means
     *         that all valid fields of the object are expected.
     */
    String[] attributes() default {};

}
