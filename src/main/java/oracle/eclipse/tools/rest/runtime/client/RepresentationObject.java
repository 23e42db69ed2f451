/*
 * Describes one expected output of a REST call: the Java type to build, whether a list of it is
 * expected, and which attributes to fetch. The static helpers work over a list of these
 * descriptions. toOutput shapes the converted objects into a single value or a list.
 * computeAttributeMap merges the requested attributes per type, orders the types and removes
 * excluded attributes. When an exclusion applies to a type that asked for everything, it first
 * fills in that type's full attribute set from the ObjectTypeFactory list.
 */
package oracle.eclipse.tools.rest.runtime.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeFactory;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectTypeUtil;

/**
 * A representation object describes an output type for a resource.
 * The output type is defined as a (java language) class type.
 *
 * When several output objects are described to retrieve information for an endpoint,
 * an attribute model can be defined to tune the retrieved object graph.
 */
public final class RepresentationObject {

    /**
     * Returns a single object only when exactly one output is described and it is not multiple:
     * objects [a, b] then give a, and null or empty objects give null. In every other case,
     * including null or empty outputs, the list is returned, with null objects turned into an
     * empty list.
     */
    public static Object toOutput(final List<? extends RepresentationObject> outputs, final List<?> objects) {
        final List<?> output;
        if (objects == null || objects.isEmpty()) //
        {
            output = Collections.emptyList();
        } else {
            output = objects;
        }
        if (outputs != null && !outputs.isEmpty()) {
            // a single non-multiple output returns its first object only
            if (outputs.size() == 1 && !outputs.get(0).isMultiple()) {
                return output.isEmpty() ? null : output.get(0);
            }
            return output;
        }
        return output;
    }

    /**
     * Compute the attributes being used for the specified representation descriptors.
     *
     * @param outputRepresentations
     *            the list of representation objects to be used
     * @param excludedAttributes
     *            a map from entity type to excluded attributes attached to the entity type
     * @param objectFactories
     *            possible mapping from a class to an attribute
     * @return the map of attributes needed to the outputs. An empty set means that all 
     *         the attributes are needed
     */
    public static Map<Class<?>, Set<String>> computeAttributeMap(
            final List<? extends RepresentationObject> outputRepresentations,
            final Map<Class<?>, Set<String>> excludedAttributes, final List<ObjectTypeFactory> objectFactories) {
        // First pass: an output with no attribute names marks its type as needing all attributes,
        // stored as an empty set; outputs with a null type are ignored in both passes.
        final Map<Class<?>, Set<String>> attributeMap = outputRepresentations.stream()
                .filter(v -> v.getType() != null).filter(v -> v.getAttributes().isEmpty()) // get outputs with NO attributes
                .collect(HashMap<Class<?>, Set<String>>::new, (m, i) -> m.put(i.getType(), Collections.emptySet()),
                        (m1, m2) -> m1.putAll(m2));
        // Second pass: types not marked in the first pass accumulate the union of their outputs'
        // attributes, so outputs A[], A[x], B[x] and B[y] give A -> {} and B -> {x, y}.
        final Set<Class<?>> allAttributeTypes = new HashSet<>(attributeMap.keySet());
        outputRepresentations.stream()
                .filter(v -> v.getType() != null && !allAttributeTypes.contains(v.getType())) // types not already needing all the attributes
                .filter(v -> !v.getAttributes().isEmpty()) // 
                .forEach(output -> {
                    Set<String> setAttribute = attributeMap.get(output.getType());
                    if (setAttribute == null) {
                        setAttribute = new HashSet<>();
                        attributeMap.put(output.getType(), setAttribute);
                    }
                    setAttribute.addAll(output.getAttributes());
                });

        // sort to return the super-type before the derived-typed
        final List<Class<?>> list = new ArrayList<>(attributeMap.keySet());
        // compare(super, sub) returns 1, so after sorting a subtype is placed ahead of its
        // supertype; unrelated classes compare as equal.
        list.sort((o1, o2) -> o1.isAssignableFrom(o2) ? 1 : (o2.isAssignableFrom(o1) ? -1 : 0));

        // A LinkedHashMap keeps the sorted key order for callers that iterate the result.
        final Map<Class<?>, Set<String>> attrMap = list.stream().collect(
                LinkedHashMap<Class<?>, Set<String>>::new, (m, t) -> m.put(t, attributeMap.get(t)),
                (m1, m2) -> m1.putAll(m2));
        // return the sorted list
        if (excludedAttributes.values().stream().allMatch(e -> e.isEmpty())) {
            // When no type has any excluded attribute, including when the excluded map is empty,
            // the included sets are returned untouched.
            return attrMap;
        }
        // parse all the excluded attributes
        attrMap.keySet().stream().forEach(t -> processExcludedAttributes(t, attrMap, excludedAttributes.get(t),
                objectFactories));
        return attrMap;
    }

