package oracle.eclipse.tools.rest.runtime.datatype;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Utilities to work with {@link ObjectType} instances and their methods. Types
 * are used for prediction of the model class, while {@link ObjectType}
 * instances are proxy instances.
 * <p>
 *
 */

public final class ObjectTypeUtil
{
    /** Hidden constructor for utility methods. */
    private ObjectTypeUtil()
    {
    }

    /**
     * TypeInfo class to represent type and if it is multiple for the object
     * type method.
     * 
     *
     */
    public static final class TypeInfo
    {
        /** Type to be associated with the method. */
        private Class<?> type;

        /** True if method is associated with array of multiple instances. */
        private boolean multiple;

        /**
         * Constructor for {@link TypeInfo} instance from existing type and
         * multiple values.
         * 
         * @param type
         *                     Type to be associated with the method.
         * @param multiple
         *                     True if method is associated with array of
         *                     multiple instances.
         */
        public TypeInfo( final Class<?> type, final boolean multiple )
        {
            super();
            this.type = type;
            this.multiple = multiple;
        }

        /**
         * Returns type to be associated with the method.
         * 
         * @return Type to be associated with the method.
         */
        public Class<?> getType()
        {
            return this.type;
        }

        /**
         * Returns True if method is associated with array of multiple
         * instances.
         * 
         * @return True if method is associated with array of multiple
         *         instances.
         */
        public boolean isMultiple()
        {
            return this.multiple;
        }
    }

    /**
     * Returns attribute name for the {@link ObjectType} method from
     * {@link ObjectTypeFactory}.
     * 
     * @param objectTypeFactory
     *                              Factory to be used to retrieve data from.
     * @param method
     *                              Method to get attribute name for.
     * 
     * @return Attribute name.
     */
    public static String getAttributeName(
        final ObjectTypeFactory objectTypeFactory, final Method method )
    {
        // With no factory or no method info, this returns null and does not throw.
        if( objectTypeFactory != null )
        {
            final ObjectTypeFactory.MethodInfo info = objectTypeFactory.getMethodInfo( method );
            if( info != null )
            {
                return info.getAttributeName();
            }
        }
        return null;
    }

    /**
     * Returns {@link TypeInfo} for the {@link ObjectType} method from
     * {@link ObjectTypeFactory}.
     * 
     * @param objectTypeFactory
     *                              Factory to be used to retrieve data from.
     * @param method
     *                              Method to get type for.
     * 
     * @return {@link TypeInfo}.
     */
    public static TypeInfo getTypeInfo(
        final ObjectTypeFactory objectTypeFactory, final Method method )
    {
        if( objectTypeFactory != null )
        {
            final ObjectTypeFactory.MethodInfo info = objectTypeFactory.getMethodInfo( method );
            // A method with no known type gives null instead of a TypeInfo with a null type, so a
            // non-null result always has a type.
            if( info != null && info.getType() != null )
            {
                return new TypeInfo( info.getType(), info.isMultiple() );
            }
        }
        return null;
    }

    /**
     * Returns format for the {@link ObjectType} method from
     * {@link ObjectTypeFactory}.
     * 
     * @param objectTypeFactory
     *                              Factory to be used to retrieve data from.
     * @param method
     *                              Method to get format for.
     * 
     * @return Format of the method.
     */
    public static String getFormat(
        final ObjectTypeFactory objectTypeFactory, final Method method )
    {
        if( objectTypeFactory != null )
        {
            final ObjectTypeFactory.MethodInfo info = objectTypeFactory.getMethodInfo( method );
            if( info != null )
            {
                return info.getFormat();
            }
        }
        return null;
    }

    /**
     * Returns list of the unique indexes, if they defined.
     * 
     * @param objectType
     *                       {@link ObjectType} to get indexes from.
     * 
     * @return List of the unique indexes.
     */
    public static List<List<String>> getUniqueIndexes(
        final ObjectType objectType )
    {
        // A null object gives an empty list instead of null, so callers can loop over the result
        // without checking.
        return objectType != null
            ? objectType.factory().getUniqueIndexes( objectType.getClass() )
            : Collections.emptyList();
    }

    /**
     * Checks if attributes contain unique index or not.
     * 
     * @param objectType
     *                       {@link ObjectType} to get indexes from.
     * @param attributes
     *                       List of attribute names.
     * 
     * @return True if attributes contain unique index.
     */
    public static boolean isUniqueIndex(
        final ObjectType objectType, final Collection<String> attributes )
    {
        if( objectType == null )
        {
            return false;
        }
        // An empty attribute set never counts as an index, even if an empty index is declared.
        if( attributes == null || attributes.isEmpty() )
        {
            return false;
        }

        final List<List<String>> uniqueIndexes = getUniqueIndexes( objectType );
        for( Collection<String> idx : uniqueIndexes )
        {
            // Checks containment both ways, so the comparison ignores order but needs the same
            // names: {a,b} matches index [b,a], but not [a] or [a,b,c].
            if( idx.containsAll( attributes ) && attributes.containsAll( idx ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches {@link ObjectType} instances. If one of arguments is
     * <code>null</code> instances could match only if another one is
     * <code>null</code>as well. When instances are of not the same type they
     * match is <code>false</code>. If index is defined on the
     * {@link ObjectType} of the first argument, then matching applies by index,
     * otherwise all attributes are checked for equality of values.
     * 
     * @param objectType1
     *                        First {@link ObjectType} that can be matched to
     *                        the second one.
     * @param objectType2
     *                        Second {@link ObjectType} that matched the first
     *                        one.
     * 
     * @return True if objects match.
     */
    public static boolean matches(
        final ObjectType objectType1, final ObjectType objectType2 )
    {
        // Covers two nulls and equal instances in one check; after this, a null on either side can
        // only mean a mismatch.
        if( Objects.equals( objectType1, objectType2 ) )
        {
            return true;
        }

        if( objectType1 == null )
        {
            return false;
        }
        if( objectType2 == null )
        {
            return false;
        }
        // Compares class names instead of Class objects, so two proxy classes with the same name
        // from different class loaders still count as the same type.
        if( !objectType1.getClass().getName()
            .equals( objectType2.getClass().getName() ) )
        {
            return false;
        }

        // The unique indexes always come from the first object's class; the second object is only
        // read for the same attribute names.
        List<List<String>> indexes = ObjectTypeUtil.getUniqueIndexes( objectType1 );
        if( indexes.isEmpty() )
        {
            // no unique indexes defined, check all attributes
            indexes = Collections.singletonList( objectType1.attributeNames() );
        }
        // Any one fully matching index is enough. For example, with indexes [id] and [name,
        // owner], equal id values match even if name differs.
        for( final Collection<String> index : indexes )
        {
            boolean indexValues = true;
            for( final String name : index )
            {
                // deepEquals also compares array contents element by element; two null values
                // count as equal here.
                if( !Objects
                    .deepEquals( objectType1.get( name ), objectType2.get( name ) ) )
                {
                    indexValues = false;
                    break;
                }
            }
            if( indexValues )
            {
                return true;
            }
        }
        return false;
    }
}
