/*
 * Builds a menu category from JSON, trimming its text and deriving a key when the payload gives
 * none.
 */
package com.melvelio.noize;

import org.json.JSONObject;

public class Category {
    public int id;
    public String key;
    public String name;
    public String description;

    public static Category fromJson(JSONObject js) {
        Category c = new Category();
        c.id = js.optInt("id", 0);
        c.name = js.optString("name", "Catégorie").trim();
        c.key = js.optString("key", js.optString("slug", Product.slug(c.name))).trim();
        // Covers a key or slug that is present but blank; example: the name "Pizzas Crème" gives
        // the key pizzas-creme.
        if (c.key.length() == 0) c.key = Product.slug(c.name).replace(" ", "-");
        c.description = js.optString("description", "").trim();
        return c;
    }
}
