/*
 * Models one cart line: a product, a quantity, an optional pizza base, the chosen options and the
 * removed ingredients. unitPrice adds option prices to the product price, and subtotal multiplies
 * that by quantity. optionSummary renders the same choices as a short French text for display.
 * toCheckoutJson writes the line with paired keys (id/product_id, name/product_name, quantity/qty)
 * and adds each removed ingredient to the opts array as a zero-priced virtual option.
 * toStorageJson starts from that object, then overwrites or adds product fields for storage.
 */
package com.melvelio.noize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartItem {
    public Product product;
    public int quantity = 1;
    public String pizzaBase = "";
    /**
     * Keyed by option id, so selecting the same option twice keeps one entry; insertion order is
     * kept, and the summary and both JSON arrays follow it.
     */
    public final Map<Integer, Option> selectedOptions = new LinkedHashMap<>();
    public final List<String> removedIngredients = new ArrayList<>();

    /**
     * Example: a product at 9.50 with options at 1.00 and 0.50 gives 11.00; a null product counts
     * as 0, so only the options are summed.
     */
    public double unitPrice() {
        double total = product == null ? 0 : product.price;
        for (Option option : selectedOptions.values()) total += option.price;
        return total;
    }

    public double subtotal() { return unitPrice() * quantity; }

    public boolean containsAlcohol() {
        return product != null && product.alcoholic;
    }

    public String optionSummary() {
        ArrayList<String> lines = new ArrayList<>();
        // The stored value creme is shown with its accent and any other base is shown unchanged.
        // Example: base tomate, option Olives at 1.00 and removed Oignons give "Base tomate,
        // Olives +1,00 €, Sans Oignons".
        if (pizzaBase != null && pizzaBase.length() > 0) lines.add("Base " + ("creme".equals(pizzaBase) ? "crème" : pizzaBase));
        for (Option option : selectedOptions.values()) lines.add(option.name + (option.price > 0 ? " +" + Money.format(option.price) : ""));
        for (String ingredient : removedIngredients) lines.add("Sans " + ingredient);
        return join(lines, ", ");
    }

    public JSONObject toCheckoutJson() throws Exception {
        JSONObject out = new JSONObject();
        // Reads product.id directly, so this method requires a non-null product, unlike unitPrice.
        out.put("id", product.id);
        out.put("product_id", product.id);
        out.put("name", product.name == null ? "" : product.name);
        out.put("product_name", product.name == null ? "" : product.name);
        out.put("quantity", quantity);
        out.put("qty", quantity);
        out.put("price", unitPrice());
        out.put("base_price", product == null ? 0 : product.price);
        out.put("category_key", product == null ? "" : product.categoryKey);
        out.put("category_name", product == null ? "" : product.categoryName);
        if (pizzaBase != null && pizzaBase.length() > 0) out.put("pizza_base", pizzaBase);

        JSONObject options = new JSONObject();
        JSONArray opts = new JSONArray();
        for (Option option : selectedOptions.values()) {
            // Each selected option appears twice: as a true flag under its id in options, and as a
            // full object in opts.
            options.put(String.valueOf(option.id), true);
            JSONObject js = new JSONObject();
            js.put("id", option.id);
            js.put("name", option.name == null ? "" : option.name);
            js.put("price", option.price);
            js.put("category", option.category == null ? "" : option.category);
            opts.put(js);
        }
        JSONArray removed = new JSONArray();
        for (String ingredient : removedIngredients) {
            removed.put(ingredient);
            JSONObject virtual = new JSONObject();
            // Removed ingredients become options with ids such as remove:oignons-rouges (the slug
            // of "Oignons Rouges" with spaces turned to dashes) in category remove_ingredient,
            // listed in opts beside the real options at price 0.
            virtual.put("id", "remove:" + Product.slug(ingredient).replace(' ', '-'));
            virtual.put("name", "Sans " + ingredient);
            virtual.put("price", 0);
            virtual.put("category", "remove_ingredient");
            opts.put(virtual);
        }
        out.put("options", options);
        out.put("opts", opts);
        out.put("removed_ingredients", removed);
        return out;
    }

    public JSONObject toStorageJson() throws Exception {
        JSONObject out = toCheckoutJson();
        // Overwrites the checkout values: price becomes the product's base price rather than
        // unitPrice with options, and name is written without the empty-string fallback.
        out.put("name", product.name);
        out.put("price", product.price);
        out.put("image_url", product.imageUrl);
        out.put("category_key", product.categoryKey);
        out.put("category_name", product.categoryName);
        out.put("formula_summary", product.formulaSummary == null ? "" : product.formulaSummary);
        out.put("active_days", product.activeDays == null ? "" : product.activeDays);
        // Formula items are already formatted strings, possibly carrying a quantity prefix from
        // Product.fromJson, so each one is written with quantity 1.
        if (!product.formulaItems.isEmpty()) {
            JSONArray formulaItems = new JSONArray();
            for (String item : product.formulaItems) {
                JSONObject js = new JSONObject();
                js.put("label", item);
                js.put("quantity", 1);
                formulaItems.put(js);
            }
            out.put("formula_items", formulaItems);
        }
        // selected_options repeats each option with only id, name and price.
        JSONArray details = new JSONArray();
        for (Option option : selectedOptions.values()) {
            JSONObject js = new JSONObject();
            js.put("id", option.id);
            js.put("name", option.name);
            js.put("price", option.price);
            details.put(js);
        }
        out.put("selected_options", details);
        return out;
    }

    /**
     * Reads back a line written by toStorageJson: the product from its own fields, then the
     * quantity, base, selected options and removed ingredients.
     */
    public static CartItem fromStorageJson(JSONObject js) {
        CartItem item = new CartItem();
        item.product = Product.fromJson(js);
        item.quantity = Math.max(1, js.optInt("quantity", 1));
        item.pizzaBase = js.optString("pizza_base", "");
        JSONArray options = js.optJSONArray("selected_options");
        for (int i = 0; options != null && i < options.length(); i++) {
            Option option = Option.fromJson(options.optJSONObject(i));
            item.selectedOptions.put(option.id, option);
        }
        JSONArray removed = js.optJSONArray("removed_ingredients");
        for (int i = 0; removed != null && i < removed.length(); i++) item.removedIngredients.add(removed.optString(i));
        return item;
    }

    private static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) builder.append(separator);
            builder.append(values.get(i));
        }
        return builder.toString();
    }
}
