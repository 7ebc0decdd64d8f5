/*
 * Builds Android views in code from one shared palette and recolors them from global
 * personalization state. setPersonalization writes static fields for dark mode, font level and
 * accent. Every builder reads those fields when it is called, so they should be set before views
 * are made; views built earlier keep their old colors and sizes. textColor and bgColor turn
 * light-theme constants into dark-theme ones and swap RED for the accent. The text, button, input,
 * bg and stroke builders all go through them, and dp converts dp values to pixels for padding,
 * radii and strokes.
 */
package com.melvelio.noize;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class Ui {
    public static final int RED = Color.rgb(255, 107, 53);
    public static final int YELLOW = Color.rgb(245, 166, 35);
    public static final int DARK = Color.rgb(17, 24, 39);
    public static final int CREAM = Color.rgb(255, 247, 237);
    public static final int MUTED = Color.rgb(71, 85, 105);
    public static final int BORDER = Color.rgb(255, 237, 213);
    public static final int SITE_BG = Color.rgb(13, 11, 9);
    public static final int SITE_SURFACE = Color.rgb(24, 20, 16);
    public static final int SITE_SURFACE_2 = Color.rgb(34, 29, 23);
    public static final int SITE_BORDER = Color.rgb(46, 38, 32);
    public static final int SITE_TEXT = Color.rgb(250, 247, 244);
    public static final int SITE_MUTED = Color.rgb(205, 190, 171);
    public static final int FLAME_GLOW = Color.rgb(255, 124, 67);
    /**
     * Mutable global state shared by all builders; nothing here notifies existing views when it
     * changes.
     */
    public static boolean DARK_MODE = false;
    public static boolean LARGE_TEXT = false;
    public static int FONT_LEVEL = 0; // text size step, 0 to 2
    /**
     * Replaces RED wherever textColor or bgColor sees it, in both light and dark mode.
     */
    public static int ACCENT_COLOR = RED;

    public static void setPersonalization(boolean dark, boolean large, int accent) {
        // The boolean form can only reach font level 0 or 1, never 2.
        setPersonalization(dark, large ? 1 : 0, accent);
    }

    public static void setPersonalization(boolean dark, int fontLevel, int accent) {
        DARK_MODE = dark;
        // Clamps out-of-range input, so 5 becomes 2 and -1 becomes 0; LARGE_TEXT is derived right
        // after so the two fields cannot disagree.
        FONT_LEVEL = Math.max(0, Math.min(2, fontLevel));
        LARGE_TEXT = FONT_LEVEL > 0;
        ACCENT_COLOR = accent;
    }

    public static int pageColor() { return DARK_MODE ? SITE_BG : CREAM; }
    public static int cardColor() { return DARK_MODE ? SITE_SURFACE : Color.WHITE; }
    public static int surface2Color() { return DARK_MODE ? SITE_SURFACE_2 : Color.rgb(255, 250, 247); }
    public static int borderColor() { return DARK_MODE ? SITE_BORDER : BORDER; }

    /**
     * Matches by exact int value, so any color equal to one of these constants is remapped and
     * every other color passes through unchanged.
     */
    public static int textColor(int c) {
        if (DARK_MODE && c == DARK) return SITE_TEXT;
        if (DARK_MODE && c == MUTED) return SITE_MUTED;
        if (DARK_MODE && c == BORDER) return SITE_BORDER;
        if (c == RED) return ACCENT_COLOR;
        return c;
    }

    /**
     * In dark mode Color.LTGRAY becomes SITE_SURFACE_2; button relies on this when it picks its
     * text color.
     */
    public static int bgColor(int c) {
        if (c == RED) return ACCENT_COLOR;
        if (DARK_MODE && c == CREAM) return pageColor();
        if (DARK_MODE && c == Color.WHITE) return cardColor();
        if (DARK_MODE && c == Color.LTGRAY) return SITE_SURFACE_2;
        return c;
    }

    public static int dp(Context c, int v) {
        // Rounds to the nearest pixel: at density 2.625, 14 dp gives 36.75 + 0.5, which truncates
        // to 37.
        return (int)(v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static TextView text(Context c, String s, int size, int color, int style) {
        TextView t = new TextView(c);
        t.setText(s);
        // Shrinks sizes before adding FONT_LEVEL: 16 becomes 14, or 16 at level 2; 10 becomes 9; 8
        // stays 8 and is then raised to the floor of 9.
        int scaledSize = size;
        if (scaledSize >= 12) scaledSize -= 2;
        else if (scaledSize >= 10) scaledSize -= 1;
        scaledSize += FONT_LEVEL;
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(9, scaledSize));
        t.setTextColor(textColor(color));
        t.setTypeface(Typeface.DEFAULT, style);
        t.setIncludeFontPadding(true);
        return t;
    }

    public static Button button(Context c, String s, int bg, int fg) {
        Button b = new Button(c);
        b.setText(s);
        int textColor = textColor(fg);
        // Dark mode still puts raw DARK text on the yellow fill, which stays yellow; a light-gray
        // background turns into a dark surface and gets SITE_TEXT instead.
        if (DARK_MODE && bg == YELLOW) textColor = DARK;
        else if (DARK_MODE && bg == Color.LTGRAY) textColor = SITE_TEXT;
        b.setTextColor(textColor);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 + FONT_LEVEL);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setAllCaps(false);
        b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        GradientDrawable bgd = new GradientDrawable();
        bgd.setColor(bgColor(bg));
        bgd.setCornerRadius(dp(c, 18));
        b.setBackground(bgd);
        return b;
    }

    public static GradientDrawable bg(int color, float r, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(bgColor(color));
        // The radius is truncated to whole dp, so 12.7 becomes 12.
        g.setCornerRadius(dp(c, (int)r));
        return g;
    }

    public static GradientDrawable flameGradient(int r, Context c) {
        // Uses the raw RED constant, so the accent color and dark mode do not affect this
        // gradient.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{FLAME_GLOW, RED, YELLOW});
        g.setCornerRadius(dp(c, r));
        return g;
    }

    public static GradientDrawable darkCardGradient(int r, Context c) {
        // Always uses the dark site colors and border, whatever DARK_MODE is.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{SITE_SURFACE_2, SITE_SURFACE, SITE_BG});
        g.setCornerRadius(dp(c, r));
        g.setStroke(dp(c, 1), SITE_BORDER);
        return g;
    }

    public static GradientDrawable stroke(int c, int stroke, int color, int r, Context cx) {
        GradientDrawable g = bg(c, r, cx);
        int strokeColor = color;
        // The fill is remapped through bg, but only the BORDER stroke color is remapped here.
        if (DARK_MODE && color == BORDER) strokeColor = SITE_BORDER;
        g.setStroke(dp(cx, stroke), strokeColor);
        return g;
    }

    public static LinearLayout v(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout h(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lpm(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(l, t, r, b);
        return p;
    }

    public static EditText input(Context c, String hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 + FONT_LEVEL);
        e.setTextColor(textColor(DARK));
        e.setHintTextColor(textColor(MUTED));
        e.setSingleLine(true);
        e.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        // The white fill becomes the card color in dark mode, and the BORDER stroke becomes
        // SITE_BORDER.
        e.setBackground(stroke(Color.WHITE, 1, BORDER, 14, c));
        return e;
    }

    public static ScrollView page(Context c, LinearLayout content) {
        ScrollView s = new ScrollView(c);
        // Content keeps its own height, so on short pages the page color shows below it.
        s.setFillViewport(false);
        s.setBackgroundColor(pageColor());
        // A ScrollView takes one child; content that already has a parent makes addView throw.
        s.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return s;
    }

    public static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity a) {
        // Does nothing when no view has focus, and swallows any exception.
        try {
            InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = a.getCurrentFocus();
            if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }
}
