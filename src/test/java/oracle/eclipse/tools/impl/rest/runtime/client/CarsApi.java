/*
 * Describes the cars resource of json-server the way a library user would, with annotated
 * interfaces. Car maps JSON attributes to getters and setters. The path interfaces build addresses
 * from segments such as cars and {id}, and the accessor types declare each call's HTTP action,
 * headers, query parameters and output representation. Tests obtain Root from PathObjectFactory
 * and walk getCars, getCar and request to reach the accessors, while carRepresentation builds the
 * same kind of representation by hand for tests that convert responses directly.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import java.util.Arrays;
import java.util.List;

import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.datatype.DataType;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.restapi.Action;
import oracle.eclipse.tools.rest.runtime.restapi.ExcludedAttribute;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.Header;
import oracle.eclipse.tools.rest.runtime.restapi.Output;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;
import oracle.eclipse.tools.rest.runtime.restapi.PathValue;
import oracle.eclipse.tools.rest.runtime.restapi.PathVariable;
import oracle.eclipse.tools.rest.runtime.restapi.QueryParameter;
import oracle.eclipse.tools.rest.runtime.restapi.Representation;
import oracle.eclipse.tools.rest.runtime.restapi.RequestAccessor;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;

/**
 * The cars API of json-server's db.json, described as a user of the library would.
 */
public final class CarsApi {

    private CarsApi() {
    }

    /** A representation of cars, limited to the given attributes when there are any. */
    static RepresentationObject carRepresentation(boolean multiple, String... attributes) {
        RepresentationObject representation = new RepresentationObject();
        representation.setType(Car.class);
        representation.setMultiple(multiple);
        representation.getAttributes().addAll(Arrays.asList(attributes));
        return representation;
    }

    public interface Car extends ObjectType {
        Integer getId();

        void setId(Integer id);

        /**
         * The JSON key is make while the Java attribute is brand; the getter and setter both carry
         * the name, and the stored JSON uses make.
         */
        @DataType(name = "make")
        String getBrand();

        @DataType(name = "make")
        void setBrand(String brand);

        String getModel();

        void setModel(String model);

        Integer getYear();

        void setYear(Integer year);

        /**
         * Color is neither sent nor read: a created car's stored JSON has no color, and a read
         * car's color stays null even when the server holds one.
         */
        @ExcludedAttribute
        String getColor();

        void setColor(String color);
    }

    /**
     * The root segment; getCars appends "cars" to the connection path.
     */
    @PathValue("/")
    public interface Root extends PathObject {
        CarsPath getCars();
    }

    @PathValue("cars")
    public interface CarsPath extends PathObject {
        CarPath getCar(Object id);

        CarsAccessor request();
    }

    /**
     * Marks one item of the cars collection, with the id variable tied to Car's id attribute.
     */
    @PathValue(value = "{id}", collectionItem = true)
    @PathVariable(name = "id", attribute = @PathVariable.Attribute(type = Car.class, name = "id"))
    public interface CarPath extends PathObject {
        CarAccessor request();

        PartPath getPart(Object id);

        CarReader reader();
    }

    /**
     * This segment declares its own id parameter, so getCar(3).getPart(7) builds cars/7/parts/7,
     * using the child's value in both places.
     */
    @PathValue(value = "parts/{id}", parameters = "id")
    public interface PartPath extends PathObject {
        CarsAccessor request();
    }

    @RequestAccessor
    public interface CarsAccessor {
        @Action(HTTPMethod.GET)
        @Output(representations = @Representation(type = Car.class, multiple = true))
        List<Car> list() throws RequestException;

        @Action(HTTPMethod.GET)
        @Output(representations = @Representation(type = Car.class, multiple = true))
        List<Car> findByMake(@QueryParameter(name = "make") String make) throws RequestException;

        /**
         * Attribute names may end in a wildcard: mod* selects model, so listed cars carry only id
         * and model.
         */
        @Action(HTTPMethod.GET)
        @Output(representations = @Representation(type = Car.class, multiple = true, attributes = { "id", "mod*" }))
        List<Car> listModels() throws RequestException;

        /**
         * Returning ResponseObject hands back the raw response without conversion, so callers see
         * statuses such as 404 instead of objects.
         */
        @Action(HTTPMethod.GET)
        ResponseObject send() throws RequestException;

        @Action(HTTPMethod.POST)
        @Header(name = "Content-Type", value = "application/json")
        Car create(Car car) throws RequestException;
    }

    @RequestAccessor
    public interface CarAccessor {
        @Action(HTTPMethod.GET)
        Car get() throws RequestException;

        @Action(HTTPMethod.PUT)
        @Header(name = "Content-Type", value = "application/json")
        Car replace(Car car) throws RequestException;

        @Action(HTTPMethod.PATCH)
        @Header(name = "Content-Type", value = "application/json")
        Car update(Car car) throws RequestException;

        @Action(HTTPMethod.GET)
        ResponseObject send() throws RequestException;

        @Action(HTTPMethod.DELETE)
        ResponseObject delete() throws RequestException;
    }

    /**
     * A request accessor written as a class, made with the path it serves.
     */
    @RequestAccessor
    public static class CarReader {
        private final PathObject path;

        /**
         * Gets the PathObject it was reached from, which RestApiTest checks with assertSame.
         */
        public CarReader(PathObject path) {
            this.path = path;
        }

        public PathObject getPath() {
            return path;
        }
    }
}
