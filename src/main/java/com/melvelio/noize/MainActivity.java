/*
 * Runs the whole ordering app in one activity. Each call to show rebuilds a header, a content area
 * and a five-tab bottom bar, then fills the content for the chosen screen. Screens read
 * preferences from Store and fetch data through ApiClient callbacks, which add views into the
 * content box when the answers arrive. The cart, the menu filters and the promo state live in
 * fields that survive these rebuilds, and every cart change is written back through Store.
 * Checkout checks the profile and pickup slot, may ask for an age confirmation and posts the
 * order, then either finishes at once or waits for the payment activity's result in
 * onActivityResult.
 */
package com.melvelio.noize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: creates Store, ApiClient and ImageLoader, restores the saved cart and shows one
 * screen at a time between the header and the bottom bar. Every change rebuilds the whole view, so
 * the personalization and the bar's cart total are always current.
 */
public class MainActivity extends Activity {
    /**
     * Request code that ties the payment activity's result back to onActivityResult; results with
     * any other code are ignored there.
     */
    private static final int PAYMENT_REQUEST = 7;
    /**
     * Screen keys in tab order; SCREENS[i] pairs with LABELS[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] SCREENS = {"home", "menu", "cart", "account", "settings"};
    private static final int[] LABELS = {R.string.nav_home, R.string.nav_menu, R.string.nav_cart, R.string.nav_account, R.string.nav_settings};

    private Store store;
    private ApiClient api;
    private ImageLoader imageLoader;
    /**
     * In-memory cart, restored from Store in onCreate and saved back after each change; total(),
     * showCart and sendOrder all read this one list.
     */
    private final List<CartItem> cart = new ArrayList<>();
    /**
     * Content box of the latest rebuild; screen builders and section() add into it, and each show
     * call replaces it with a new box.
     */
    private LinearLayout content;
    /**
     * Last screen passed to show; the product sheet's add and back buttons return to it.
     */
    private String screen = "home";
    /**
     * Menu filters kept across rebuilds: the category starts from the stored default, and the
     * search is cleared whenever a category chip is picked.
     */
    private String category;
    private String search = "";
    /**
     * Shared by the menu's base filter and the product sheet, so a base picked in one is
     * preselected in the other.
     */
    private String pizzaBase = "tomate";
    /**
     * Set from the last promo check: on success the server's code and label, on error an empty
     * code and the error text; both are sent or shown until orderDone clears them.
     */
    private String promoCode = "";
    private String promoMessage = "";
    /**
     * Order data from the checkout answer. It is kept until the payment result arrives, and
     * orderDone reads it and then sets it back to null.
     */
    private JSONObject pendingOrder;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(this);
        api = new ApiClient(store);
        imageLoader = new ImageLoader();
        category = store.defaultCategory();
        JSONArray raw = store.rawCart();
        // Stored lines that are not JSON objects are skipped, so the rest of the cart is still
        // restored.
        for (int i = 0; i < raw.length(); i++) { JSONObject line = raw.optJSONObject(i); if (line != null) cart.add(CartItem.fromStorageJson(line)); }
        show("home");
        // The config request starts after the first draw, so the home screen does not wait for it.
        loadConfig();
    }

    /**
     * The success handler is empty here; only a failure is shown, as a toast.
     */
    private void loadConfig() { api.loadMobileConfig(new ApiCallback<JSONObject>() { @Override public void onSuccess(JSONObject json) {} @Override public void onError(String message) { Ui.toast(MainActivity.this, message); } }); }

    /** Rebuilds the header, the current screen and the bottom bar. */
    private void show(String name) {
        screen = name;
        // Personalization is set before any view is built, so the Ui helpers below use the current
        // dark mode, font size and accent.
        Ui.setPersonalization(store.darkMode(), store.fontSizeLevel(), store.accentColorInt());
        // The configuration is copied and given the stored language, and only the tab captions are
        // read through this localized context; the other texts are fixed strings.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(new Locale(store.language()));
        Context labels = createConfigurationContext(config);
        LinearLayout root = Ui.v(this);
        root.setBackgroundColor(Ui.pageColor());
        LinearLayout header = Ui.h(this);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.melvelio_logo);
        header.addView(logo, Ui.lpm(Ui.dp(this, 36), Ui.dp(this, 36), 0, 0, Ui.dp(this, 10), 0));
        header.addView(Ui.text(this, getString(R.string.app_name), 20, Ui.DARK, Typeface.BOLD));
        root.addView(header);
        // Each rebuild makes a new content box, so builders must add to this field and not to one
        // kept from an earlier call.
        content = Ui.v(this);
        content.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 12));
        // A height of 0 with weight 1 lets the page take all the space left between the header and
        // the bar.
        root.addView(Ui.page(this, content), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = Ui.h(this);
        for (int i = 0; i < SCREENS.length; i++) {
            String key = SCREENS[i];
            // When enabled, the cart tab gets a second line with the running total, e.g. lines
            // with subtotals 8.5 and 12 give Money.format(20.5) under the caption.
            String label = labels.getString(LABELS[i]) + ("cart".equals(key) && store.showNavTotal() ? "\n" + Money.format(total()) : "");
            // Each tab captures its own key, and the tab matching the requested name is drawn as
            // selected.
            Button b = choice(label, key.equals(name), v -> show(key));
            b.setPadding(0, 0, 0, 0);
            bar.addView(b, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        }
        root.addView(bar);
        setContentView(root);
        // Any name other than the four tested here falls back to the home screen.
        if ("menu".equals(name)) showMenu();
        else if ("cart".equals(name)) showCart();
        else if ("account".equals(name)) showAccount();
        else if ("settings".equals(name)) showSettings();
        else showHome();
    }

    private void showHome() {
        LinearLayout popular = section("Les plus demandées");
        // Cards are added only when the answer arrives; a failure is written into this section
        // through Shown.
        api.loadPopularProducts(new Shown<List<Product>>(popular) { @Override public void onSuccess(List<Product> items) { for (Product p : items) popular.addView(productCard(p)); } });
        // When home promotions are off, the promotions section is never created.
        if (!store.pushPromos()) return;
        LinearLayout promos = section("Formules du moment");
        api.loadFormulaPromotions(new Shown<List<FormulaPromotionRule>>(promos) { @Override public void onSuccess(List<FormulaPromotionRule> rules) {
            for (FormulaPromotionRule rule : rules) {
                LinearLayout card = card(promos);
                card.addView(Ui.text(MainActivity.this, rule.title, 16, Ui.DARK, Typeface.BOLD));
                // The description and day lines are added only when non-empty.
                if (rule.description.length() > 0) card.addView(note(rule.description));
                if (rule.daysLabel().length() > 0) card.addView(note("Jours : " + rule.daysLabel()));
            }
        } });
    }

    private void showMenu() {
        LinearLayout chips = Ui.h(this);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(chips);
        content.addView(scroll);
        // The chip row was attached before this request, so late chips still appear above the
        // search field, while an error message is added at the end of content.
        api.loadCategories(new Shown<List<Category>>(content) { @Override public void onSuccess(List<Category> items) {
            for (Category c : items) chips.addView(choice(c.name, c.key.equals(category), v -> { category = c.key; search = ""; show("menu"); }));
        } });
        LinearLayout row = Ui.h(this);
        EditText q = Ui.input(this, "Rechercher un produit, un ingrédient…");
        q.setText(search);
        row.addView(q, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The field is read only when this button is pressed; the keyboard is hidden and the menu
        // is rebuilt with the new query.
        row.addView(choice("Rechercher", true, v -> { search = q.getText().toString(); Ui.hideKeyboard(this); show("menu"); }));
        content.addView(row);
        // Base chips appear only when the category's slug contains "pizza", and only then is the
        // base sent to the server; otherwise an empty base is passed.
        boolean pizzas = Product.slug(category).contains("pizza");
        if (pizzas) {
            LinearLayout bases = Ui.h(this);
            bases.addView(choice("Base tomate", "tomate".equals(pizzaBase), v -> { pizzaBase = "tomate"; show("menu"); }));
            bases.addView(choice("Base crème", "creme".equals(pizzaBase), v -> { pizzaBase = "creme"; show("menu"); }));
            content.addView(bases);
        }
        LinearLayout list = Ui.v(this);
        content.addView(list);
        api.loadProducts(category, search, pizzas ? pizzaBase : "", new Shown<List<Product>>(list) { @Override public void onSuccess(List<Product> items) {
            // The sort setting maps to 1 for ascending, -1 for descending and 0 for server order.
            // Multiplying the comparison by it flips the order, so prices 9 and 12 come out 9
            // first for price_asc and 12 first for price_desc.
            int order = "price_asc".equals(store.menuSort()) ? 1 : "price_desc".equals(store.menuSort()) ? -1 : 0;
            // Collections.sort is stable, so products with equal prices keep the order the server
            // gave.
            if (order != 0) Collections.sort(items, (a, b) -> order * Double.compare(a.price, b.price));
            if (items.isEmpty()) list.addView(note("Aucun produit trouvé."));
            for (Product p : items) list.addView(productCard(p));
        } });
    }

    /**
     * The card is returned unattached, so callers decide where it goes.
     */
    private View productCard(Product p) {
        LinearLayout card = card(null);
        if (store.showImages()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Passes the absolute image address along with a yellow colour and a bundled drawable
            // picked by fallbackImage.
            imageLoader.load(image, api.absoluteUrl(p.imageUrl), Ui.YELLOW, fallbackImage(p));
            // Compact mode shortens the image from 150 dp to 80 dp, and it also hides the
            // description below.
            card.addView(image, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, store.compactMode() ? 80 : 150)));
        }
        card.addView(Ui.text(this, p.name, 16, Ui.DARK, Typeface.BOLD));
        if (!store.compactMode() && p.description.length() > 0) card.addView(note(p.description));
        card.addView(Ui.text(this, Money.format(p.price), 15, Ui.RED, Typeface.BOLD));
        if (p.formulaDetailsText().length() > 0) card.addView(note(p.formulaDetailsText()));
        if (p.activeDaysText().length() > 0) card.addView(note("Jours : " + p.activeDaysText()));
        // Only products that are both available and active today open the sheet. Otherwise the
        // card is not clickable and shows a red notice for the case that applies.
        if (p.available && p.activeToday) card.setOnClickListener(v -> showProduct(p));
        else card.addView(Ui.text(this, p.available ? "Pas disponible aujourd’hui" : "Indisponible", 13, Ui.RED, Typeface.BOLD));
        return card;
    }

    /**
     * Checks are made in order and the first match wins: the slugged name first, then the formula,
     * alcohol and pizza flags. A formula whose name contains "calzone" therefore gets the calzone
     * picture, and a product matching none of the checks gets the last drawable.
     */
    private int fallbackImage(Product p) {
        String name = Product.slug(p.name);
        if (name.contains("bergere")) return R.drawable.site_pizza_bergere;
        if (name.contains("calzone")) return R.drawable.site_pizza_calzone;
        if (p.isFormula()) return R.drawable.site_formules;
        if (p.alcoholic) return R.drawable.site_alcools;
        if (p.isPizza()) return R.drawable.site_pizzas;
        return R.drawable.site_boissons;
    }

    /** The product sheet: options by group, removable ingredients, base and quantity. */
    private void showProduct(Product p) {
        // Only the content box is replaced and the header and tab bar stay, so the sheet is not a
        // screen of its own and show(screen) leaves it.
        content.removeAllViews();
        content.addView(Ui.text(this, p.name, 22, Ui.DARK, Typeface.BOLD));
        if (p.description.length() > 0) content.addView(note(p.description));
        content.addView(Ui.text(this, Money.format(p.price), 16, Ui.RED, Typeface.BOLD));
        Map<String, List<Option>> groups = new LinkedHashMap<>();
        // Options are grouped by their group label, or by their category when the label is empty.
        // LinkedHashMap keeps groups, and the options within them, in first-seen order.
        for (Option o : p.options) groups.computeIfAbsent(o.groupLabel.length() > 0 ? o.groupLabel : o.category, k -> new ArrayList<>()).add(o);
        Map<CheckBox, Option> options = new LinkedHashMap<>();
        for (Map.Entry<String, List<Option>> group : groups.entrySet()) {
            // A group whose label and category are both empty is titled "Options".
            LinearLayout box = section(group.getKey().length() > 0 ? group.getKey() : "Options");
            // Each checkbox maps back to its option. The extra price is added to the label only
            // when positive, and the box starts in the option's own checked state.
            for (Option o : group.getValue()) options.put(check(box, o.name + (o.price > 0 ? " +" + Money.format(o.price) : ""), o.checked), o);
        }
        Map<CheckBox, String> removed = new LinkedHashMap<>();
        // The section is made only when there are ingredients to remove; with an empty list the
        // loop below never runs, so the null box is never used.
        LinearLayout without = p.removableIngredients.isEmpty() ? null : section("Ingrédients");
        for (String ingredient : p.removableIngredients) removed.put(check(without, "Sans " + ingredient, false), ingredient);
        CartItem item = new CartItem();
        item.product = p;
        if (p.isPizza()) {
            // The base is copied now. Picking another base calls showProduct again, which builds a
            // new item and resets the checkboxes and the quantity.
            item.pizzaBase = pizzaBase;
            LinearLayout bases = Ui.h(this);
            section("Base").addView(bases);
            bases.addView(choice("Tomate", "tomate".equals(pizzaBase), v -> { pizzaBase = "tomate"; showProduct(p); }));
            bases.addView(choice("Crème", "creme".equals(pizzaBase), v -> { pizzaBase = "creme"; showProduct(p); }));
        }
        LinearLayout quantity = Ui.h(this);
        TextView count = Ui.text(this, "1", 18, Ui.DARK, Typeface.BOLD);
        // The quantity never goes below 1, and the counter text follows the item's value.
        quantity.addView(choice("−", false, v -> { item.quantity = Math.max(1, item.quantity - 1); count.setText(String.valueOf(item.quantity)); }));
        quantity.addView(count);
        quantity.addView(choice("+", false, v -> { item.quantity++; count.setText(String.valueOf(item.quantity)); }));
        content.addView(quantity);
        content.addView(choice("Ajouter au panier", true, v -> {
            // Checked options are copied only when the item is added, keyed by option id, so two
            // options with the same id leave the later one.
            for (Map.Entry<CheckBox, Option> o : options.entrySet()) if (o.getKey().isChecked()) item.selectedOptions.put(o.getValue().id, o.getValue());
            for (Map.Entry<CheckBox, String> r : removed.entrySet()) if (r.getKey().isChecked()) item.removedIngredients.add(r.getValue());
            cart.add(item);
            // Saved at once, so a restart restores the new line.
            store.saveCart(cart);
            Ui.toast(this, p.name + " ajouté au panier");
            // Returns to the screen the sheet was opened from.
            show(screen);
        }));
        content.addView(choice("Retour", false, v -> show(screen)));
    }

    private void showCart() {
        if (cart.isEmpty()) content.addView(note("Votre panier est vide."));
        // Iterates over a copy of the list. Each row's buttons edit its own CartItem in place,
        // then save and redraw through cartChanged.
        for (CartItem item : new ArrayList<>(cart)) {
            LinearLayout card = card(content);
            card.addView(Ui.text(this, item.product.name, 16, Ui.DARK, Typeface.BOLD));
            if (item.optionSummary().length() > 0) card.addView(note(item.optionSummary()));
            LinearLayout row = Ui.h(this);
            // Minus stops at 1, so "Retirer" is the only way to drop a line.
            row.addView(choice("−", false, v -> { item.quantity = Math.max(1, item.quantity - 1); cartChanged(); }));
            row.addView(Ui.text(this, " " + item.quantity + " ", 16, Ui.DARK, Typeface.BOLD));
            row.addView(choice("+", false, v -> { item.quantity++; cartChanged(); }));
            row.addView(choice("Retirer", false, v -> { cart.remove(item); cartChanged(); }));
            row.addView(Ui.text(this, "  " + Money.format(item.subtotal()), 15, Ui.RED, Typeface.BOLD));
            card.addView(row);
        }
        content.addView(Ui.text(this, "Total : " + Money.format(total()), 18, Ui.DARK, Typeface.BOLD));
        LinearLayout promo = section("Code promo");
        EditText code = Ui.input(this, "Code promo");
        code.setText(promoCode);
        promo.addView(code);
        if (promoMessage.length() > 0) promo.addView(note(promoMessage));
        // The code is trimmed before it is sent, and on both success and error the cart is redrawn
        // to show the new promo message.
        promo.addView(choice("Appliquer", false, v -> api.checkPromo(code.getText().toString().trim(), new ApiCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject json) { JSONObject data = json.optJSONObject("data"); promoCode = data.optString("code"); promoMessage = data.optString("label", "Code accepté"); show("cart"); }
            @Override public void onError(String message) { promoCode = ""; promoMessage = message; show("cart"); }
        })));
        LinearLayout slot = section("Retrait");
        slot.addView(note(store.selectedPickupLabel().length() > 0 ? "Créneau : " + store.selectedPickupLabel() : "Aucun créneau choisi."));
        // Shown has no box here, so a slot error opens a dialog.
        slot.addView(choice("Choisir un créneau", false, v -> api.loadPickupSlots(new Shown<List<PickupSlot>>(null) { @Override public void onSuccess(List<PickupSlot> slots) { chooseSlot(slots); } })));
        content.addView(choice("Commander", true, v -> checkout()));
    }

    /**
     * Every cart edit goes through here, so storage and the screen stay in step.
     */
    private void cartChanged() { store.saveCart(cart); show("cart"); }
    /**
     * Sum of line subtotals, 0 for an empty cart; e.g. subtotals 19 and 3 give 22.
     */
    private double total() { double t = 0; for (CartItem item : cart) t += item.subtotal(); return t; }

    private void chooseSlot(List<PickupSlot> slots) {
        // With no slots a dialog says so and nothing is stored.
        if (slots.isEmpty()) { dialog("Aucun créneau disponible pour le moment."); return; }
        String[] labels = new String[slots.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = slots.get(i).label;
        // The chosen slot's value and label are stored together, and the cart is redrawn to show
        // the label.
        new AlertDialog.Builder(this).setTitle("Créneau de retrait").setItems(labels, (d, i) -> { store.setSelectedPickupSlot(slots.get(i).value, slots.get(i).label); show("cart"); }).show();
    }

    private void checkout() {
        // Checks run in order and stop at the first failure: empty cart, then a blank name or
        // phone, then no pickup slot.
        if (cart.isEmpty()) { dialog("Votre panier est vide."); return; }
        if (store.name().trim().length() == 0 || store.phone().trim().length() == 0) { dialog("Indiquez votre nom et votre téléphone dans Compte."); return; }
        if (store.selectedPickupSlot().length() == 0) { dialog("Choisissez un créneau de retrait."); return; }
        boolean alcohol = false;
        // One line containing alcohol is enough to require the age confirmation; "Annuler" leaves
        // the cart and the order untouched.
        for (CartItem item : cart) alcohol |= item.containsAlcohol();
        if (!alcohol) { sendOrder(); return; }
        new AlertDialog.Builder(this).setTitle("Alcool").setMessage("Votre commande contient de l’alcool : confirmez-vous avoir 18 ans ou plus ?").setPositiveButton("J’ai 18 ans ou plus", (d, w) -> sendOrder()).setNegativeButton("Annuler", null).show();
    }

    private void sendOrder() {
        JSONObject payload = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (CartItem item : cart) items.put(item.toCheckoutJson());
            // Name, phone and e-mail come from the stored profile, which the guest form or an
            // account fills.
            payload.put("customer_name", store.name()).put("customer_phone", store.phone()).put("customer_email", store.email()).put("items", items);
            // The total sent is the sum computed on the device, together with the current promo
            // code and slot.
            payload.put("pickup_slot", store.selectedPickupSlot()).put("pickup_label", store.selectedPickupLabel()).put("promo_code", promoCode).put("payment_method", "stripe").put("total", total());
        } catch (Exception e) { dialog(e.getMessage()); return; }
        api.checkout(payload, new Shown<JSONObject>(null) { @Override public void onSuccess(JSONObject json) {
            // Kept in a field because the payment activity reports back later, through
            // onActivityResult.
            pendingOrder = json.optJSONObject("data");
            JSONObject payment = pendingOrder.optJSONObject("payment");
            String secret = payment == null ? "" : payment.optString("client_secret", "");
            // Without a client secret there is no online payment step, and the order is finished
            // at once.
            if (secret.length() == 0) { orderDone("Commande " + pendingOrder.optString("order_number") + " enregistrée : paiement au retrait."); return; }
            Intent pay = new Intent(MainActivity.this, StripeWebPaymentActivity.class);
            // The payment activity gets the publishable key, the client secret, the order number
            // and the base URL as extras.
            pay.putExtra("pk", store.publishableKey()).putExtra("client_secret", secret).putExtra("order", pendingOrder.optString("order_number")).putExtra("base_url", store.baseUrl());
            startActivityForResult(pay, PAYMENT_REQUEST);
        } });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, and results that arrive with no order waiting, are ignored.
        if (requestCode != PAYMENT_REQUEST || pendingOrder == null) return;
        // Only RESULT_OK completes the order. Any other result keeps the cart, slot and promo so
        // the user can try again.
        if (resultCode == RESULT_OK) orderDone("Paiement accepté : commande " + pendingOrder.optString("order_number") + " confirmée.");
        else Ui.toast(this, "Paiement annulé : votre panier est conservé.");
    }

    private void orderDone(String message) {
        // The order is recorded before the cart is cleared, because the fallback total when the
        // server gave none is computed from the cart.
        store.addOrder(pendingOrder.optString("order_number"), pendingOrder.optDouble("total", total()), pendingOrder.optString("created_at"));
        cart.clear();
        store.clearCart();
        store.clearSelectedPickupSlot();
        promoCode = "";
        promoMessage = "";
        pendingOrder = null;
        // The empty cart is drawn first, and the message dialog then opens over it.
        show("cart");
        dialog(message);
    }

    private void showAccount() {
        if (store.isCustomerLoggedIn()) {
            LinearLayout me = section(store.name());
            me.addView(note(store.email()));
            me.addView(Ui.text(this, "Points fidélité : " + store.customerPoints(), 16, Ui.RED, Typeface.BOLD));
            LinearLayout orders = section("Mes commandes");
            JSONArray list = store.customerOrders();
            // Lines from the account's server history add the order status to the local line
            // format.
            for (int i = 0; i < list.length(); i++) { JSONObject o = list.optJSONObject(i); orders.addView(note(orderLine(o) + " · " + o.optString("status"))); }
            // A refresh redraws the account when it succeeds; a failure opens a dialog.
            me.addView(choice("Actualiser", false, v -> api.loadCustomerAccount(accountShown())));
            // Logout redraws the account screen on success and on error alike.
            me.addView(choice("Se déconnecter", false, v -> api.logoutCustomer(new Shown<JSONObject>(null) { @Override public void onSuccess(JSONObject json) { show("account"); } @Override public void onError(String message) { show("account"); } })));
        } else {
            LinearLayout login = section("Connexion");
            EditText email = input(login, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText password = input(login, "Mot de passe", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            login.addView(choice("Se connecter", true, v -> api.loginCustomer(email.getText().toString(), password.getText().toString(), accountShown())));
            LinearLayout signUp = section("Créer un compte");
            // A variation of 0 leaves plain TYPE_CLASS_TEXT input.
            EditText name = input(signUp, "Nom", 0), phone = input(signUp, "Téléphone", 0), newEmail = input(signUp, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), newPassword = input(signUp, "Mot de passe", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            signUp.addView(choice("Créer mon compte", true, v -> api.registerCustomer(name.getText().toString(), phone.getText().toString(), newEmail.getText().toString(), newPassword.getText().toString(), accountShown())));
            LinearLayout guest = section("Commander sans compte");
            EditText guestName = input(guest, "Nom", 0), guestPhone = input(guest, "Téléphone", 0), guestEmail = input(guest, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            guestName.setText(store.name());
            guestPhone.setText(store.phone());
            guestEmail.setText(store.email());
            // Guest details are trimmed and stored locally; checkout needs the name and the phone
            // from here or from an account.
            guest.addView(choice("Enregistrer", false, v -> { store.saveProfile(guestName.getText().toString().trim(), guestPhone.getText().toString().trim(), guestEmail.getText().toString().trim()); Ui.toast(this, "Coordonnées enregistrées"); show("account"); }));
        }
        // Orders recorded by orderDone are listed whether or not a customer is signed in.
        LinearLayout local = section("Commandes sur cet appareil");
        JSONArray orders = store.orders();
        if (orders.length() == 0) local.addView(note("Aucune commande pour le moment."));
        for (int i = 0; i < orders.length(); i++) { JSONObject o = orders.optJSONObject(i); local.addView(note(orderLine(o))); }
    }

    /**
     * Number, total and date joined with dots; a missing total shows as Money.format(0).
     */
    private String orderLine(JSONObject o) { return o.optString("order_number") + " · " + Money.format(o.optDouble("total", 0)) + " · " + o.optString("created_at"); }

    /**
     * Shared by login, sign-up and refresh: a success redraws the account and an error opens a
     * dialog.
     */
    private ApiCallback<JSONObject> accountShown() { return new Shown<JSONObject>(null) { @Override public void onSuccess(JSONObject json) { show("account"); } }; }

    private void showSettings() {
        LinearLayout server = section("Serveur");
        EditText url = input(server, "Adresse du site", InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(store.baseUrl());
        EditText secret = input(server, "Secret API", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        secret.setText(store.apiSecret());
        // The address and secret are saved together, then the mobile config is reloaded and the
        // settings screen redrawn.
        server.addView(choice("Enregistrer", true, v -> { store.setBaseUrl(url.getText().toString()); store.setApiSecret(secret.getText().toString()); loadConfig(); show("settings"); }));
        LinearLayout look = section("Affichage");
        // Each toggle writes its setting and redraws, which applies the new personalization at
        // once.
        toggle(look, "Mode sombre", store.darkMode(), store::setDarkMode);
        toggle(look, "Mode compact", store.compactMode(), store::setCompactMode);
        toggle(look, "Afficher les images", store.showImages(), store::setShowImages);
        toggle(look, "Promotions à l’accueil", store.pushPromos(), store::setPushPromos);
        toggle(look, "Total du panier dans la barre", store.showNavTotal(), store::setShowNavTotal);
        // Font levels are stored as ints, and only "0", "1" and "2" are offered, so parseInt
        // always gets a digit.
        options(look, "Taille du texte", new String[]{"0", "1", "2"}, new String[]{"Normale", "Grande", "Très grande"}, String.valueOf(store.fontSizeLevel()), v -> store.setFontSizeLevel(Integer.parseInt(v)));
        options(look, "Couleur", new String[]{"rouge", "jaune", "noir"}, new String[]{"Rouge", "Jaune", "Noir"}, store.accentName(), store::setAccentName);
        options(look, "Langue", new String[]{"fr", "en"}, new String[]{"Français", "English"}, store.language(), store::setLanguage);
        LinearLayout menu = section("Menu");
        options(menu, "Tri", new String[]{"default", "price_asc", "price_desc"}, new String[]{"Ordre du site", "Prix croissant", "Prix décroissant"}, store.menuSort(), store::setMenuSort);
        // The default-category row appears only after the categories load; choosing one also
        // changes the menu's current category.
        api.loadCategories(new Shown<List<Category>>(menu) { @Override public void onSuccess(List<Category> items) {
            String[] keys = new String[items.size()], names = new String[items.size()];
            for (int i = 0; i < keys.length; i++) { keys[i] = items.get(i).key; names[i] = items.get(i).name; }
            options(menu, "Catégorie par défaut", keys, names, store.defaultCategory(), v -> { store.setDefaultCategory(v); category = v; });
        } });
        LinearLayout data = section("Données");
        data.addView(choice("Effacer l’historique des commandes", false, v -> { store.clearOrderHistory(); Ui.toast(this, "Historique effacé"); }));
        // Both the memory list and storage are cleared, so a restart does not bring the cart back.
        data.addView(choice("Vider le panier", false, v -> { cart.clear(); store.clearCart(); show("settings"); Ui.toast(this, "Panier vidé"); }));
    }

    private void toggle(LinearLayout into, String label, boolean value, Consumer<Boolean> set) {
        CheckBox box = check(into, label, value);
        // The listener is attached after check() has set the starting state, so drawing the box
        // does not write the setting or redraw.
        box.setOnCheckedChangeListener((b, checked) -> { set.accept(checked); show("settings"); });
    }

    private void options(LinearLayout into, String label, String[] values, String[] labels, String current, Consumer<String> set) {
        into.addView(note(label));
        LinearLayout row = Ui.h(this);
        // values and labels are parallel arrays. The button whose value equals current is drawn as
        // selected, and none is when current matches no value.
        for (int i = 0; i < values.length; i++) { String value = values[i]; row.addView(choice(labels[i], value.equals(current), v -> { set.accept(value); show("settings"); })); }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        into.addView(scroll);
    }

    private LinearLayout section(String title) {
        LinearLayout box = Ui.v(this);
        box.addView(Ui.text(this, title, 18, Ui.DARK, Typeface.BOLD), Ui.lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(this, 12), 0, Ui.dp(this, 6)));
        // The box is added to content straight away, so sections appear in the order they are
        // created.
        content.addView(box);
        return box;
    }

    private LinearLayout card(LinearLayout into) {
        LinearLayout card = Ui.v(this);
        card.setBackground(Ui.stroke(Color.WHITE, 1, Ui.BORDER, 18, this));
        card.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        card.setLayoutParams(Ui.lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(this, 6), 0, Ui.dp(this, 6)));
        // With null the card is returned unattached for callers that add it themselves.
        if (into != null) into.addView(card);
        return card;
    }

    /** A button, in the accent when on; dark text on the yellow accent keeps it readable. */
    private Button choice(String label, boolean on, View.OnClickListener click) {
        // Buttons that are off are light grey with dark text; buttons that are on use Ui.RED as
        // background.
        Button b = Ui.button(this, label, on ? Ui.RED : Color.LTGRAY, !on ? Ui.DARK : "jaune".equals(store.accentName()) ? Ui.SITE_BG : Color.WHITE);
        b.setLayoutParams(Ui.lpm(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2)));
        b.setOnClickListener(click);
        return b;
    }

    private CheckBox check(LinearLayout into, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(Ui.textColor(Ui.DARK));
        box.setChecked(checked);
        // into must not be null here, since the box is added at once.
        into.addView(box);
        return box;
    }

    private EditText input(LinearLayout into, String hint, int variation) {
        EditText e = Ui.input(this, hint);
        // Joins the text class with the given variation, such as e-mail, password or URI.
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        into.addView(e, Ui.lpm(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Ui.dp(this, 4), 0, Ui.dp(this, 4)));
        return e;
    }

    private TextView note(String s) { return Ui.text(this, s, 13, Ui.MUTED, Typeface.NORMAL); }
    private void dialog(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show(); }

    /** A callback whose error is shown in the given box, or in a dialog without one. */
    private abstract class Shown<T> implements ApiCallback<T> {
        /**
         * With a null box, errors open a dialog instead.
         */
        private final LinearLayout into;
        Shown(LinearLayout into) { this.into = into; }
        /**
         * The red error text is added at the end of the box, after whatever it already holds.
         */
        @Override public void onError(String message) { if (into == null) dialog(message); else into.addView(Ui.text(MainActivity.this, message, 13, Ui.RED, Typeface.BOLD)); }
    }
}
