package com.melvelio.noize;

public final class R {
    private R() {}
    public static final class mipmap { private mipmap() {} public static int ic_launcher=0x7f030000, ic_launcher_round=0x7f030001; }
    public static final class drawable { private drawable() {} public static int melvelio_logo=0x7f020002, site_pizzas=0x7f020008, site_alcools=0x7f020003, site_boissons=0x7f020004, site_formules=0x7f020005, site_pizza_bergere=0x7f020006, site_pizza_calzone=0x7f020007, ic_launcher_background=0x7f020000, ic_launcher_foreground=0x7f020001; }
    public static final class color { private color() {} public static int melvelio_red=0x7f010002, melvelio_yellow=0x7f010004, melvelio_dark=0x7f010000, melvelio_light=0x7f010001, melvelio_surface=0x7f010003; }
    public static final class string { private string() {} public static int app_name=0x7f040000, nav_menu=0x7f040004, nav_cart=0x7f040002, nav_account=0x7f040001, nav_settings=0x7f040005, nav_home=0x7f040003; }
    public static final class style { private style() {} public static int AppTheme=0x7f050000; }
}