    /**
     * Process the set of attribute to remove from the specified class for the map of included attributes.
     * 
     * @param type
     *            the class to process
     * @param includedAttributesMap
     *            the map of class -> included attributes
     * @param excludedAttributes
     *            the excluded attributes for the corresponding to the specified type
     * @param objectFactories
     *            possible mapping from a class to an attribute
     */
    private static void processExcludedAttributes(final Class<?> type,
            final Map<Class<?>, Set<String>> includedAttributesMap, final Set<String> excludedAttributes,
            final List<ObjectTypeFactory> objectFactories) {
        // nothing is excluded for this type
        if (excludedAttributes == null) //
        {
            // A type with no entry in the excluded map keeps its included set as computed.
            return;
        }
        // compute the attributes included for the specified class
        if (includedAttributesMap.get(type).isEmpty()) //
        {
            // An empty set stands for every attribute, so it is first replaced by the type's full
            // attribute set; removing exclusions from the empty set would leave it empty, which
            // would still mean all attributes.
            fillIncludedAttributes(type, includedAttributesMap, objectFactories);
        }
        // remove the excluded attributes from the included attributes
        includedAttributesMap.get(type).removeAll(excludedAttributes);
    }

    /**
     * Fill the map of included attributes with all the attributes of the specified type
     * @param type
     * @param includedAttributesMap
     * @param objectFactories
     */
    private static void fillIncludedAttributes(final Class<?> type,
            final Map<Class<?>, Set<String>> includedAttributesMap, final List<ObjectTypeFactory> objectFactories) {
        // Asks every factory about each public method of the type, inherited ones included; the
        // set removes names reported by more than one factory or method.
        final Set<String> includedAttributes = new HashSet<>();
        // add the attributes found from  object factories
        for (final Method method : type.getMethods()) {
            for (final ObjectTypeFactory objectTypeFactory : objectFactories) {
                final String attribute = ObjectTypeUtil.getAttributeName(objectTypeFactory, method);
                if (attribute != null) //
                {
                    includedAttributes.add(attribute);
                }
            }
        }
        // Replaces the map entry with a new modifiable set, so the removeAll in
        // processExcludedAttributes can act on it.
        includedAttributesMap.put(type, includedAttributes);

    }

    /*
     * The entity-type that will be described with the unmarshalled data.
     */
    private Class<?> type;

    /*
     * When set to true, the output will be a collection 
     */
    private boolean multiple;

    /*
     * The list of used attributes
     */
    private List<String> attributes;

    /**
     * Set the type for this description
     *
     * @param type
     */
    public void setType(final Class<?> type) {
        this.type = type;
    }

    /**
     * @return the type being used to described the representation of a data.
     */
    public Class<?> getType() {
        return this.type;
    }

    /**
     * Set to true if the attached data will have multiple occurrences.
     *
     * @param multiple
     *            set to <b>true</b> to mark the output as multiple typed
     */
    public void setMultiple(final boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * @return <b>true</b> if the output will be a list type.
     */
    public boolean isMultiple() {
        return this.multiple;
    }

    /**
     * @return the modifiable list of attributes of the representation object
     */
    public List<String> getAttributes() {
        // Created lazily and returned live, so callers add attribute names straight into it;
        // computeAttributeMap treats an empty list as a request for all attributes.
        if (this.attributes == null) {
            this.attributes = new LinkedList<>();
        }
        return this.attributes;
    }
}
