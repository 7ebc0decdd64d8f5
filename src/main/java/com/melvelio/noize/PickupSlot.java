/*
 * Parses a pickup time slot from JSON, accepting several alternative key names. When the payload
 * lacks them, it fills in a value from the date and time and a label from the same fields.
 */
package com.melvelio.noize;

import org.json.JSONObject;

public class PickupSlot {
    public String id;
    public String value;
    public String label;
    public String date;
    public String time;
    public boolean available;
    public int capacity;
    public int remaining;

    public static PickupSlot fromJson(JSONObject js) {
        PickupSlot slot = new PickupSlot();
        slot.id = js.optString("id", js.optString("slot_id", ""));
        slot.value = js.optString("value", js.optString("key", js.optString("slot_key", "")));
        slot.label = js.optString("label", js.optString("time_label", ""));
        slot.date = js.optString("date", "");
        slot.time = js.optString("time", js.optString("time_start", ""));
        // A slot is available only when both its availability flag and its visibility flag equal
        // 1, and both default to 1.
        slot.available = js.optInt("available", js.optInt("is_available", 1)) == 1 && js.optInt("is_visible", 1) == 1;
        slot.capacity = js.optInt("capacity", 0);
        slot.remaining = js.optInt("remaining", js.optInt("remaining_capacity", 0));
        if (slot.value.length() == 0 && slot.date.length() > 0 && slot.time.length() > 0) {
            // With no explicit value, one is built from date and time, padding a five-character
            // HH:mm to seconds; example: date D and time 18:30 give "dt:D 18:30:00".
            String time = slot.time.length() == 5 ? slot.time + ":00" : slot.time;
            slot.value = "dt:" + slot.date + " " + time;
        }
        if (slot.label.length() == 0) slot.label = (slot.date + " " + slot.time).trim();
        return slot;
    }
}
