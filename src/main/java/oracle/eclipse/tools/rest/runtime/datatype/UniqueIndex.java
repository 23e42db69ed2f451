package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link UniqueIndex} marks attribute as unique index attribute for type.
 * Static methods use unique indexes for matching two data objects. If none of
 * attributes are marked as unique attributes, then all parameters are used to
 * match data objects.
 * <p>
 *
 */

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
@Repeatable( UniqueIndexes.class )
public @interface UniqueIndex
{
    /**
     * Attribute of unique index.
     * 
     * @return Attribute of unique index.
     */
    public String[] value();
}
