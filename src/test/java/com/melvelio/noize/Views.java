/*
 * Test helpers that walk an activity's shown views depth first, find a TextView by its text or an
 * EditText by its hint, and click the nearest clickable ancestor. After each click, they idle the
 * main looper so posted work runs. until() polls a condition for up to ten seconds, idling between
 * tries, so callbacks from background requests reach the UI thread.
 */
package com.melvelio.noize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: finds views by their text, clicks them and waits for the API's callbacks. */
final class Views {
    private Views() {}

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only shown views count, so views of hidden tabs never match; a parent comes before its
        // children.
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The view showing exactly this text, else the first one whose text contains it. */
    static TextView find(Activity a, String text) {
        List<TextView> views = all(a.getWindow().getDecorView(), TextView.class);
        for (TextView t : views) if (t.getText().toString().equals(text)) return t;
        // Exact matches win over partial ones, so a short label is not caught by a longer text
        // that contains it.
        for (TextView t : views) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    static void type(Activity a, String hint, String text) {
        // Fields are matched by hint; the first shown match gets the text.
        for (EditText e : all(a.getWindow().getDecorView(), EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) { e.setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    static boolean shown(Activity a, String text) { return find(a, text) != null; }

    static void click(Activity a, String text) {
        TextView t = find(a, text);
        if (t == null) throw new AssertionError("no view shows " + text);
        View v = t;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks every 10 ms, idling the looper each round, and throws "timed out" after 10 seconds.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }
}
