package oracle.eclipse.tools.rest.runtime.datatype;

import java.util.EventObject;

/**
 * AttributeChangeEvent carries the old and new value of an attribute of an
 * {@link ObjectType}, passed to {@link AttributeChangeListener}.
 * <p>
 *
 */
public class AttributeChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** Name of the changed attribute. */
    private final String attributeName;

    /** Value before the change. */
    private final transient Object oldValue;

    /** Value after the change. */
    private final transient Object newValue;

    public AttributeChangeEvent( final ObjectType source,
        final String attributeName, final Object oldValue,
        final Object newValue )
    {
        super( source );
        this.attributeName = attributeName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    @Override
    public ObjectType getSource()
    {
        return (ObjectType) super.getSource();
    }

    public String getAttributeName()
    {
        return this.attributeName;
    }

    public Object getOldValue()
    {
        return this.oldValue;
    }

    public Object getNewValue()
    {
        return this.newValue;
    }
}
