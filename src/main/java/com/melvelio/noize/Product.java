/*
 * Builds a catalog product from loosely shaped JSON and answers text-based questions about it.
 * fromJson cleans strings, accepts alternative keys and flag encodings through jsonFlag, and picks
 * the first usable image URL. It parses options, formula items and day labels, and derives
 * removable ingredients from the ingredient text when none are listed. slug is the shared
 * normalizer: it lowercases, strips accents and collapses non-alphanumerics to spaces. matches,
 * isFormula, isPizza, containsAlcohol and derived category keys all compare slugged text.
 */
package com.melvelio.noize;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product {
    public int id;
    public String name;
    public String description;
    public String ingredients;
    public String imageUrl;
    public double price;
    public String categoryKey;
    public String categoryName;
    public boolean popular;
    public boolean available;
    public boolean alcoholic;
    public boolean composable;
    public boolean activeToday = true;
    public String activeDays;
    public String formulaSummary;
    public final List<String> activeDayLabels = new ArrayList<>();
    public final List<String> formulaItems = new ArrayList<>();
    public final List<Option> options = new ArrayList<>();
    public final List<String> removableIngredients = new ArrayList<>();

    public static Product fromJson(JSONObject js) {
        Product p = new Product();
        p.id = js.optInt("id", 0);
        p.name = clean(js.optString("name", "Produit"));
        p.description = clean(js.optString("description", ""));
        p.ingredients = clean(js.optString("ingredients", ""));
        p.categoryKey = clean(js.optString("category_key", ""));
        p.categoryName = clean(js.optString("category_name", ""));
        // A missing category key is derived from the name's slug, which keeps spaces; example:
        // "Pizzas Crème" gives "pizzas creme".
        if (p.categoryKey.length() == 0) p.categoryKey = slug(p.categoryName);
        p.imageUrl = firstImageUrl(js);
        // base_price wins over price, and if both are missing the price is 0.
        p.price = js.optDouble("base_price", js.optDouble("price", 0));
        p.popular = jsonFlag(js, "popular", false);
        // A product is available unless is_available or active is explicitly false; both default
        // to true.
        p.available = jsonFlag(js, "is_available", true) && jsonFlag(js, "active", true);
        // Either the explicit field or a keyword found in the name, description or category name
        // is enough to mark the product alcoholic.
        p.alcoholic = jsonFlag(js, "is_alcoholic", false) || containsAlcohol(p.name + " " + p.description + " " + p.categoryName);
        p.composable = jsonFlag(js, "is_composable", false);
        p.activeToday = jsonFlag(js, "is_active_today", true);
        p.activeDays = clean(js.optString("active_days", ""));
        p.formulaSummary = clean(js.optString("formula_summary", ""));
        JSONArray days = js.optJSONArray("active_day_labels");
        if (days != null) {
            for (int j = 0; j < days.length(); j++) {
                String label = clean(days.optString(j, ""));
                if (label.length() > 0) p.activeDayLabels.add(label);
            }
        }
        JSONArray formulaItems = js.optJSONArray("formula_items");
        if (formulaItems != null) {
            for (int j = 0; j < formulaItems.length(); j++) {
                JSONObject item = formulaItems.optJSONObject(j);
                if (item == null) continue;
                String label = clean(item.optString("label", item.optString("item_label", "")));
                int qty = Math.max(1, item.optInt("quantity", 1));
                // Quantities above 1 become a prefix; example: label Boisson with quantity 2 gives
                // "2× Boisson". Quantities below 1 are raised to 1 and get no prefix.
                if (label.length() > 0) p.formulaItems.add((qty > 1 ? qty + "× " : "") + label);
            }
        }
        JSONArray options = js.optJSONArray("options");
        if (options != null) {
            for (int j = 0; j < options.length(); j++) {
                JSONObject item = options.optJSONObject(j);
                if (item != null) p.options.add(Option.fromJson(item));
            }
        }
        JSONArray removable = js.optJSONArray("removable_ingredients");
        // all_removable_ingredients is read only when removable_ingredients is absent or not an
        // array.
        if (removable == null) removable = js.optJSONArray("all_removable_ingredients");
        if (removable != null) {
            for (int j = 0; j < removable.length(); j++) {
                String ingredient = clean(removable.optString(j, ""));
                if (ingredient.length() > 0) p.removableIngredients.add(ingredient);
            }
        }
        String signature = slug(p.name + " " + p.description + " " + p.ingredients + " " + p.categoryKey + " " + p.categoryName);
        // When no removable list came in and the text has no formule or menu keyword, a list is
        // derived from the ingredient text.
        if (!signature.contains("formule") && !signature.contains("menu") && p.removableIngredients.isEmpty() && p.ingredients.length() > 0) {
            // Periods act as commas, so "Tomate, jambon. Olives" gives Tomate, jambon and Olives.
            // Single-character pieces and anything whose slug mentions sauce, mozzarella or
            // emmental are left out.
            String[] split = p.ingredients.replace(".", ",").split(",");
            for (String raw : split) {
                String ing = clean(raw);
                String n = slug(ing);
                if (ing.length() > 1 && !n.contains("sauce") && !n.contains("mozzarella") && !n.contains("emmental")) p.removableIngredients.add(ing);
            }
        }
        return p;
    }

    /**
     * This is a substring match on slugs, so case and accents are ignored, and an empty or null
     * filter matches every product.
     */
    public boolean matches(String filter) {
        String hay = slug(name + " " + description + " " + ingredients + " " + categoryName);
        return hay.contains(slug(filter));
    }

    /**
     * Unlike matches, this also searches categoryKey; a formule or menu keyword anywhere in the
     * text is enough.
     */
    public boolean isFormula() {
        String hay = slug(name + " " + description + " " + ingredients + " " + categoryKey + " " + categoryName);
        return hay.contains("formule") || hay.contains("menu");
    }

    /**
     * Formulas are never pizzas, even when their text mentions pizza.
     */
    public boolean isPizza() {
        if (isFormula()) return false;
        String hay = slug(name + " " + categoryKey + " " + categoryName);
        return hay.contains("pizza") || hay.contains("pizzas");
    }

    public String formulaDetailsText() {
        if (!formulaItems.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < formulaItems.size(); i++) {
                if (i > 0) builder.append("\n");
                builder.append("• ").append(formulaItems.get(i));
            }
            return builder.toString();
        }
        return formulaSummary == null ? "" : formulaSummary;
    }

    public String activeDaysText() {
        if (activeDayLabels.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < activeDayLabels.size(); i++) {
            if (i > 0) builder.append(", ");
            builder.append(activeDayLabels.get(i));
        }
        return builder.toString();
    }

    /**
     * Tries the direct keys in order, then the first usable entry of gallery_images, or of images
     * if that is missing. Entries can be objects holding image_url, url or src, or plain values.
     * Blank, null and undefined strings are skipped, and nothing found gives an empty string.
     */
    private static String firstImageUrl(JSONObject js) {
        if (js == null) return "";
        String[] keys = new String[]{"image_url_absolute", "image_url", "thumbnail_url", "photo_url", "image", "picture"};
        for (String key : keys) {
            String value = clean(js.optString(key, ""));
            if (value.length() > 0 && !"null".equalsIgnoreCase(value) && !"undefined".equalsIgnoreCase(value)) return value;
        }
        JSONArray gallery = js.optJSONArray("gallery_images");
        if (gallery == null) gallery = js.optJSONArray("images");
        if (gallery != null) {
            for (int i = 0; i < gallery.length(); i++) {
                Object item = gallery.opt(i);
                String value = "";
                if (item instanceof JSONObject) {
                    JSONObject image = (JSONObject) item;
                    value = clean(image.optString("image_url", image.optString("url", image.optString("src", ""))));
                } else if (item != null) value = clean(String.valueOf(item));
                if (value.length() > 0 && !"null".equalsIgnoreCase(value) && !"undefined".equalsIgnoreCase(value)) return value;
            }
        }
        return "";
    }

    /**
     * Numbers count as true when nonzero; strings count as true for 1, true, yes, oui or active,
     * and as false for 0, false, no, non or inactive, in any case. An absent, null or unrecognized
     * value gives the fallback; example: "Oui" gives true, while the string "2" gives the
     * fallback.
     */
    private static boolean jsonFlag(JSONObject js, String key, boolean fallback) {
        if (js == null || !js.has(key) || js.isNull(key)) return fallback;
        Object value = js.opt(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String raw = String.valueOf(value).trim().toLowerCase();
        if ("1".equals(raw) || "true".equals(raw) || "yes".equals(raw) || "oui".equals(raw) || "active".equals(raw)) return true;
        if ("0".equals(raw) || "false".equals(raw) || "no".equals(raw) || "non".equals(raw) || "inactive".equals(raw)) return false;
        return fallback;
    }

    private static String clean(String value) {
        // Turns escaped slashes back into slashes, decodes a few HTML entities, then trims; null
        // becomes empty.
        return value == null ? "" : value.replace("\\/", "/").replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").trim();
    }

    public static String slug(String value) {
        if (value == null) return "";
        // NFD splits each accented letter into its base letter plus a combining mark, and the mark
        // is then removed; example: "Crème Brûlée!" gives "creme brulee".
        String n = Normalizer.normalize(value.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return n.replaceAll("[^a-z0-9]+", " ").trim();
    }

    public static boolean containsAlcohol(String value) {
        String s = slug(value);
        // Keywords are searched in the slug. "vin" must be followed by a space, so it matches only
        // before another word; a colour (rose, rouge, blanc) counts only as the first word, a wine
        // named by its colour, not a sauce or a cheese; the other keywords match anywhere.
        return s.contains("alcool") || s.contains("biere") || s.contains("whisky") || s.contains("vin ") || s.contains("ricard") || s.contains("pastis") || s.contains("desperados") || s.contains("leffe") || s.matches("(rose|rouge|blanc)( .*)?");
    }
}
