package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link UniqueIndexes} marks list of attributes as unique index attributes for type.
 * Static methods use unique indexes for matching two data objects. If none of
 * attributes are marked as unique attributes, then all parameters are used to
 * match data objects.
 * <p>
 *
 */

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
public @interface UniqueIndexes
{
    /**
     * List of unique indexes to be applied to the class.
     * 
     * @return List of unique indexes to be applied to the class.
     */
    public UniqueIndex[] value();
}
