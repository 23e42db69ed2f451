package oracle.eclipse.tools.rest.runtime.datatype;

import java.util.EventListener;

/**
 * AttributeChangeListener provides single method signature to intercept changes
 * in attribute. Instance of this interface will get called with the old and new
 * value.
 * <p>
 *
 */

@FunctionalInterface
public interface AttributeChangeListener extends EventListener
{
    /**
     * {@link AttributeChangeEvent} event with old and new values of attribute
     * will be passed to the method.
     * 
     * @param e
     *                     {@link AttributeChangeEvent} event with old and new
     *                     values of attribute
     */
    public void attributeChanged( AttributeChangeEvent e );
}
