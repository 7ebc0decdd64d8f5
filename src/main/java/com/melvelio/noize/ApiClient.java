/*
 * Wraps the site's JSON HTTP API for the app: each public method builds a path and query or body,
 * hands it to request() on a four-thread pool, and turns the JSON reply into app objects before
 * calling back. Replies and failures are passed back through a Handler on the main looper, so
 * callers' callbacks run on the UI thread. The shared Store supplies the base URL, the customer
 * bearer token and the API secret, and some calls write into it: the publishable key, and the
 * customer session on login, register, profile and logout. Checkout depends on call order: a
 * health request must pass before the order is posted.
 */
package com.melvelio.noize;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * At most four requests run at once; further ones queue in the pool until a thread is free.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so that success() and error() deliver results on the UI thread, not
     * on a pool thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read on every request for the base URL and token, so changes made through it apply to the
     * next call.
     */
    private final Store store;

    public ApiClient(Store store) { this.store = store; }

    /**
     * This is the only call that passes secret=true, so it is the only one that may send the
     * x-api-secret header.
     */
    public void loadMobileConfig(ApiCallback<JSONObject> callback) {
        getJson("/api/mobile-config.php", null, true, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONObject payments = data.optJSONObject("payments");
                    JSONObject stripe = payments == null ? null : payments.optJSONObject("stripe");
                    String publishable = stripe == null ? "" : stripe.optString("publishable_key", "");
                    // The key is stored only when it is non-empty, so a reply without payments
                    // data leaves any previously saved key in place.
                    if (publishable.length() > 0) store.setPublishableKey(publishable);
                }
                callback.onSuccess(json);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Server errors are passed through unchanged; only a successful reply with no usable entries
     * falls back to the built-in list.
     */
    public void loadCategories(ApiCallback<List<Category>> callback) {
        getJson("/api/categories.php", null, false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                List<Category> items = new ArrayList<>();
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) items.add(Category.fromJson(object));
                    }
                }
                // Covers a missing or non-array data field as well as an empty array, so the UI
                // always has these four categories to show.
                if (items.isEmpty()) {
                    items.add(defaultCategory("pizzas", "Pizzas"));
                    items.add(defaultCategory("boissons", "Boissons"));
                    items.add(defaultCategory("desserts", "Desserts"));
                    items.add(defaultCategory("alcool", "Alcools"));
                }
                callback.onSuccess(items);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    private Category defaultCategory(String key, String name) {
        Category category = new Category();
        category.key = key;
        category.name = name;
        return category;
    }

    /**
     * Example: category null, search " reine ", pizzaBase null gives the query
     * category=pizzas&q=reine; values go through enc(), so spaces become '+'.
     */
    public void loadProducts(String category, String search, String pizzaBase, ApiCallback<List<Product>> callback) {
        StringBuilder query = new StringBuilder();
        query.append("category=").append(enc(category == null || category.length() == 0 ? "pizzas" : category));
        if (search != null && search.trim().length() > 0) query.append("&q=").append(enc(search.trim()));
        if (pizzaBase != null && pizzaBase.length() > 0) query.append("&pizza_base=").append(enc(pizzaBase));
        getJson("/api/products.php", query.toString(), false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                List<Product> items = new ArrayList<>();
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) items.add(Product.fromJson(object));
                    }
                }
                callback.onSuccess(items);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }


    /**
     * The server is asked for six popular items across all categories, but the list is filtered
     * again here, so it can hold fewer than six.
     */
    public void loadPopularProducts(ApiCallback<List<Product>> callback) {
        getJson("/api/products.php", "category=all&popular=1&limit=6", false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                List<Product> items = new ArrayList<>();
                JSONArray array = json.optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            Product product = Product.fromJson(object);
                            // A product is kept only if it is flagged popular, available and
                            // active today; any one false flag drops it.
                            if (product.popular && product.available && product.activeToday) items.add(product);
                        }
                    }
                }
                callback.onSuccess(items);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }


    /**
     * The email is trimmed but the password is sent exactly as typed; null becomes an empty
     * string.
     */
    public void loginCustomer(String email, String password, ApiCallback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("email", email == null ? "" : email.trim());
            payload.put("password", password == null ? "" : password);
            postJson("/api/customer-login.php", payload, false, new ApiCallback<JSONObject>() {
                @Override public void onSuccess(JSONObject json) {
                    saveCustomerSession(json);
                    callback.onSuccess(json);
                }
                @Override public void onError(String message) { callback.onError(message); }
            });
        } catch (Exception error) {
            // Any failure while building the payload is still reported through the main-thread
            // error path, not thrown to the caller.
            error(callback, error.getMessage());
        }
    }

    public void registerCustomer(String name, String phone, String email, String password, ApiCallback<JSONObject> callback) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", name == null ? "" : name.trim());
            payload.put("phone", phone == null ? "" : phone.trim());
            payload.put("email", email == null ? "" : email.trim());
            payload.put("password", password == null ? "" : password);
            // The confirmation field always repeats the password, because the form has no separate
            // confirmation input.
            payload.put("password_confirm", password == null ? "" : password);
            postJson("/api/customer-register.php", payload, false, new ApiCallback<JSONObject>() {
                @Override public void onSuccess(JSONObject json) {
                    saveCustomerSession(json);
                    callback.onSuccess(json);
                }
                @Override public void onError(String message) { callback.onError(message); }
            });
        } catch (Exception error) {
            error(callback, error.getMessage());
        }
    }

    /**
     * Each successful profile load refreshes the stored session, including customer, loyalty and
     * orders data.
     */
    public void loadCustomerAccount(ApiCallback<JSONObject> callback) {
        getJson("/api/customer-profile.php", null, false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                saveCustomerSession(json);
                callback.onSuccess(json);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * The local session is cleared whether or not the server call succeeds, so the app ends up
     * logged out either way.
     */
    public void logoutCustomer(ApiCallback<JSONObject> callback) {
        postJson("/api/customer-logout.php", new JSONObject(), false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                store.clearCustomerSession();
                callback.onSuccess(json);
            }
            @Override public void onError(String message) {
                store.clearCustomerSession();
                callback.onError(message);
            }
        });
    }

    /**
     * Shared by login, register and profile replies; it accepts the session either wrapped in a
     * data object or at the top level.
     */
    private void saveCustomerSession(JSONObject json) {
        if (json == null) return;
        JSONObject root = json.optJSONObject("data");
        JSONObject data = root != null ? root : json;
        // A reply with no token field keeps the current stored token, so a profile refresh does
        // not log the customer out.
        String token = data.optString("token", store.customerToken());
        JSONObject customer = data.optJSONObject("customer");
        JSONObject loyalty = data.optJSONObject("loyalty");
        JSONArray orders = data.optJSONArray("orders");
        // Nothing is saved when both the reply token and the stored token are empty, which keeps a
        // failed anonymous login from creating a session.
        if (token.length() > 0 || store.customerToken().length() > 0) {
            store.saveCustomerSession(token, customer, loyalty, orders);
        }
    }

    /**
     * Only rules whose usable() returns true reach the caller; malformed or unusable entries are
     * dropped silently.
     */
    public void loadFormulaPromotions(ApiCallback<List<FormulaPromotionRule>> callback) {
        getJson("/api/formules-panier-debug.json", null, false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                List<FormulaPromotionRule> items = new ArrayList<>();
                JSONArray array = json.optJSONArray("active_formula_promotions");
                // The promotions array is looked for at the top level first, then under data.
                if (array == null) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) array = data.optJSONArray("active_formula_promotions");
                }
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object == null) continue;
                        FormulaPromotionRule rule = FormulaPromotionRule.fromJson(object);
                        if (rule.usable()) items.add(rule);
                    }
                }
                callback.onSuccess(items);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * The data field may be an array of slots or an object holding days[].slots and/or slots; all
     * shapes found are merged into one list.
     */
    public void loadPickupSlots(ApiCallback<List<PickupSlot>> callback) {
        getJson("/api/pickup-slots.php", null, false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                ArrayList<PickupSlot> items = new ArrayList<>();
                JSONArray directData = json.optJSONArray("data");
                // optJSONArray and optJSONObject on the same key cannot both be non-null, so only
                // one of these two branches runs for a given reply.
                if (directData != null) parseSlotArray(directData, items);

                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray days = data.optJSONArray("days");
                    if (days != null) {
                        for (int i = 0; i < days.length(); i++) {
                            JSONObject day = days.optJSONObject(i);
                            if (day == null) continue;
                            JSONArray slots = day.optJSONArray("slots");
                            if (slots != null) parseSlotArray(slots, items);
                        }
                    }
                    // Slots from days are added before the top-level slots, so the list keeps that
                    // order with no de-duplication.
                    JSONArray directSlots = data.optJSONArray("slots");
                    if (directSlots != null) parseSlotArray(directSlots, items);
                }
                callback.onSuccess(items);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * A slot is added only when it is available and has a non-empty value; null array entries are
     * skipped.
     */
    private void parseSlotArray(JSONArray array, ArrayList<PickupSlot> out) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            PickupSlot slot = PickupSlot.fromJson(object);
            if (slot.available && slot.value.length() > 0) out.add(slot);
        }
    }

    /**
     * A null code is sent as an empty value, that is code=.
     */
    public void checkPromo(String code, ApiCallback<JSONObject> callback) {
        getJson("/api/promo-check.php", "code=" + enc(code), false, callback);
    }

    /**
     * Adds fields to the caller's payload object itself; exceptions while adding them are ignored,
     * so the checkout still goes ahead.
     */
    public void checkout(JSONObject payload, ApiCallback<JSONObject> callback) {
        try {
            payload.put("allow_payment_fallback", "1");
            // A new id is made on each checkout() call, so a retry through this method is sent
            // with a different id.
            payload.put("checkout_request_id", UUID.randomUUID().toString());
            payload.put("app_version", "1.2.6");
            if (store.isCustomerLoggedIn()) payload.put("customer_id", store.customerId());
        } catch (Exception ignored) { }

        // Checks the server's version and the database schema before sending the order.
        getJson("/api/android-checkout-health.php", null, false, new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) {
                String version = json.optString("version", "").trim();
                // A missing or non-numeric version parses as 0, so "" or "abc" fails the check
                // below; "110" passes.
                int versionNumber = 0;
                try { versionNumber = Integer.parseInt(version); } catch (NumberFormatException ignored) { }
                if (versionNumber < 109) {
                    error(callback, "Le serveur checkout Android doit être en version 109 ou supérieure (version détectée : " + (version.length() == 0 ? "inconnue" : version) + ").");
                    return;
                }
                JSONObject healthData = json.optJSONObject("data");
                JSONObject schema = healthData == null ? null : healthData.optJSONObject("schema");
                // A missing schema object passes; only an explicit ready=false blocks the order,
                // and the message lists the missing items if the server sent them.
                if (schema != null && !schema.optBoolean("ready", false)) {
                    JSONArray missing = schema.optJSONArray("missing");
                    error(callback, "La base JO’pizz n’est pas prête pour les commandes Android. Éléments manquants : " + (missing == null ? "inconnus" : missing.toString()));
                    return;
                }
                // The order is posted only after both checks pass, and the caller's callback
                // receives that reply directly.
                postJson("/api/android-checkout.php", payload, false, callback);
            }
            @Override public void onError(String message) {
                // A failed health request is reported with a fixed lead line followed by the
                // underlying error text.
                error(callback, "Serveur checkout Android compatible non détecté ou base indisponible.\n" + message);
            }
        });
    }

    /**
     * Example: "img/a.png" becomes baseUrl() followed by "/img/a.png"; absolute http(s) URLs are
     * returned unchanged, and null or empty gives "".
     */
    public String absoluteUrl(String url) {
        if (url == null || url.length() == 0) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        if (!url.startsWith("/")) url = "/" + url;
        return store.baseUrl() + url;
    }

    private void getJson(String path, String query, boolean secret, ApiCallback<JSONObject> callback) {
        // The question mark is added only when a non-empty query is given.
        request("GET", path + (query == null || query.length() == 0 ? "" : "?" + query), null, secret, callback);
    }

    private void postJson(String path, JSONObject body, boolean secret, ApiCallback<JSONObject> callback) {
        request("POST", path, body, secret, callback);
    }

    private void requestForm(final String method, final String path, final String form, final ApiCallback<JSONObject> callback) {
        executor.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(absoluteUrl(path));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(25000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    connection.setRequestProperty("X-Melvelio-Android-App", "1");
                    connection.setRequestProperty("User-Agent", "JO-Pizz-Android/1.2.6");
                    if (store.customerToken().length() > 0) connection.setRequestProperty("Authorization", "Bearer " + store.customerToken());
                    // A URL-encoded form body, without the secret header.
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    connection.setDoOutput(true);
                    byte[] bytes = (form == null ? "" : form).getBytes(StandardCharsets.UTF_8);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream stream = connection.getOutputStream();
                    stream.write(bytes);
                    stream.close();
                    int code = connection.getResponseCode();
                    InputStream input = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String raw = readAll(input);
                    JSONObject json = parseJsonResponse(raw, code);
                    if (code >= 200 && code < 300 && json.optBoolean("success", true)) success(callback, json);
                    else error(callback, extractError(json, code));
                } catch (Exception exception) {
                    error(callback, friendlyNetworkError(exception));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }


    /**
     * Runs the whole exchange on a pool thread; success and failure are both posted to the main
     * thread, and the connection is closed in finally.
     */
    private void request(final String method, final String path, final JSONObject body, final boolean secret, final ApiCallback<JSONObject> callback) {
        executor.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(absoluteUrl(path));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                    connection.setRequestProperty("X-Melvelio-Android-App", "1");
                    connection.setRequestProperty("User-Agent", "JO-Pizz-Android/1.2.6");
                    // The bearer token is sent on every request whenever one is stored, not just
                    // on customer endpoints.
                    if (store.customerToken().length() > 0) connection.setRequestProperty("Authorization", "Bearer " + store.customerToken());
                    // The secret header is added only when the caller asks for it and the store
                    // holds a non-empty secret.
                    if (secret && store.apiSecret().length() > 0) {
                        connection.setRequestProperty("x-api-secret", store.apiSecret());
                    }
                    // GET calls pass a null body, so no output stream is opened; the fixed length
                    // lets the body be sent without chunked encoding.
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                        connection.setFixedLengthStreamingMode(bytes.length);
                        OutputStream stream = connection.getOutputStream();
                        stream.write(bytes);
                        stream.close();
                    }
                    int code = connection.getResponseCode();
                    // Error statuses are read from the error stream so the server's JSON error
                    // message can still be shown.
                    InputStream input = code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String raw = readAll(input);
                    JSONObject json = parseJsonResponse(raw, code);
                    // Success needs a 2xx status and a success field that is not false; a reply
                    // without that field counts as success, for example {"data":[]} with status
                    // 200.
                    if (code >= 200 && code < 300 && json.optBoolean("success", true)) success(callback, json);
                    else error(callback, extractError(json, code));
                } catch (Exception exception) {
                    // Connection failures and JSON parse errors from parseJsonResponse both end up
                    // here as a user-facing message.
                    error(callback, friendlyNetworkError(exception));
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    /**
     * Turns the raw body into a JSONObject, substituting an error object for bodies that are not
     * JSON objects.
     */
    private JSONObject parseJsonResponse(String raw, int code) throws Exception {
        String value = raw == null ? "" : raw.trim();
        // An empty body becomes {}, which request() treats as success when the status is 2xx.
        if (value.length() == 0) return new JSONObject();
        // Anything that does not start with "{" (HTML pages, top-level arrays) gets success=false,
        // so even a 200 reply is reported as an error.
        if (!value.startsWith("{")) {
            JSONObject error = new JSONObject();
            error.put("success", false);
            if (code == 429) {
                error.put("error", "Trop de tentatives sur l’ancienne route checkout. Uploade le correctif Node V107 puis réessaie.");
            } else {
                error.put("error", "Réponse serveur invalide (" + code + "). Vérifie la route API JO’pizz.");
            }
            return error;
        }
        // Malformed JSON that starts with "{" throws here and is reported through
        // friendlyNetworkError.
        return new JSONObject(value);
    }

    /**
     * Example: {"error":"Stock","code":"E1","stage":"unknown","request_id":"r9"} gives "Stock",
     * then "Code : E1" and "Référence : r9" on new lines; the stage is left out because it is
     * "unknown".
     */
    private String extractError(JSONObject json, int code) {
        if (json == null) return "Erreur serveur HTTP " + code;
        String message = json.optString("error", "");
        if (message.length() == 0) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) message = data.optString("error", "");
        }
        // The message comes from the first non-empty of error, data.error or message, and falls
        // back to the HTTP status.
        if (message.length() == 0) message = json.optString("message", "");
        if (message.length() == 0) message = "Erreur serveur HTTP " + code;
        String detail = json.optString("detail", "");
        String requestId = json.optString("request_id", "");
        StringBuilder out = new StringBuilder(message);
        String errorCode = json.optString("code", "");
        String stage = json.optString("stage", "");
        String sqlCode = json.optString("mysql_code", "");
        if (errorCode.length() > 0) out.append("\nCode : ").append(errorCode);
        // Placeholder values "unknown" and "null" are left out, and detail is skipped when it
        // already appears in the message.
        if (stage.length() > 0 && !"unknown".equals(stage)) out.append("\nÉtape : ").append(stage);
        if (sqlCode.length() > 0 && !"null".equals(sqlCode)) out.append("\nSQL : ").append(sqlCode);
        if (detail.length() > 0 && !message.contains(detail)) out.append("\nDétail : ").append(detail);
        if (requestId.length() > 0) out.append("\nRéférence : ").append(requestId);
        return out.toString();
    }

    /**
     * Connection and DNS failures get a fixed hint; other exception messages are shown as they
     * are.
     */
    private String friendlyNetworkError(Exception exception) {
        String message = exception == null || exception.getMessage() == null ? "" : exception.getMessage();
        if (message.length() == 0) return "Erreur réseau. Vérifie la connexion internet.";
        String lower = message.toLowerCase();
        if (lower.contains("failed to connect") || lower.contains("unable to resolve host")) {
            return "Impossible de joindre le site JO’pizz. Vérifie la connexion internet.";
        }
        return message;
    }

    private String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) out.append(line);
        reader.close();
        return out.toString();
    }

    /**
     * A null value is encoded as an empty string, and URLEncoder turns spaces into '+'.
     */
    private String enc(String value) {
        try { return URLEncoder.encode((value == null ? "" : value), "UTF-8"); }
        catch (Exception exception) { return ""; }
    }

    private void success(final ApiCallback<JSONObject> callback, final JSONObject value) {
        // request() delivers through this overload, since it is the most specific match for a
        // JSONObject callback.
        main.post(new Runnable() { @Override public void run() { callback.onSuccess(value); } });
    }

    private <T> void success(final ApiCallback<T> callback, final T value) {
        main.post(new Runnable() { @Override public void run() { callback.onSuccess(value); } });
    }

    private void error(final ApiCallback<?> callback, final String message) {
        // A null message is replaced by "Erreur" so callbacks never receive null.
        main.post(new Runnable() { @Override public void run() { callback.onError(message == null ? "Erreur" : message); } });
    }

}
