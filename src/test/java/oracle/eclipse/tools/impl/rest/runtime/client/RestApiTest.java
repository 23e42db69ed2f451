/*
 * Drives the cars API through the annotated interfaces of CarsApi, against a json-server that is
 * started once for the class. The checks confirm that accessor calls become the right HTTP
 * requests and that responses become Car objects. Each test creates a context and a CarsPath from
 * PathObjectFactory, and the stored helper reads the server's raw JSON to see exactly what was
 * sent. Tests cover create, read, replace, patch and delete, query parameters, raw responses,
 * representation attribute filters, exclusions, null serialization and the offline cache of the
 * internal context.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import static oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.carRepresentation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.Car;
import oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.CarPath;
import oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.CarsPath;
import oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.Root;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.PathObjectFactory;

class RestApiTest {

    @RegisterExtension
    static final JsonServer SERVER = new JsonServer();

    private ClientContext context;
    /**
     * The cars collection path, reached from Root; every accessor used in the tests starts from
     * it.
     */
    private CarsPath cars;

    @BeforeEach
    void createApi() {
        // A fresh context and path tree per test, closed afterwards, so settings such as null
        // serialization or offline mode do not leak between tests.
        context = new BasicClientContextFactory(SERVER.address()).create();
        cars = PathObjectFactory.DEFAULT.create(Root.class, context).getCars();
    }

    @AfterEach
    void closeContext() throws Exception {
        context.close();
    }

    private Car car(String brand, String model) {
        Car car = context.createObjectType(Car.class);
        car.setBrand(brand);
        car.setModel(model);
        return car;
    }

    /** What the server holds for a car, as JSON. */
    private String stored(Object id) throws Exception {
        // Bypasses the annotated API with a plain GET so the check sees the server's stored JSON;
        // all whitespace is removed so formatting does not matter.
        RequestObject request = new RequestObject().setMethod(HTTPMethod.GET).setPath(Arrays.asList("cars", id.toString()));
        return context.send(request).getEntity().toString().replaceAll("\\s", "");
    }

    private static List<Integer> ids(List<Car> cars) {
        return cars.stream().map(Car::getId).collect(Collectors.toList());
    }

    @Test
    void createsReadsChangesAndDeletesThroughTheAnnotatedApi() throws Exception {
        // Only the first three ids are compared, because other tests in the class may have added
        // cars.
        assertEquals(Arrays.asList(1, 2, 3), ids(cars.request().list()).subList(0, 3));
        assertEquals("Volvo", cars.getCar(1).request().get().getBrand());

        Car created = cars.request().create(car("Saab", "99"));
        // Unset year and color are absent, the make key comes from @DataType, and the id assigned
        // by the server comes last.
        assertEquals("{\"make\":\"Saab\",\"model\":\"99\",\"id\":" + created.getId() + "}", stored(created.getId()));
        CarPath path = cars.getCar(created.getId());
        // Path objects for the same id are reused: a second getCar returns the same instance.
        assertSame(path, cars.getCar(created.getId()));
        assertEquals(created.getId(), path.arguments().get("id"));
        assertSame(context, path.context());

        Car replacement = car("Saab", "9000");
        replacement.setYear(1990);
        assertEquals("9000", path.request().replace(replacement).getModel());
        // Only year is set on the change, and after the PATCH the model from the replace is still
        // there, so unset attributes are not sent as null by default.
        Car change = context.createObjectType(Car.class);
        change.setYear(1991);
        Car changed = path.request().update(change);
        assertEquals(Integer.valueOf(1991), changed.getYear());
        assertEquals("9000", changed.getModel());

        assertEquals(200, path.request().delete().getStatusCode());
        // Deleting again returns a 404 response rather than throwing, since delete returns
        // ResponseObject.
        ResponseObject missing = cars.getCar(created.getId()).request().delete();
        assertEquals(404, missing.getStatusCode());
        // A get of a missing car yields a Car whose id is null instead of an exception.
        assertNull(path.request().get().getId());
    }

    @Test
    void queryParametersResponsesAndAccessorClasses() throws Exception {
        assertEquals(Collections.singletonList(1), ids(cars.request().findByMake("Volvo")));
        // The reserved characters are encoded in the query value, so the server compares one
        // literal make and finds no match.
        assertEquals(Collections.emptyList(), cars.request().findByMake("Tesla & Co/X"));

        ResponseObject response = cars.request().send();
        assertEquals(200, response.getStatusCode());
        // A raw send of the collection reports the built request URI: the address followed by
        // cars.
        assertEquals(SERVER.address() + "cars", response.getRequestURI().toString());

        CarPath path = cars.getCar(3);
        // The accessor class is built with the same path object it is reached from.
        assertSame(path, path.reader().getPath());
        // a child's argument wins over its parent's argument of the same name
        assertEquals(SERVER.address() + "cars/7/parts/7", path.getPart(7).request().send().getRequestURI().toString());
    }

    @Test
    void representationsAndExclusionsChooseTheAttributes() throws Exception {
        // Only id and model are kept, because of the mod* filter, so brand and year are null even
        // though the server has them.
        Car first = cars.request().listModels().get(0);
        assertEquals(Integer.valueOf(1), first.getId());
        assertEquals("240", first.getModel());
        assertNull(first.getBrand());
        assertNull(first.getYear());

        Car read = cars.getCar(1).request().get();
        assertEquals("Volvo", read.getBrand());
        assertNull(read.getColor());

        Car sent = car("Fiat", "Uno");
        sent.setColor("green");
        Car created = cars.request().create(sent);
        assertTrue(!stored(created.getId()).contains("color"), stored(created.getId()));

        Car change = car("Fiat", null);
        change.setYear(1981);
        // With null serialization on, the null model is sent and stored as null, make and year
        // change, and the excluded color keeps the server's value.
        context.setSerializeNullValues(true);
        cars.getCar(3).request().update(change);
        assertEquals("{\"id\":3,\"make\":\"Fiat\",\"model\":null,\"year\":1981,\"color\":\"white\"}", stored(3));

        // outputs of one type merge their attributes
        Map<Class<?>, Set<String>> attributes = RepresentationObject.computeAttributeMap(
                Arrays.asList(carRepresentation(false, "id"), carRepresentation(false, "model")), Collections.emptyMap(),
                context.objectTypeFactories());
        // The two representations of Car, one with id and one with model, give one merged set for
        // the type.
        assertEquals(new HashSet<>(Arrays.asList("id", "model")), attributes.get(Car.class));
    }

    @Test
    void cachedObjectsAreServedOffline() throws Exception {
        // Caching, offline mode and data tokens are used through InternalClientContext, hence the
        // cast.
        InternalClientContext internal = (InternalClientContext) context;
        // Responses are cached under this token; later, a token with a different name sees none of
        // them.
        internal.token(new BasicDataToken(c -> true, "offline-test")).cacheEnabled(true);
        List<Integer> online = ids(cars.request().list());
        assertEquals("Saab", cars.getCar(2).request().get().getBrand());

        List<String> messages = new ArrayList<>();
        internal.monitor(messages::add);
        // While offline, list and get are answered from what the same calls cached online, and the
        // monitor logs that a cached response object was used.
        internal.offline(true);
        assertEquals(online, ids(cars.request().list()));
        assertEquals("Saab", cars.getCar(2).request().get().getBrand());
        assertTrue(messages.contains("offline: cache response object"), messages::toString);

        internal.token(new BasicDataToken(c -> true, "another-token"));
        // Offline with no entries for the current token, list gives an empty list rather than
        // failing.
        assertEquals(Collections.emptyList(), cars.request().list());
        internal.token(new BasicDataToken(c -> true, "offline-test"));
        // After clearCache(false), the original token also finds nothing.
        internal.clearCache(false);
        assertEquals(Collections.emptyList(), cars.request().list());

        internal.cacheEnabled(false);
        // With the cache disabled and still offline, a raw send reports status 404.
        assertEquals(404, cars.request().send().getStatusCode());

        // an item's cached response keeps its own object when a sibling item is cached after it
        internal.offline(false).cacheEnabled(true).token(new BasicDataToken(c -> true, "items"));
        ResponseObject second = cars.getCar(2).request().send();
        // Converting the response caches car 2's object for it; car 3 is read and cached next, and
        // the offline conversion below must still give car 2.
        context.toObjects(second, Collections.singletonList(carRepresentation(false)));
        cars.getCar(3).request().get();
        internal.offline(true);
        assertEquals(Collections.singletonList(2), ids((List<Car>) context.toObjects(second, Collections.singletonList(carRepresentation(true)))));
    }
}
