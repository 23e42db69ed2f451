/*
 * Exercises the basic client context against a json-server instance that the JsonServer extension
 * starts once for the class, with a fresh context built from the server's address and closed
 * around each test. Requests are built by hand as RequestObject values and sent through the
 * context. Responses are converted to Car objects with representations taken from CarsApi. Tests
 * cover factory path validation, reading status, media type and charset, monitor logging and
 * cancellation, and interceptors that rewrite the outgoing request or replace the returned
 * response.
 */
package oracle.eclipse.tools.impl.rest.runtime.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import oracle.eclipse.tools.impl.rest.runtime.client.CarsApi.Car;
import oracle.eclipse.tools.rest.runtime.client.ClientContext;
import oracle.eclipse.tools.rest.runtime.client.InputObject;
import oracle.eclipse.tools.rest.runtime.client.RepresentationObject;
import oracle.eclipse.tools.rest.runtime.client.RequestObject;
import oracle.eclipse.tools.rest.runtime.client.ResponseObject;
import oracle.eclipse.tools.rest.runtime.restapi.HTTPMethod;
import oracle.eclipse.tools.rest.runtime.restapi.RequestException;

class BasicClientContextTest {

    /**
     * Static, so JUnit runs the extension's beforeAll and afterAll once for the class;
     * SERVER.address() is only set after beforeAll has run.
     */
    @RegisterExtension
    static final JsonServer SERVER = new JsonServer();

    private ClientContext context;

    /**
     * Each test builds its own context, so a monitor or interceptor installed in one test does not
     * carry over to the next.
     */
    @BeforeEach
    void createContext() {
        context = new BasicClientContextFactory(SERVER.address()).create();
    }

    @AfterEach
    void closeContext() throws Exception {
        context.close();
    }

    /**
     * The context joins the segments onto the server address, and a segment such as {id} is filled
     * from the request's arguments.
     */
    private static RequestObject get(String... paths) {
        return new RequestObject().setMethod(HTTPMethod.GET).setPath(Arrays.asList(paths));
    }

    /**
     * The interceptor test uses this POST to cars with a JSON content type to replace whatever
     * request it sends.
     */
    private static RequestObject post() {
        return new RequestObject().setMethod(HTTPMethod.POST).setPath(Arrays.asList("cars")).addHeader("Content-Type",
                "application/json");
    }

    /**
     * Wraps one Car representation in the list that toObjects takes; multiple chooses a list of
     * cars instead of a single car.
     */
    private static List<RepresentationObject> representation(boolean multiple) {
        return Collections.singletonList(CarsApi.carRepresentation(multiple));
    }

    /**
     * Ties the car to the single-car representation, so the context knows how to turn it into the
     * request body.
     */
    private static InputObject input(Car car) {
        return new InputObject().setInput(car).setRepresentationObject(representation(false).get(0));
    }

    /**
     * Car is an interface, so its instances come from the context's object type factory.
     */
    private Car car(String brand) {
        Car car = context.createObjectType(Car.class);
        car.setBrand(brand);
        return car;
    }

    @Test
    void factoryCreatesContextsForValidPaths() throws Exception {
        // This factory is never asked to contact port 1: creating and closing the context succeed
        // with nothing listening there.
        BasicClientContextFactory factory = new BasicClientContextFactory("http://localhost:1/api/");
        try (ClientContext created = factory.create()) {
            assertEquals("http://localhost:1/api/", created.getConnectionPath());
        }
        assertEquals(SERVER.address(), context.getConnectionPath());
        // A space in the path makes the address invalid, and create reports that as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.create("http://localhost:1/a b"));
    }

    @Test
    void sendsRequestsAndReadsObjects() throws Exception {
        // The argument id=2 replaces {id}, giving the request URI address + "cars/2" that is
        // checked below.
        ResponseObject response = context.send(get("cars", "{id}").setArguments(Collections.singletonMap("id", "2")));
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getStatusReason());
        assertTrue(response.matchMediaType("application/json"));
        assertEquals(StandardCharsets.UTF_8, response.getCharset());
        assertEquals(SERVER.address() + "cars/2", response.getRequestURI().toString());
        Car car = (Car) context.toObjects(response, representation(false)).get(0);
        assertEquals(Integer.valueOf(2), car.getId());
        assertEquals("Saab", car.getBrand());

        // At least three cars are expected rather than exactly three, because the interceptor test
        // posts a new car to the same server and test order is not fixed.
        List<?> cars = context.toObjects(context.send(get("cars")), representation(true));
        assertTrue(cars.size() >= 3, cars::toString);
        assertEquals("Volvo", ((Car) cars.get(0)).getBrand());

        // A missing car comes back as a 404 response, not as a RequestException.
        assertEquals(404, context.send(get("cars", "999")).getStatusCode());
    }

    @Test
    void monitorLogsTasksAndCancels() throws Exception {
        List<String> messages = new ArrayList<>();
        // The monitor receives Begin Task and End Task messages naming the send task.
        context.monitor(messages::add).send(get("cars", "1"));
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("Begin Task:send")), messages::toString);
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("End Task:send")), messages::toString);

        // A monitor that reports cancellation makes send fail with a RequestException whose cause
        // is InterruptedException.
        context.monitor(new ClientContext.Monitor() {
            @Override
            public void log(String message) {
                // nothing
            }

            @Override
            public boolean isCanceled() {
                return true;
            }
        });
        RequestException exception = assertThrows(RequestException.class, () -> context.send(get("cars", "1")));
        assertTrue(exception.getCause() instanceof InterruptedException);
    }

    @Test
    void requestInterceptorChangesWhatTheServerReceives() throws Exception {
        Car replacement = car("Lancia");
        // The interceptor swaps the GET of "nowhere" for a POST to cars, replaces the input car
        // with the replacement car, and then edits the serialized payload text, so the server
        // stores the edited brand.
        context.interceptor(new ClientContext.RequestInterceptor() {
            @Override
            public RequestObject handleRequestObject(RequestObject requestObject) {
                return post();
            }

            @Override
            public InputObject[] handleInputObjects(List<InputObject> inputObjects) {
                return new InputObject[] { input(replacement) };
            }

            @Override
            public Object handlePayload(RequestObject requestObject, List<InputObject> inputObjects, Class<?> payloadType,
                    Object payload) {
                // The payload is cast to String, so this handler relies on the context passing the
                // serialized JSON text.
                return ((String) payload).replace("Lancia", "Lancia Delta");
            }
        });
        ResponseObject response = context.send(get("nowhere"), input(car("Trabant")));
        // Status 201 and the POST method show that the server received the intercepted request,
        // not the original GET.
        assertEquals(201, response.getStatusCode());
        assertEquals(HTTPMethod.POST, response.getRequestMethod());
        Car created = (Car) context.toObjects(response, representation(false)).get(0);
        assertEquals("Lancia Delta", created.getBrand());
        // The Location header of the created resource ends with the id the server gave the new
        // car.
        assertTrue(response.getLocation().toString().endsWith("/cars/" + created.getId()), response.getLocation()::toString);
    }

    @Test
    void responseInterceptorReplacesTheResponse() throws Exception {
        BasicResponseObject replacement = new BasicResponseObject();
        List<ResponseObject> received = new ArrayList<>();
        // The interceptor sees the real server response first, and whatever it returns is what
        // send returns.
        context.interceptor((ResponseObject response, List<String[]> mediaTypes) -> {
            received.add(response);
            return replacement;
        });
        assertSame(replacement, context.send(get("cars", "1")));
        assertEquals(200, received.get(0).getStatusCode());
    }
}
