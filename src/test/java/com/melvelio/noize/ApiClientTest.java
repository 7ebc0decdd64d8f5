/*
 * Tests ApiClient under Robolectric against a local TestServer. Each test scripts answers by path,
 * runs a client call, waits for its callback and checks the parsed data, the error text, the
 * stored session or what the server received. setUp points a new Store at the server before
 * building the client, and tearDown closes the server.
 */
package com.melvelio.noize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private TestServer server;
    private Store store;
    private ApiClient api;

    @Before public void setUp() throws Exception {
        server = new TestServer();
        store = new Store(RuntimeEnvironment.getApplication());
        // The base URL gets a trailing slash, while the asserted request paths start with "/api".
        store.setBaseUrl(server.url() + "/");
        api = new ApiClient(store);
    }

    @After public void tearDown() { server.close(); }

    /** Waits for the callback and gives what it got: the data, or "error: " and the message. */
    private static <T> Object result(java.util.function.Consumer<ApiCallback<T>> call) {
        // An error is stored as an "error: " string, so one reference holds either outcome and
        // tests compare it directly.
        AtomicReference<Object> out = new AtomicReference<>();
        call.accept(new ApiCallback<T>() {
            @Override public void onSuccess(T data) { out.set(data); }
            @Override public void onError(String message) { out.set("error: " + message); }
        });
        // Waits until either callback has set a value.
        Views.until(() -> out.get() != null);
        return out.get();
    }

    @Test public void parsesAnswersAndKeepsTheStripeKeyAndSecret() {
        store.setApiSecret("s3");
        server.answer("/api/mobile-config.php", "{'data':{'payments':{'stripe':{'publishable_key':'pk_1'}}}}");
        result(api::loadMobileConfig);
        assertEquals("pk_1", store.publishableKey());
        assertEquals("s3", server.secrets.get("/api/mobile-config.php"));
        server.answer("/api/categories.php", "{'success':true,'data':[]}");
        // The test expects four categories back even though the server sent an empty list.
        assertEquals(4, ((List<?>) result(api::loadCategories)).size());
        server.answer("/api/products.php", "{'data':[{'name':'A','popular':1},{'name':'B','popular':1,'is_active_today':0},{'name':'C'}]}");
        // Of the three products only A is expected: B is popular but not active today, and C has
        // no popular flag.
        assertEquals(1, ((List<?>) result(api::loadPopularProducts)).size());
        server.answer("/api/pickup-slots.php", "{'data':{'days':[{'slots':[{'value':'a'},{'value':'b','available':0}]}],'slots':[{'date':'d','time':'12:00'}]}}");
        List<?> slots = (List<?>) result(api::loadPickupSlots);
        // Two slots are expected: the unavailable "b" is dropped, and the dated entry comes second
        // with its date and time turned into one value.
        assertEquals(2, slots.size());
        assertEquals("dt:d 12:00:00", ((PickupSlot) slots.get(1)).value);
        result((ApiCallback<List<Product>> c) -> api.loadProducts("", " crème ", "creme", c));
        // An empty category with a pizza base is expected to query the pizzas category, with the
        // trimmed search percent-encoded.
        assertTrue(server.asked("GET /api/products.php?category=pizzas&q=cr%C3%A8me&pizza_base=creme"));
    }

    @Test public void reportsServerErrorsAndPages() {
        server.answer("/api/promo-check.php", 200, "{'success':false,'error':'Code inconnu','code':'P1','stage':'unknown'}");
        // A 200 answer with success false becomes its error text followed by its code on a new
        // line.
        assertEquals("error: Code inconnu\nCode : P1", result((ApiCallback<org.json.JSONObject> c) -> api.checkPromo("X", c)));
        server.answer("/api/promo-check.php", 502, "<html>Bad gateway</html>");
        // A non-JSON page reads as an invalid server answer carrying the HTTP status.
        assertTrue(((String) result((ApiCallback<org.json.JSONObject> c) -> api.checkPromo("X", c))).startsWith("error: Réponse serveur invalide (502)"));
        server.answer("/api/customer-profile.php", 401, "{'data':{'error':'Session expirée'}}");
        // For the profile, an error nested under data is used as the message on a 401.
        assertEquals("error: Session expirée", result(api::loadCustomerAccount));
    }

    @Test public void checkoutNeedsAReadyServerOfVersion109() throws Exception {
        server.answer("/api/android-checkout.php", "{'data':{'order_number':'N1'}}");
        server.answer("/api/android-checkout-health.php", "{'version':'108'}");
        // A health version of 108 stops the checkout with a message naming that version.
        assertTrue(((String) result((ApiCallback<org.json.JSONObject> c) -> api.checkout(new org.json.JSONObject(), c))).contains("version détectée : 108"));
        server.answer("/api/android-checkout-health.php", "{'version':'109','data':{'schema':{'ready':false,'missing':['orders']}}}");
        // Version 109 with a schema that is not ready fails with the missing list in the message,
        // and neither refused attempt posts the order.
        assertTrue(((String) result((ApiCallback<org.json.JSONObject> c) -> api.checkout(new org.json.JSONObject(), c))).contains("[\"orders\"]"));
        assertFalse(server.asked("POST /api/android-checkout.php"));
        server.answer("/api/android-checkout-health.php", "{'version':'110'}");
        result((ApiCallback<org.json.JSONObject> c) -> api.checkout(new org.json.JSONObject(), c));
        // With version 110 the order is posted, and the body carries allow_payment_fallback set to
        // "1".
        assertTrue(server.bodies.get("/api/android-checkout.php").contains("\"allow_payment_fallback\":\"1\""));
    }

    @Test public void loginKeepsTheSessionAndLogoutEndsItEvenOnError() {
        server.answer("/api/customer-login.php", "{'data':{'token':'t1','customer':{'id':4,'name':'Léa'},'loyalty':{'points':-3},'orders':[]}}");
        result((ApiCallback<org.json.JSONObject> c) -> api.loginCustomer("lea@x.fr", "pw", c));
        assertTrue(store.isCustomerLoggedIn());
        // Negative loyalty points are stored as 0.
        assertEquals(0, store.customerPoints());
        result(api::logoutCustomer);
        // No answer is scripted for logout, and the session is still expected to end.
        assertFalse(store.isCustomerLoggedIn());
    }

    @Test public void aRefusedLoginReadsAsTheHttpCode() {
        server.answer("/api/customer-login.php", 401, "{'error':'Mot de passe incorrect'}");
        // For a refused login the body's error text is not used; the message is the generic HTTP
        // one, unlike the profile case.
        assertEquals("error: Erreur serveur HTTP 401", result((ApiCallback<org.json.JSONObject> c) -> api.loginCustomer("lea@x.fr", "bad", c)));
    }
}
