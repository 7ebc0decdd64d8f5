/*
 * Reads one product option from JSON with trimmed text and defaults, and marks it checked when
 * is_default is 1.
 */
package com.melvelio.noize;

import org.json.JSONObject;

public class Option {
    public int id;
    public String name;
    public String category;
    public String groupLabel;
    public double price;
    public boolean checked;

    public static Option fromJson(JSONObject js) {
        Option option = new Option();
        option.id = js.optInt("id", 0);
        option.name = js.optString("name", "Option").trim();
        option.category = js.optString("category", "").trim();
        option.groupLabel = js.optString("group_label", "").trim();
        option.price = js.optDouble("price", 0);
        // Only 1 checks an option by default; 0, any other number or a missing key leaves it
        // unchecked.
        option.checked = js.optInt("is_default", 0) == 1;
        return option;
    }
}
