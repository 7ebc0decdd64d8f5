/*
 * Holds a group discount rule read from JSON: buy, discounted and group quantities, a percentage,
 * a per-order cap and active days. fromJson clamps every count and the percentage into usable
 * ranges. usable tells whether the rule can apply now, and daysLabel joins the day labels for
 * display.
 */
package com.melvelio.noize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormulaPromotionRule {
    public int id;
    public String code;
    public String title;
    public String description;
    public boolean enabled;
    public boolean activeToday;
    public int buyQuantity;
    public int discountedQuantity;
    public int discountedRank;
    public int groupSize;
    public double discountPercent;
    public int maxApplicationsPerOrder;
    public String activeDays;
    public final List<String> activeDayLabels = new ArrayList<>();

    public static FormulaPromotionRule fromJson(JSONObject js) {
        FormulaPromotionRule rule = new FormulaPromotionRule();
        rule.id = js.optInt("id", 0);
        rule.code = clean(js.optString("code", ""));
        rule.title = clean(js.optString("title", js.optString("name", "Formule active")));
        rule.description = clean(js.optString("description", ""));
        rule.activeDays = clean(js.optString("active_days", ""));
        // Accepts a JSON boolean or an integer; a missing key or 1 gives true, and any other
        // integer gives false.
        rule.enabled = js.optBoolean("enabled", js.optInt("enabled", 1) == 1);
        rule.activeToday = js.optBoolean("is_active_today", true);
        rule.buyQuantity = Math.max(1, js.optInt("buy_quantity", 0));
        rule.discountedQuantity = Math.max(1, js.optInt("discounted_quantity", 1));
        rule.discountedRank = Math.max(0, js.optInt("discounted_rank", 0));
        // The group size defaults to buy plus discounted quantity; example: buy 2 and discounted 1
        // give groups of 3.
        rule.groupSize = Math.max(1, js.optInt("group_size", rule.buyQuantity + rule.discountedQuantity));
        // Clamped to the range 0 to 100, so 150 becomes 100 and -5 becomes 0.
        rule.discountPercent = Math.max(0, Math.min(100, js.optDouble("discount_percent", 0)));
        rule.maxApplicationsPerOrder = Math.max(1, js.optInt("max_applications_per_order", 1));
        JSONArray days = js.optJSONArray("active_day_labels");
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                String label = clean(days.optString(i, ""));
                if (label.length() > 0) rule.activeDayLabels.add(label);
            }
        }
        return rule;
    }

    /**
     * A group size of 1 or a 0 percent discount makes a rule unusable, even when it is enabled and
     * active today. discountedQuantity is already at least 1 after fromJson.
     */
    public boolean usable() {
        return enabled && activeToday && groupSize > 1 && discountedQuantity > 0 && discountPercent > 0;
    }

    public String daysLabel() {
        if (activeDayLabels.isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < activeDayLabels.size(); i++) {
            if (i > 0) builder.append(", ");
            builder.append(activeDayLabels.get(i));
        }
        return builder.toString();
    }

    /**
     * Decodes only these two HTML entities, then trims; null becomes empty.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace("&amp;", "&").replace("&#39;", "'").trim();
    }
}
