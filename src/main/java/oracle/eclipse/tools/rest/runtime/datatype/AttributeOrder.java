package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link AttributeOrder} assigns order for predefined {@link ObjectType}
 * attributes, if proxy objects implementing {@link ObjectType} needs to have
 * hierarchy of attributes for UI building.
 * <p>
 *
 */

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
public @interface AttributeOrder
{
    /**
     * Order for list of {@link ObjectType} attributes names, that will be used
     * in UI building.
     * 
     * @return Order for list of {@link ObjectType} attributes names.
     */
    public String[] value();
}
