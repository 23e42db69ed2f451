package oracle.eclipse.tools.rest.runtime.datatype;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

/**
 * BeanPropertyChangeListenerAdapter adapts {@link PropertyChangeListener} from
 * {@link java.beans} to {@link AttributeChangeListener} from
 * <code>runtime.rest</code>.
 *
 */
public final class BeanPropertyChangeListenerAdapter
    implements AttributeChangeListener
{
    /** Listener to be called with changes to the property. */
    private PropertyChangeListener beanListener;

    /**
     * Constructor for {@link BeanPropertyChangeListenerAdapter}.
     * 
     * @param beanListener
     *                     Listener to be called with changes to the property.
     */
    public BeanPropertyChangeListenerAdapter(
        final PropertyChangeListener beanListener )
    {
        // Rejects a null listener here, so attributeChanged never has to check it and the adapter
        // always wraps a real listener.
        this.beanListener = Objects.requireNonNull( beanListener );
    }

    /**
     * Returns Adapted {@link PropertyChangeListener} from {@link java.beans}.
     * 
     * @return Adapted {@link PropertyChangeListener} from {@link java.beans}.
     */
    public PropertyChangeListener getAdaptedListener()
    {
        return this.beanListener;
    }

    /**
     * Adapted {@link AttributeChangeListener#attributeChanged(AttributeChangeEvent)}
     * method, which creates wrapped event {@link PropertyChangeEvent} from
     * {@link java.beans} and dispatches it.
     * 
     * @param e
     *          {@link AttributeChangeEvent} with data
     */
    @Override
    public void attributeChanged( final AttributeChangeEvent e )
    {
        // Each attribute event becomes a new bean event: the attribute name is used as the
        // property name, and the source, old value and new value are passed through unchanged.
        final PropertyChangeEvent changeEvent = new PropertyChangeEvent(
            e.getSource(), e.getAttributeName(), e.getOldValue(),
            e.getNewValue() );
        // Dispatch is synchronous on the caller's thread, so anything the bean listener throws
        // reaches whoever fired the attribute event.
        this.beanListener.propertyChange( changeEvent );
    }
}
