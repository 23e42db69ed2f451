/*
 * Runs a create-read-update-delete round trip against the cars collection of a server whose base
 * address is the first argument. The nested interfaces describe the API: Api is the root path,
 * CarsPath adds the "cars" segment, and CarPath is one item under it, addressed by the car's id.
 * The two request-accessor interfaces bind each call to an HTTP method. main builds the paths from
 * a client context, then lists, posts, reads back, patches, deletes and lists again.
 */
import java.util.List;

import oracle.eclipse.tools.impl.rest.runtime.client.BasicClientContextFactory;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.datatype.ObjectType;
import oracle.eclipse.tools.rest.runtime.restapi.Action;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.Header;
import oracle.eclipse.tools.rest.runtime.restapi.Output;
import oracle.eclipse.tools.rest.runtime.restapi.PathObject;
import oracle.eclipse.tools.rest.runtime.restapi.PathObjectFactory;
import oracle.eclipse.tools.rest.runtime.restapi.PathValue;
import oracle.eclipse.tools.rest.runtime.restapi.PathVariable;
import oracle.eclipse.tools.rest.runtime.restapi.Representation;
import oracle.eclipse.tools.rest.runtime.restapi.RequestAccessor;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;

/**
 * Lists, creates, reads, changes and deletes the cars of a json-server, whose address is the
 * first argument, through an API described with the library's annotations.
 */
public class CarsExample {

    /** A car as the server stores it. */
    public interface Car extends ObjectType {
        Integer getId();

        void setId(Integer id);

        String getMake();

        void setMake(String make);

        String getModel();

        void setModel(String model);

        Integer getYear();

        void setYear(Integer year);
    }

    /** The root of the API. */
    @PathValue("/")
    public interface Api extends PathObject {
        CarsPath getCars();
    }

    /** The collection of cars: /cars */
    @PathValue("cars")
    public interface CarsPath extends PathObject {
        CarPath getCar(Object id);

        CarsRequests requests();
    }

    /** One car: /cars/{id} */
    @PathValue(value = "{id}", collectionItem = true)
    @PathVariable(name = "id", attribute = @PathVariable.Attribute(type = Car.class, name = "id"))
    public interface CarPath extends PathObject {
        CarRequests requests();
    }

    @RequestAccessor
    public interface CarsRequests {
        @Action(HTTPMethod.GET)
        @Output(representations = @Representation(type = Car.class, multiple = true))
        List<Car> list() throws RequestException;

        @Action(HTTPMethod.POST)
        @Header(name = "Content-Type", value = "application/json")
        Car create(Car car) throws RequestException;
    }

    @RequestAccessor
    public interface CarRequests {
        @Action(HTTPMethod.GET)
        Car get() throws RequestException;

        @Action(HTTPMethod.PATCH)
        @Header(name = "Content-Type", value = "application/json")
        Car update(Car car) throws RequestException;

        @Action(HTTPMethod.DELETE)
        ResponseObject delete() throws RequestException;
    }

    public static void main(String[] args) throws Exception {
        // With no argument this ends in ArrayIndexOutOfBoundsException, and an address the factory
        // rejects throws IllegalArgumentException; the try block closes the context even when a
        // request fails.
        try (ClientContext context = new BasicClientContextFactory(args[0]).create()) {
            CarsPath cars = PathObjectFactory.DEFAULT.create(Api.class, context).getCars();
            System.out.println("Cars: " + cars.requests().list());

            Car car = context.createObjectType(Car.class);
            car.setMake("Saab");
            car.setModel("900");
            car.setYear(1985);
            // The server's answer, not car, carries the id the server assigned, and the next step
            // depends on that id.
            Car created = cars.requests().create(car);
            System.out.println("Created: " + created);

            // Fills the {id} variable of CarPath from the Car id attribute, so id 7 addresses
            // cars/7.
            CarPath path = cars.getCar(created.getId());
            System.out.println("Read back: " + path.requests().get());

            // A fresh object with only the year set: when null values are not serialized, the
            // PATCH body names just that attribute, and make and model stay as stored.
            Car change = context.createObjectType(Car.class);
            change.setYear(1986);
            System.out.println("Changed: " + path.requests().update(change));

            // delete yields the raw response, so only its status is printed; the last listing then
            // shows whether the car is gone.
            System.out.println("Deleted: status " + path.requests().delete().getStatusCode());
            System.out.println("Cars: " + cars.requests().list());
        }
    }
}
