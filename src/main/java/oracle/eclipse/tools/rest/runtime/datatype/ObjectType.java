package oracle.eclipse.tools.rest.runtime.datatype;

import java.util.List;

/**
 * Interface for objects acting as POJO objects. {@link ObjectType} instances
 * (including resources and data types) are realized either as classes from URI
 * template or defined as interfaces. Data type instances returned in calls are
 * POJO objects implementing {@link ObjectType} interface.
 * <p>
 * 
 *
 */

public interface ObjectType
{
    /**
     * Returns the factory assigned to the {@link ObjectType} instance.
     * 
     * @return The factory assigned to the {@link ObjectType} instance.
     * 
     */
    public ObjectTypeFactory factory();

    /**
     * Returns names of the attributes, both set and unset ones.
     * 
     * @return Names of the attributes, both set and unset ones.
     */
    public List<String> attributeNames();

    /**
     * Sets the value to the attribute and adds new attribute if attribute does
     * not exist. Setting <code>null</code> value would lead to un-setting value
     * (in the same way as {@link #unset(String)} method does).
     * 
     * @param attributeName
     *                          Name of the attribute to be set.
     * @param newValue
     *                          Value to set to the attribute.
     * 
     * @throws IllegalArgumentException
     *                                      if <code>attributeName</code> is a
     *                                      read-only one.
     */
    public void set( String attributeName, Object newValue )
        throws IllegalArgumentException;

    /**
     * Removes attribute value by attribute name.
     * 
     * @param attributeName
     *                          Name of the attribute to be removed.
     * 
     * @throws IllegalArgumentException
     *                                      if <code>attributeName</code> is a
     *                                      read-only one.
     */
    public void unset( String attributeName )
        throws IllegalArgumentException;

    /**
     * Returns current value assigned for the attribute name. If the value was
     * not previously set return <code>null</code>.
     * 
     * @param attributeName
     *                          Name of the attribute to get value from.
     * 
     * @return Value assigned for the attribute name.
     * 
     * @throws IllegalArgumentException
     *                                      if <code>attributeName</code> is
     *                                      not valid.
     */
    public Object get( String attributeName )
        throws IllegalArgumentException;

    /**
     * Registers {@link AttributeChangeListener} for the instance of this
     * {@link ObjectType}.
     * <p>
     * 
     * @param l
     *          {@link AttributeChangeListener} to check for new or existing
     *          attribute.
     * 
     */
    public void addAttributeChangeListener( AttributeChangeListener l );

    /**
     * Removes registration of the {@link AttributeChangeListener} for the
     * instance of this {@link ObjectType}.
     * <p>
     * 
     * @param l
     *          {@link AttributeChangeListener} to check for new or existing
     *          attribute.
     * 
     */
    public void removeAttributeChangeListener( AttributeChangeListener l );
}
