/*
 * Drives the main activity end to end under Robolectric against a local TestServer that serves
 * canned JSON per API path. Each test seeds state through a Store aimed at the server's URL and
 * starts the activity. It then clicks and types by visible text through Views, and checks the
 * screen, the saved cart, profile and orders, and the requests and bodies the server logged.
 * Answers come back asynchronously, so checks that depend on them go through Views.until, which
 * idles the main looper while it polls. setUp builds a fresh server and store before each test,
 * and tearDown stops the server.
 */
package com.melvelio.noize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowToast;

/** Each job from the app's start, against the tests' own server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Product list for /api/products.php, with single quotes turned into double quotes by
     * TestServer.answer. Item 1 has a paid supplement and a default size option. Item 2 has no
     * popular flag. Item 3 is alcoholic and popular. Item 4 has is_available 0 and no category.
     */
    private static final String PRODUCTS = "{'data':["
            + "{'id':1,'name':'Reine','description':'Jambon et champignons','ingredients':'Sauce tomate, jambon, champignons','category_key':'pizzas','category_name':'Pizzas','base_price':11.5,'popular':1,"
            + "'options':[{'id':101,'name':'Jambon','group_label':'Suppléments','price':2},{'id':110,'name':'Taille normale','category':'Taille','price':0,'is_default':1}]},"
            + "{'id':2,'name':'Bergère','description':'Chèvre et miel','category_key':'pizzas','base_price':13},"
            + "{'id':3,'name':'Leffe','category_key':'alcool','category_name':'Alcools','price':4,'is_alcoholic':1,'popular':1},"
            + "{'id':4,'name':'Eau','price':1.8,'is_available':0}]}";
    private TestServer server;
    private Store store;

    @Before public void setUp() throws Exception {
        // Default routes; any other path gets a 404 "Route inconnue" body. A test calling answer()
        // again for a path replaces that path's body and status.
        server = new TestServer()
                .answer("/api/mobile-config.php", "{'data':{'payments':{'stripe':{'publishable_key':'pk_test_1'}}}}")
                .answer("/api/categories.php", "{'data':[{'key':'pizzas','name':'Pizzas'},{'key':'boissons','name':'Boissons'}]}")
                .answer("/api/products.php", PRODUCTS)
                .answer("/api/formules-panier-debug.json", "{'active_formula_promotions':[{'title':'Duo gourmand','description':'Second dessert -50 %','buy_quantity':1,'discount_percent':50,'active_day_labels':['Lundi','Mardi']}]}")
                .answer("/api/pickup-slots.php", "{'data':{'days':[{'slots':[{'value':'dt:A','label':'Demain 18:00'},{'value':'dt:B','label':'Demain 18:15'}]}]}}")
                .answer("/api/android-checkout-health.php", "{'version':'109','data':{'schema':{'ready':true}}}");
        // What this Store saves before start() is what the activity shows at launch; for example,
        // a line seeded by inCart appears in the bar total.
        store = new Store(RuntimeEnvironment.getApplication());
        // The server listens on a random free port, so the store must take its URL for the app's
        // API calls to reach it.
        store.setBaseUrl(server.url());
    }

    /**
     * Stopping the server frees its port, and the next test gets a new server with the default
     * answers.
     */
    @After public void tearDown() { server.close(); }

    /**
     * setup() runs create, start and resume, so the first page is built. Calling start() again
     * gives a new activity that reads the store's current state.
     */
    private Activity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    /**
     * Fails with "timed out" if the text is not shown within ten seconds.
     */
    private static void waitFor(Activity a, String text) { Views.until(() -> Views.shown(a, text)); }
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * The dialog's message is a CharSequence, so String.valueOf turns it into a String for equals
     * and contains checks.
     */
    private static String message() { return String.valueOf(Shadow.<ShadowAlertDialog>extract(dialog()).getMessage()); }

    /**
     * Replaces the saved cart with one line of the given quantity, so the test starts with exactly
     * that item.
     */
    private void inCart(String productJson, int quantity) throws Exception {
        CartItem item = new CartItem();
        item.product = Product.fromJson(new JSONObject(productJson.replace('\'', '"')));
        item.quantity = quantity;
        store.saveCart(Collections.singletonList(item));
    }

    /**
     * Saves the name, phone and pickup slot that checkout requires, then opens the cart tab, so
     * that "Commander" gets past the local checks and calls the server.
     */
    private Activity readyToOrder() throws Exception {
        store.saveProfile("Léa", "0600000000", "lea@x.fr");
        store.setSelectedPickupSlot("dt:A", "Demain 18:00");
        Activity a = start();
        Views.click(a, "Panier");
        return a;
    }

    /**
     * Home lists only popular products: items 1 and 3 carry popular and item 2 does not, so
     * "Bergère" must be absent. The promotion's days read "Lundi, Mardi".
     */
    @Test public void startShowsTheBarLoadsTheConfigAndOpensHome() {
        Activity a = start();
        for (String label : new String[]{"Accueil", "Menu", "Panier", "Compte", "Réglages"}) assertTrue(Views.shown(a, label));
        // The logo is the first shown ImageView in tree order.
        ImageView logo = Views.all(a.getWindow().getDecorView(), ImageView.class).get(0);
        assertEquals(R.drawable.melvelio_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertTrue(Ui.DARK_MODE);
        // The config loads in the background; the key reaching the store proves the mobile-config
        // answer was parsed and saved.
        Views.until(() -> "pk_test_1".equals(store.publishableKey()));
        waitFor(a, "Lundi, Mardi");
        assertTrue(Views.shown(a, "Duo gourmand"));
        waitFor(a, "Leffe");
        assertTrue(Views.shown(a, "Reine"));
        assertFalse(Views.shown(a, "Bergère"));
        // asked() matches by prefix, so this checks the start of the method, path and query.
        assertTrue(server.asked("GET /api/products.php?category=all&popular=1&limit=6"));
    }

    /**
     * With promos turned off and products failing with a 500, home shows the server's error text
     * and never requests the formulas file.
     */
    @Test public void homeWithoutPromosShowsTheFailedCall() {
        store.setPushPromos(false);
        server.answer("/api/products.php", 500, "{'success':false,'error':'Base indisponible'}");
        Activity a = start();
        waitFor(a, "Base indisponible");
        assertFalse(Views.shown(a, "Formules du moment"));
        assertFalse(server.asked("GET /api/formules-panier-debug.json"));
    }

    /**
     * With price_desc, the shown order must be "Bergère" (13), then "Reine" (11.5), then item 3
     * (4). The first request shows that the menu opens on the pizzas category with a tomato base.
     */
    @Test public void menuOpensOnTheDefaultCategorySortsAndSearches() {
        store.setMenuSort("price_desc");
        Activity a = start();
        Views.click(a, "Menu");
        waitFor(a, "Bergère");
        waitFor(a, "Boissons");
        assertTrue(server.asked("GET /api/products.php?category=pizzas&pizza_base=tomate"));
        List<String> names = new java.util.ArrayList<>();
        // Texts are gathered in tree order, so their indexes reflect their order on screen.
        for (android.widget.TextView t : Views.all(a.getWindow().getDecorView(), android.widget.TextView.class)) names.add(t.getText().toString());
        assertTrue(names.indexOf("Bergère") < names.indexOf("Reine") && names.indexOf("Reine") < names.indexOf("Leffe"));
        // The search text and the base filter add up: the later request carries category, q and
        // pizza_base=creme together.
        Views.type(a, "Rechercher un produit, un ingrédient…", "reine");
        Views.click(a, "Rechercher");
        Views.click(a, "Base crème");
        Views.click(a, "Boissons");
        Views.until(() -> server.asked("GET /api/products.php?category=boissons"));
        assertTrue(server.asked("GET /api/products.php?category=pizzas&q=reine&pizza_base=creme"));
    }

    /**
     * Compact mode hides descriptions. Item 2 gets its own picture, and item 3 gets the alcohol
     * category picture.
     */
    @Test public void menuCardsFollowCompactModeImagesAndAvailability() {
        store.setCompactMode(true);
        Activity a = start();
        Views.click(a, "Menu");
        waitFor(a, "Bergère");
        assertFalse(Views.shown(a, "Chèvre et miel"));
        List<ImageView> images = Views.all(a.getWindow().getDecorView(), ImageView.class);
        assertEquals(R.drawable.site_pizza_bergere, shadowOf(images.get(2).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.site_alcools, shadowOf(images.get(3).getDrawable()).getCreatedFromResId());
        // Opening the sheet of the unavailable item shows "Indisponible" and no add button.
        Views.click(a, "Eau");
        assertTrue(Views.shown(a, "Indisponible"));
        assertFalse(Views.shown(a, "Ajouter au panier"));
        store.setShowImages(false);
        Views.click(a, "Menu");
        waitFor(a, "Bergère");
        // With images turned off, only one ImageView is still shown after the menu is rebuilt.
        assertEquals(1, Views.all(a.getWindow().getDecorView(), ImageView.class).size());
    }

    /**
     * Expected price: (11.5 base + 2 supplement + 0 size) × 2 = 27,00 €; the cream base adds
     * nothing.
     */
    @Test public void productSheetAddsALineThatComesBackAfterARestart() throws Exception {
        Activity a = start();
        Views.click(a, "Menu");
        waitFor(a, "Reine");
        Views.click(a, "Reine");
        Views.click(a, "Crème");
        assertTrue(Views.shown(a, "Suppléments"));
        // The size option marked is_default starts checked.
        assertTrue(((CheckBox) Views.find(a, "Taille normale")).isChecked());
        Views.click(a, "Jambon +2,00 €");
        Views.click(a, "Sans champignons");
        // "+" raises the quantity from 1 to 2 before the line is added.
        Views.click(a, "+");
        Views.click(a, "Ajouter au panier");
        JSONObject line = store.rawCart().getJSONObject(0);
        assertEquals(2, line.getInt("quantity"));
        assertEquals("creme", line.getString("pizza_base"));
        // A new activity reads the cart back from the store. The summary lists the base first,
        // then the options, then the removed ingredients.
        Activity again = start();
        Views.click(again, "Panier");
        assertTrue(Views.shown(again, "Base crème, Jambon +2,00 €, Taille normale, Sans champignons"));
        assertTrue(Views.shown(again, "27,00 €"));
    }

    /**
     * With the bar total on: 11,50 € for one unit, 23,00 € after "+", back to 11,50 € after "−",
     * then an empty cart after "Retirer".
     */
    @Test public void cartChangesLinesAndShowsItsTotalInTheBar() throws Exception {
        store.setShowNavTotal(true);
        inCart("{'id':1,'name':'Reine','base_price':11.5}", 1);
        Activity a = start();
        assertTrue(Views.shown(a, "Panier\n11,50 €"));
        Views.click(a, "Panier");
        Views.click(a, "+");
        assertTrue(Views.shown(a, "Panier\n23,00 €"));
        assertEquals(2, store.rawCart().getJSONObject(0).getInt("quantity"));
        Views.click(a, "−");
        assertTrue(Views.shown(a, "Total : 11,50 €"));
        Views.click(a, "Retirer");
        assertTrue(Views.shown(a, "Votre panier est vide."));
        assertEquals(0, store.rawCart().length());
    }

    /**
     * The first promo answer is a 404, whose error text is shown. The second answer is accepted:
     * the code is sent as typed in lower case, and checkout sends the server's upper-case code.
     * 10.35 is 11.5 less 10 %.
     */
    @Test public void promoCodeIsCheckedAndSentWithAnOrderPaidAtPickup() throws Exception {
        inCart("{'id':1,'name':'Reine','base_price':11.5}", 1);
        server.answer("/api/promo-check.php", 404, "{'success':false,'error':'Code promo inconnu'}");
        Activity a = readyToOrder();
        Views.type(a, "Code promo", "NOPE");
        Views.click(a, "Appliquer");
        waitFor(a, "Code promo inconnu");
        server.answer("/api/promo-check.php", "{'data':{'code':'BIENVENUE10','label':'Bienvenue -10 %','discount_percent':10}}");
        Views.type(a, "Code promo", "bienvenue10");
        Views.click(a, "Appliquer");
        waitFor(a, "Bienvenue -10 %");
        assertTrue(server.asked("GET /api/promo-check.php?code=bienvenue10"));
        // The pickup method with an empty client secret records the order straight away, tells the
        // user to pay at pickup and empties the cart.
        server.answer("/api/android-checkout.php", "{'data':{'order_number':'BF-2','total':10.35,'created_at':'2026-12-18 12:00','payment':{'method':'pickup','client_secret':''}}}");
        Views.click(a, "Commander");
        Views.until(() -> store.orders().length() == 1);
        // bodies keeps only the last body sent to each path.
        JSONObject sent = new JSONObject(server.bodies.get("/api/android-checkout.php"));
        assertEquals("BIENVENUE10", sent.getString("promo_code"));
        assertEquals("dt:A", sent.getString("pickup_slot"));
        assertEquals(1, sent.getJSONArray("items").getJSONObject(0).getInt("product_id"));
        assertEquals("BF-2", store.orders().getJSONObject(0).getString("order_number"));
        assertTrue(message().contains("paiement au retrait"));
        assertEquals(0, store.rawCart().length());
    }

    /**
     * The slot dialog lists the server's slots; clicking item 1 picks the second one, dt:B, and
     * shows its label.
     */
    @Test public void pickupSlotIsChosenAmongTheServersSlots() throws Exception {
        Activity a = readyToOrder();
        Views.click(a, "Choisir un créneau");
        Views.until(() -> dialog() != null);
        Shadow.<ShadowAlertDialog>extract(dialog()).clickOnItem(1);
        // Runs the work the item click posted, so the store and the label are up to date.
        Views.idle();
        assertEquals("dt:B", store.selectedPickupSlot());
        assertTrue(Views.shown(a, "Créneau : Demain 18:15"));
    }

    /**
     * Local checks run in order, before any server call: empty cart, then name and phone, then
     * slot. Only after those pass is the health endpoint called, and a version 100 answer is
     * refused with that version in the message.
     */
    @Test public void checkoutTellsWhatIsMissingAndShowsServerErrors() throws Exception {
        Activity a = start();
        Views.click(a, "Panier");
        Views.click(a, "Commander");
        assertEquals("Votre panier est vide.", message());
        inCart("{'id':1,'name':'Reine','base_price':11.5}", 1);
        // Restarting makes the cart screen read the newly seeded line.
        a = start();
        Views.click(a, "Panier");
        Views.click(a, "Commander");
        assertTrue(message().contains("nom et votre téléphone"));
        // No restart is needed: the next "Commander" click reads the profile from the store.
        store.saveProfile("Léa", "0600000000", "");
        Views.click(a, "Commander");
        assertTrue(message().contains("créneau"));
        assertFalse(server.asked("GET /api/android-checkout-health.php"));
        store.setSelectedPickupSlot("dt:A", "Demain 18:00");
        server.answer("/api/android-checkout-health.php", "{'version':'100'}");
        Views.click(a, "Commander");
        Views.until(() -> message().contains("version détectée : 100"));
    }

    /**
     * Runs checkout twice. A canceled payment keeps the cart and records no order. A paid one
     * records the order with a total of 8 (2 × 4), empties the cart and clears the slot.
     */
    @Test public void cardPaymentKeepsTheCartWhenCanceledAndRecordsTheOrderWhenPaid() throws Exception {
        inCart("{'id':3,'name':'Leffe','price':4,'category_name':'Alcools'}", 2);
        server.answer("/api/android-checkout.php", "{'data':{'order_number':'BF-3','total':8,'created_at':'2026-12-18 12:00','payment':{'method':'stripe','client_secret':'pi_1_secret_2'}}}");
        Activity a = readyToOrder();
        ShadowActivity shadow = shadowOf(a);
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Views.click(a, "Commander");
            // The positive button of the confirmation dialog is what launches the payment screen.
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The payment screen is launched only after the checkout answer arrives, so the test
            // waits for it.
            Views.until(() -> shadow.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            Intent pay = started.intent;
            assertEquals(StripeWebPaymentActivity.class.getName(), pay.getComponent().getClassName());
            assertEquals("pk_test_1", pay.getStringExtra("pk"));
            assertEquals("pi_1_secret_2", pay.getStringExtra("client_secret"));
            assertEquals("BF-3", pay.getStringExtra("order"));
            assertEquals(server.url(), pay.getStringExtra("base_url"));
            // Delivers the result as if the payment activity had finished with it.
            shadow.receiveResult(pay, result, null);
            Views.idle();
            if (result == Activity.RESULT_CANCELED) {
                assertEquals(1, store.rawCart().length());
                assertEquals(0, store.orders().length());
            }
        }
        assertEquals(8, store.orders().getJSONObject(0).getDouble("total"), 0.001);
        assertEquals(0, store.rawCart().length());
        assertEquals("", store.selectedPickupSlot());
        assertTrue(message().contains("Paiement accepté"));
    }

    /**
     * A locally saved order shows before sign-in. Login shows 12 points and the server's orders,
     * "Actualiser" refetches the profile with 20 points, and logout clears the signed-in state.
     */
    @Test public void accountSignsInShowsPointsAndOrdersThenLogsOut() {
        store.addOrder("BF-1", 9.5, "2026-12-17 19:00");
        server.answer("/api/customer-login.php", "{'data':{'token':'t1','customer':{'id':4,'name':'Léa Martin','phone':'06','email':'lea@x.fr'},'loyalty':{'points':12},'orders':[{'order_number':'BF-9','total':12,'created_at':'2026-12-01','status':'retirée'}]}}");
        server.answer("/api/customer-profile.php", "{'data':{'customer':{'id':4,'name':'Léa Martin'},'loyalty':{'points':20},'orders':[]}}");
        server.answer("/api/customer-logout.php", "{'success':true}");
        Activity a = start();
        Views.click(a, "Compte");
        assertTrue(Views.shown(a, "BF-1 · 9,50 €"));
        Views.type(a, "E-mail", "lea@x.fr");
        Views.type(a, "Mot de passe", "secret");
        Views.click(a, "Se connecter");
        waitFor(a, "Points fidélité : 12");
        assertTrue(Views.shown(a, "Léa Martin"));
        assertTrue(Views.shown(a, "BF-9 · 12,00 €"));
        // The password travels in the JSON body of the login request.
        assertTrue(server.bodies.get("/api/customer-login.php").contains("\"password\":\"secret\""));
        Views.click(a, "Actualiser");
        waitFor(a, "Points fidélité : 20");
        Views.click(a, "Se déconnecter");
        waitFor(a, "Se connecter");
        assertFalse(store.isCustomerLoggedIn());
    }

    /**
     * A 409 from registration is shown as a dialog with the server's error. The guest form then
     * saves its name and phone locally.
     */
    @Test public void accountSignsUpOrKeepsAGuestProfile() throws Exception {
        server.answer("/api/customer-register.php", 409, "{'success':false,'error':'Un compte existe déjà avec cet e-mail.'}");
        Activity a = start();
        Views.click(a, "Compte");
        Views.type(a, "Nom", "Léa");
        Views.type(a, "Téléphone", "0600");
        Views.click(a, "Créer mon compte");
        Views.until(() -> dialog() != null);
        assertEquals("Un compte existe déjà avec cet e-mail.", message());
        JSONObject sent = new JSONObject(server.bodies.get("/api/customer-register.php"));
        assertEquals("Léa", sent.getString("name"));
        List<android.widget.EditText> fields = Views.all(a.getWindow().getDecorView(), android.widget.EditText.class);
        // Among the shown EditTexts, positions 6 and 7 are the guest fields that "Enregistrer"
        // saves as name and phone.
        fields.get(6).setText("Paul");
        fields.get(7).setText("0700");
        Views.click(a, "Enregistrer");
        assertEquals("Paul", store.name());
        assertEquals("0700", store.phone());
    }

    /**
     * Each setting takes effect on click. Dark mode goes from on to off, English relabels the bar,
     * "Très grande" sets font level 2, and the accent, sort and default category are stored. The
     * cart and order history can then be cleared.
     */
    @Test public void settingsChangeTheAppAtOnce() throws Exception {
        inCart("{'id':1,'name':'Reine','base_price':11.5}", 1);
        store.addOrder("BF-1", 9.5, "2026-12-17 19:00");
        Activity a = start();
        Views.click(a, "Réglages");
        Views.click(a, "Mode sombre");
        assertFalse(Ui.DARK_MODE);
        Views.click(a, "English");
        assertTrue(Views.shown(a, "Home") && Views.shown(a, "Settings"));
        Views.click(a, "Très grande");
        assertEquals(2, Ui.FONT_LEVEL);
        Views.click(a, "Jaune");
        assertEquals(store.accentColorInt(), Ui.ACCENT_COLOR);
        Views.click(a, "Prix croissant");
        assertEquals("price_asc", store.menuSort());
        waitFor(a, "Boissons");
        Views.click(a, "Boissons");
        assertEquals("boissons", store.defaultCategory());
        Views.type(a, "Secret API", "s3");
        Views.click(a, "Enregistrer");
        // Saving the secret triggers a config request that carries it in the x-api-secret header.
        Views.until(() -> "s3".equals(server.secrets.get("/api/mobile-config.php")));
        Views.click(a, "Effacer l’historique des commandes");
        Views.click(a, "Vider le panier");
        assertEquals(0, store.orders().length());
        assertEquals(0, store.rawCart().length());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
