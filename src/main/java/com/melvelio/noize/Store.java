/*
 * Keeps the app's settings, customer session, local order history and cart in one private
 * SharedPreferences file, storing JSON arrays as strings. The constructor runs one-off settings
 * migrations before any getter is used, and each migration writes its own marker key so it is
 * skipped on later starts. Getters return a fixed default when a key is absent. Setters map null
 * to a default, trim it or clamp it, then write with apply(), which returns before the write
 * reaches disk. The font size level and the legacy large_text flag are written together so that
 * older and newer readers agree.
 */
package com.melvelio.noize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {
    private static final String PREFS = "melvelio_noize_prefs";
    private final SharedPreferences sp;

    public Store(Context c) {
        sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One-time settings migrations, each marked by its own key.
        if (!sp.contains("v7_dark_default_applied")) {
            sp.edit().putBoolean("dark_mode", true).putBoolean("v7_dark_default_applied", true).apply();
        }
        // This block also runs again on any start where the accent was set to "violet", so that
        // value is always reset to "rouge" even after the marker exists.
        if (!sp.contains("v15_site_theme_applied") || "violet".equals(sp.getString("accent_name", "rouge"))) {
            sp.edit().putBoolean("dark_mode", true).putString("accent_name", "rouge").putBoolean("v15_site_theme_applied", true).apply();
        }
        if (!sp.contains("v16_settings_cleaned")) {
            SharedPreferences.Editor e = sp.edit().putString("menu_sort", "default").putString("accent_name", "rouge").putBoolean("v16_settings_cleaned", true);
            // A stored default category of "formules" falls back to "pizzas"; every other value is
            // kept.
            if ("formules".equals(sp.getString("default_category", "pizzas"))) e.putString("default_category", "pizzas");
            e.apply();
        }

        if (!sp.contains("v18_formules_tab_removed")) {
            SharedPreferences.Editor e = sp.edit().putBoolean("v18_formules_tab_removed", true);
            if ("formules".equals(sp.getString("default_category", "pizzas"))) e.putString("default_category", "pizzas");
            e.apply();
        }

        // This migration only records its marker and changes no setting.
        if (!sp.contains("v19_formules_restored_without_tab")) {
            sp.edit().putBoolean("v19_formules_restored_without_tab", true).apply();
        }
        if (!sp.contains("v32_site_images_enabled")) {
            sp.edit().putBoolean("show_images", true).putBoolean("v32_site_images_enabled", true).apply();
        }
    }

    /**
     * Blank or null values fall back to the default, then trailing slashes are stripped so callers
     * can append paths: "host/api//" becomes "host/api".
     */
    public String baseUrl() { String url = sp.getString("base_url", "https://bellaforno.example"); if (url == null || url.trim().length() == 0) url = "https://bellaforno.example"; url = url.trim(); while (url.endsWith("/")) url = url.substring(0, url.length() - 1); return url; }
    public void setBaseUrl(String url) { sp.edit().putString("base_url", url == null ? "" : url.trim()).apply(); }
    public String apiSecret() { return sp.getString("api_secret", ""); }
    public void setApiSecret(String s) { sp.edit().putString("api_secret", s == null ? "" : s.trim()).apply(); }
    public String publishableKey() { return sp.getString("stripe_pk", ""); }
    public void setPublishableKey(String s) { sp.edit().putString("stripe_pk", s == null ? "" : s.trim()).apply(); }
    public String name() { return sp.getString("profile_name", ""); }
    public String phone() { return sp.getString("profile_phone", ""); }
    public String email() { return sp.getString("profile_email", ""); }
    public void saveProfile(String name, String phone, String email) { sp.edit().putString("profile_name", name).putString("profile_phone", phone).putString("profile_email", email).apply(); }

    public String customerToken() { return sp.getString("customer_token", ""); }
    public int customerId() { return sp.getInt("customer_id", 0); }
    /**
     * Both a non-empty token and a positive id are required, so a session saved without a customer
     * id still counts as logged out.
     */
    public boolean isCustomerLoggedIn() { return customerToken().length() > 0 && customerId() > 0; }
    public int customerPoints() { return sp.getInt("customer_points", 0); }
    /**
     * Unparseable stored JSON yields an empty array instead of an exception, and orders() and
     * rawCart() behave the same way.
     */
    public JSONArray customerOrders() { try { return new JSONArray(sp.getString("customer_orders", "[]")); } catch (Exception e) { return new JSONArray(); } }
    /**
     * The token is always overwritten, with null becoming "". A null customer, loyalty or orders
     * argument leaves the stored values untouched. Profile fields that are missing from the
     * customer object keep their current values. A missing id becomes 0, which makes
     * isCustomerLoggedIn false.
     */
    public void saveCustomerSession(String token, JSONObject customer, JSONObject loyalty, JSONArray orders) {
        SharedPreferences.Editor e = sp.edit();
        e.putString("customer_token", token == null ? "" : token.trim());
        if (customer != null) {
            e.putInt("customer_id", customer.optInt("id", 0));
            e.putString("profile_name", customer.optString("name", name()));
            e.putString("profile_phone", customer.optString("phone", phone()));
            e.putString("profile_email", customer.optString("email", email()));
        }
        // Negative points are clamped, so -5 is stored as 0.
        if (loyalty != null) e.putInt("customer_points", Math.max(0, loyalty.optInt("points", 0)));
        if (orders != null) e.putString("customer_orders", orders.toString());
        e.apply();
    }
    /**
     * Refreshes account data while keeping the current token.
     */
    public void updateCustomerAccount(JSONObject customer, JSONObject loyalty, JSONArray orders) { saveCustomerSession(customerToken(), customer, loyalty, orders); }
    /**
     * Only the session keys are removed, so the profile name, phone and email stay for the next
     * login.
     */
    public void clearCustomerSession() { sp.edit().remove("customer_token").remove("customer_id").remove("customer_points").remove("customer_orders").apply(); }

    /**
     * Puts the new order first and copies at most 19 older entries, so the list never exceeds 20.
     * With 20 entries already stored, the oldest one is dropped. Any parse or put failure skips
     * the write entirely.
     */
    public void addOrder(String number, double total, String date) {
        try {
            JSONArray arr = new JSONArray(sp.getString("orders", "[]"));
            JSONObject o = new JSONObject();
            o.put("order_number", number);
            o.put("total", total);
            o.put("created_at", date);
            JSONArray out = new JSONArray();
            out.put(o);
            for (int i = 0; i < arr.length() && i < 19; i++) out.put(arr.getJSONObject(i));
            sp.edit().putString("orders", out.toString()).apply();
        } catch (Exception ignored) {}
    }
    public JSONArray orders() { try { return new JSONArray(sp.getString("orders", "[]")); } catch (Exception e) { return new JSONArray(); } }

    /**
     * Any exception while serializing discards the whole save, and the previously stored cart
     * stays.
     */
    public void saveCart(List<CartItem> items) { try { JSONArray a = new JSONArray(); for (CartItem x : items) a.put(x.toStorageJson()); sp.edit().putString("cart", a.toString()).apply(); } catch (Exception ignored) {} }
    public JSONArray rawCart() { try { return new JSONArray(sp.getString("cart", "[]")); } catch (Exception e) { return new JSONArray(); } }

    public boolean darkMode() { return sp.getBoolean("dark_mode", true); }
    public void setDarkMode(boolean v) { sp.edit().putBoolean("dark_mode", v).apply(); }
    /**
     * Levels 1 and 2 both count as large text.
     */
    public boolean largeText() { return fontSizeLevel() > 0; }
    public void setLargeText(boolean v) { setFontSizeLevel(v ? 1 : 0); }
    public boolean compactMode() { return sp.getBoolean("compact_mode", false); }
    public void setCompactMode(boolean v) { sp.edit().putBoolean("compact_mode", v).apply(); }
    public boolean showImages() { return sp.getBoolean("show_images", true); }
    public void setShowImages(boolean v) { sp.edit().putBoolean("show_images", v).apply(); }
    public boolean pushPromos() { return sp.getBoolean("push_promos", true); }
    public void setPushPromos(boolean v) { sp.edit().putBoolean("push_promos", v).apply(); }
    public String defaultCategory() { return sp.getString("default_category", "pizzas"); }
    public void setDefaultCategory(String v) { sp.edit().putString("default_category", v == null ? "pizzas" : v).apply(); }
    public String accentName() { return sp.getString("accent_name", "rouge"); }
    public void setAccentName(String v) { sp.edit().putString("accent_name", v == null ? "rouge" : v).apply(); }
    /**
     * Any accent other than "jaune" or "noir" maps to Ui.RED.
     */
    public int accentColorInt() { String a = accentName(); if ("jaune".equals(a)) return Ui.YELLOW; if ("noir".equals(a)) return Ui.SITE_BG; return Ui.RED; }
    public String selectedPickupSlot() { return sp.getString("selected_pickup_slot", ""); }
    public String selectedPickupLabel() { return sp.getString("selected_pickup_label", ""); }
    public void setSelectedPickupSlot(String slot, String label) { sp.edit().putString("selected_pickup_slot", slot == null ? "" : slot).putString("selected_pickup_label", label == null ? "" : label).apply(); }
    public void clearSelectedPickupSlot() { sp.edit().remove("selected_pickup_slot").remove("selected_pickup_label").apply(); }
    /**
     * Until a level has been written, a legacy large_text value of true reads as level 1.
     */
    public int fontSizeLevel() { return sp.getInt("font_size_level", largeTextLegacy() ? 1 : 0); }
    private boolean largeTextLegacy() { return sp.getBoolean("large_text", false); }
    /**
     * Out-of-range levels are clamped, so 5 becomes 2 and -1 becomes 0, and large_text is updated
     * to match.
     */
    public void setFontSizeLevel(int level) { if (level < 0) level = 0; if (level > 2) level = 2; sp.edit().putInt("font_size_level", level).putBoolean("large_text", level > 0).apply(); }
    public String menuSort() { return sp.getString("menu_sort", "default"); }
    public void setMenuSort(String v) { sp.edit().putString("menu_sort", v == null ? "default" : v).apply(); }
    public boolean showNavTotal() { return sp.getBoolean("show_nav_total", false); }
    public void setShowNavTotal(boolean v) { sp.edit().putBoolean("show_nav_total", v).apply(); }
    public String language() { return sp.getString("language", "fr"); }
    /**
     * Anything other than "en", including null, is stored as "fr".
     */
    public void setLanguage(String v) { sp.edit().putString("language", "en".equals(v) ? "en" : "fr").apply(); }

    public void clearOrderHistory() { sp.edit().remove("orders").apply(); }
    public void clearCart() { sp.edit().remove("cart").apply(); }
}
