/*
 * Unit tests for JSON parsing, pricing and text formatting in the model classes. JSON is written
 * with single quotes that json() turns into double quotes. The Robolectric runner supplies the
 * Android framework's org.json classes.
 */
package com.melvelio.noize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    private static JSONObject json(String s) throws Exception { return new JSONObject(s.replace('\'', '"')); }

    /**
     * Unit price is 9.5 + 1 + 0 = 10.5 and subtotal is 10.5 × 2 = 21. The checkout line carries
     * the option-inclusive price, an options map keyed by id, and a third opts entry for the
     * removal with a slugged id. Storage keeps the 9.5 base price.
     */
    @Test public void cartItemPricesSummarizesAndWritesCheckoutLine() throws Exception {
        CartItem item = new CartItem();
        item.product = Product.fromJson(json("{'id':3,'name':'Reine','base_price':9.5,'category_key':'pizzas'}"));
        item.quantity = 2;
        item.pizzaBase = "creme";
        item.selectedOptions.put(7, Option.fromJson(json("{'id':7,'name':'Olives','price':1}")));
        item.selectedOptions.put(8, Option.fromJson(json("{'id':8,'name':'Taille normale','price':0}")));
        item.removedIngredients.add("Oignons Rouges");
        assertEquals(10.5, item.unitPrice(), 0.001);
        assertEquals(21, item.subtotal(), 0.001);
        assertEquals("Base crème, Olives +1,00 €, Taille normale, Sans Oignons Rouges", item.optionSummary());
        JSONObject line = item.toCheckoutJson();
        assertEquals(10.5, line.getDouble("price"), 0.001);
        assertTrue(line.getJSONObject("options").getBoolean("7"));
        assertEquals("remove:oignons-rouges", line.getJSONArray("opts").getJSONObject(2).getString("id"));
        JSONObject stored = item.toStorageJson();
        assertEquals(9.5, stored.getDouble("price"), 0.001);
        assertEquals(2, stored.getJSONArray("selected_options").length());
    }

    @Test public void productReadsFlagsImagesAndIngredients() throws Exception {
        // String values are parsed: base_price '11' is used rather than price 3, and 'Oui' counts
        // as popular. An image_url of 'null' gives way to the gallery URL, with its escaped
        // slashes undone. The key is the category name lowercased without accents. Tomato sauce,
        // mozzarella and "x" are not removable.
        Product p = Product.fromJson(json("{'name':'Paysanne','base_price':'11','price':3,'popular':'Oui','is_available':'2','active':'non','image_url':'null','gallery_images':[{'url':'\\\\/img\\\\/p.jpg'}],'ingredients':'Sauce tomate, mozzarella, lardons. Oignons, x','category_name':'Pizzas Crème'}"));
        assertEquals(11, p.price, 0.001);
        assertTrue(p.popular);
        assertFalse(p.available);
        assertEquals("/img/p.jpg", p.imageUrl);
        assertEquals("pizzas creme", p.categoryKey);
        assertEquals("[lardons, Oignons]", p.removableIngredients.toString());
        assertTrue(p.isPizza());
        // A formula has no removable ingredients and is not a pizza; a quantity of 0 drops the
        // "2×" prefix.
        Product formula = Product.fromJson(json("{'name':'Formule midi','ingredients':'Pizza, boisson','formula_items':[{'label':'Boisson','quantity':2},{'label':'Pizza','quantity':0}]}"));
        assertTrue(formula.removableIngredients.isEmpty());
        assertFalse(formula.isPizza());
        assertEquals("• 2× Boisson\n• Pizza", formula.formulaDetailsText());
        // Alcohol is detected by word: "Vin" matches but "Vinaigrette" does not, "Rosé" matches
        // but "rosée" does not, and is_alcoholic true marks a product regardless of its name.
        assertTrue(Product.containsAlcohol("Vin blanc"));
        assertFalse(Product.containsAlcohol("Vinaigrette"));
        assertFalse(Product.containsAlcohol("Flammekueche fromage blanc, base rouge, sauce rosée"));
        assertTrue(Product.containsAlcohol("Rosé 25 cl"));
        assertTrue(Product.fromJson(json("{'name':'Orangina','is_alcoholic':true}")).alcoholic);
    }

    @Test public void formulaRuleClampsAndTellsWhetherUsable() throws Exception {
        // buy_quantity 2 gives a group of 3, and 150 % is clamped to 100. A group size of 1,
        // enabled 0 or is_active_today false each make a rule unusable.
        FormulaPromotionRule rule = FormulaPromotionRule.fromJson(json("{'title':'2+1','buy_quantity':2,'discount_percent':150,'active_day_labels':['Lundi','Mardi']}"));
        assertEquals(3, rule.groupSize);
        assertEquals(100, rule.discountPercent, 0.001);
        assertTrue(rule.usable());
        assertEquals("Lundi, Mardi", rule.daysLabel());
        assertFalse(FormulaPromotionRule.fromJson(json("{'group_size':1,'discount_percent':10}")).usable());
        assertFalse(FormulaPromotionRule.fromJson(json("{'enabled':0,'discount_percent':10}")).usable());
        assertFalse(FormulaPromotionRule.fromJson(json("{'is_active_today':false,'discount_percent':10}")).usable());
    }

    @Test public void pickupSlotBuildsValueAndAvailability() throws Exception {
        // Without a value, the slot builds "dt:" + date + " " + time + ":00" and a label of date
        // and time. is_visible 0 makes the slot unavailable, and slot_key serves as the value.
        PickupSlot slot = PickupSlot.fromJson(json("{'date':'2026-12-18','time':'18:30'}"));
        assertEquals("dt:2026-12-18 18:30:00", slot.value);
        assertEquals("2026-12-18 18:30", slot.label);
        assertTrue(slot.available);
        assertFalse(PickupSlot.fromJson(json("{'value':'a','is_visible':0}")).available);
        assertEquals("k", PickupSlot.fromJson(json("{'slot_key':'k','available':1}")).value);
    }

    @Test public void categoryKeyAndMoney() throws Exception {
        // A blank key falls back to a hyphenated slug of the name, whereas Product's categoryKey
        // above uses a space. Money is formatted with a decimal comma and a trailing euro sign.
        assertEquals("pizzas-creme", Category.fromJson(json("{'name':'Pizzas Crème','key':' '}")).key);
        assertEquals("boissons", Category.fromJson(json("{'name':'Boissons','slug':'boissons'}")).key);
        assertEquals("12,50 €", Money.format(12.5));
    }
}
