/*
 * Tests the dynamic objects that ObjectTypeFactory creates for interfaces extending ObjectType.
 * Typed getters and setters and the named get, set and unset work on the same attributes. Other
 * tests cover attribute naming and order, type checks from @DataType, change listeners, toString,
 * equals and hashCode, factory disposal, and matching by all attributes or by a @UniqueIndex. The
 * test interfaces declare only accessors, and the factory supplies all their behaviour.
 */
package oracle.eclipse.tools.rest.runtime.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectTypeTest {

    /**
     * Attribute names come from the accessor names: make, year and seats.
     */
    public interface Car extends ObjectType {
        String getMake();

        void setMake(String make);

        int getYear();

        void setYear(int year);

        /**
         * The declared type Integer is enforced on set even though the parameter type is Object.
         */
        @DataType(type = Integer.class)
        void setSeats(Object seats);

        Object getSeats();
    }

    @AttributeOrder({ "year", "make" })
    public interface OrderedCar extends ObjectType {
        String getMake();

        void setMake(String make);

        int getYear();

        void setYear(int year);
    }

    public enum Finish {
        MATTE
    }

    /**
     * Parts match on id alone, as the matching test checks.
     */
    @UniqueIndex("id")
    public interface Part extends ObjectType {
        Finish getFinish();

        void setFinish(Finish finish);

        String getId();

        void setId(String id);

        String getName();

        void setName(String name);
    }

    private static Car car(String make, int year) {
        Car car = ObjectTypeFactory.DEFAULT.create(Car.class);
        car.setMake(make);
        car.setYear(year);
        return car;
    }

    private static Part part(String id, String name) {
        Part part = ObjectTypeFactory.DEFAULT.create(Part.class);
        part.setId(id);
        part.setName(name);
        return part;
    }

    @Test
    void typedAndNamedAccess() {
        Car car = ObjectTypeFactory.DEFAULT.create(Car.class);
        // An unset primitive int attribute reads as 0 and an unset object attribute reads as null.
        assertEquals(0, car.getYear());
        assertNull(car.getMake());
        car.setMake("Volvo");
        car.set("year", 1999);
        assertEquals(1999, car.getYear());
        assertEquals("Volvo", car.get("make"));
        car.unset("make");
        assertNull(car.getMake());
        assertEquals(ObjectTypeFactory.DEFAULT, car.factory());
        // Names that are not attributes of the type are rejected by get, set and unset alike.
        assertThrows(IllegalArgumentException.class, () -> car.get("wheels"));
        assertThrows(IllegalArgumentException.class, () -> car.set("wheels", 4));
        assertThrows(IllegalArgumentException.class, () -> car.unset("wheels"));
    }

    @Test
    void attributeNames() {
        List<String> names = new ArrayList<>(ObjectTypeFactory.DEFAULT.create(Car.class).attributeNames());
        names.sort(null);
        assertEquals(Arrays.asList("make", "seats", "year"), names);
        assertEquals(Arrays.asList("year", "make"), ObjectTypeFactory.DEFAULT.create(OrderedCar.class).attributeNames());
    }

    @Test
    void dataTypeChecksTheSetValue() {
        Car car = ObjectTypeFactory.DEFAULT.create(Car.class);
        car.setSeats(5);
        assertEquals(5, car.getSeats());
        // The typed setter and the named set both enforce Integer with ClassCastException.
        assertThrows(ClassCastException.class, () -> car.setSeats("five"));
        assertThrows(ClassCastException.class, () -> car.set("seats", "five"));
    }

    @Test
    void listenersSeeOldAndNewValues() {
        Car car = car("Volvo", 1999);
        List<AttributeChangeEvent> events = new ArrayList<>();
        List<PropertyChangeEvent> beanEvents = new ArrayList<>();
        AttributeChangeListener listener = events::add;
        car.addAttributeChangeListener(listener);
        car.addAttributeChangeListener(new BeanPropertyChangeListenerAdapter(beanEvents::add));
        // Setting the same value again fires nothing, so only two events result: year from 1999 to
        // 2001, and make from its old value to null on unset.
        car.setYear(2001);
        car.setYear(2001);
        car.unset("make");
        assertEquals(2, events.size());
        assertEquals(car, events.get(0).getSource());
        assertEquals("year", events.get(0).getAttributeName());
        assertEquals(1999, events.get(0).getOldValue());
        assertEquals(2001, events.get(0).getNewValue());
        assertEquals("Volvo", events.get(1).getOldValue());
        assertNull(events.get(1).getNewValue());
        // The bean adapter receives the same sequence, so make is again at index 1.
        assertEquals("make", beanEvents.get(1).getPropertyName());
        assertEquals("Volvo", beanEvents.get(1).getOldValue());
        car.removeAttributeChangeListener(listener);
        car.setYear(2002);
        assertEquals(2, events.size());
        // After removal, the attribute listener gets no event for 2002, while the bean adapter is
        // still registered and gets its third.
        assertEquals(3, beanEvents.size());
    }

    @Test
    void basicMethods() {
        Car car = car("Volvo", 1999);
        String text = car.toString();
        assertTrue(text.startsWith("Car["), text);
        // toString starts with the simple interface name and lists each attribute as
        // 'name'='value'.
        assertTrue(text.contains("'make'='Volvo'") && text.contains("'year'='1999'"), text);
        assertEquals(car, car);
        // equals and hashCode use identity: two cars with the same values are not equal.
        assertFalse(car.equals(car("Volvo", 1999)));
        assertEquals(System.identityHashCode(car), car.hashCode());
        Part part = part("p1", "bolt");
        part.setFinish(Finish.MATTE);
        // An enum value is shown as its class name in brackets, not as its constant.
        assertTrue(part.toString().contains("'finish'=[" + Finish.class.getName() + "]"), part::toString);
    }

    @Test
    void attributesOfTypesWithoutObjectsAreKnown() throws Exception {
        ObjectTypeFactory factory = new ObjectTypeFactory();
        // A fresh factory that has created no object still resolves attribute names and types from
        // methods, and the primitive int setter reports Integer.
        assertEquals("make", ObjectTypeUtil.getAttributeName(factory, OrderedCar.class.getMethod("getMake")));
        assertEquals(Integer.class, ObjectTypeUtil.getTypeInfo(factory, OrderedCar.class.getMethod("setYear", int.class)).getType());
        // Methods that are not accessors of an object type give null.
        assertNull(ObjectTypeUtil.getAttributeName(factory, Object.class.getMethod("toString")));
    }

    @Test
    void disposedFactoryRefusesCreate() {
        ObjectTypeFactory factory = new ObjectTypeFactory();
        assertEquals(factory, factory.create(Car.class).factory());
        // After dispose, later create calls throw IllegalStateException.
        factory.dispose();
        assertThrows(IllegalStateException.class, () -> factory.create(Car.class));
    }

    @Test
    void matchesByAllAttributesOrByUniqueIndex() {
        // Without a unique index all attribute values are compared, and null never matches.
        assertTrue(ObjectTypeUtil.matches(car("Volvo", 1999), car("Volvo", 1999)));
        assertFalse(ObjectTypeUtil.matches(car("Volvo", 1999), car("Volvo", 2000)));
        assertFalse(ObjectTypeUtil.matches(car("Volvo", 1999), null));
        assertTrue(ObjectTypeUtil.matches(part("p1", "wheel"), part("p1", "tyre")));
        assertFalse(ObjectTypeUtil.matches(part("p1", "wheel"), part("p2", "wheel")));
        // isUniqueIndex is true only for exactly the declared index attributes, and a type without
        // @UniqueIndex has none.
        assertTrue(ObjectTypeUtil.isUniqueIndex(part("p1", "wheel"), Arrays.asList("id")));
        assertFalse(ObjectTypeUtil.isUniqueIndex(part("p1", "wheel"), Arrays.asList("id", "name")));
        assertFalse(ObjectTypeUtil.isUniqueIndex(car("Volvo", 1999), Arrays.asList("make")));
    }
}
