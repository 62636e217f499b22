package io.seltario.apps.android;

public final class R {
    private R() {} // prevent instantiation

    public static final class color {
        private color() {}
        public static int brand_accent = 2131034145;
        public static int brand_primary = 2131034146;
        public static int brand_primary_dark = 2131034147;
        public static int text_on_primary = 2131034886;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_about_logo = 2131165318;
        public static int logo = 2131165339;
    }

    public static final class id {
        private id() {}
        public static int aboutAppName = 2131230734;
        public static int aboutLogo = 2131230735;
        public static int aboutText = 2131230736;
        public static int aboutVersion = 2131230737;
        public static int cloudConnectButton = 2131230830;
        public static int connectButton = 2131230835;
        public static int discoveryContainer = 2131230865;
        public static int menuAddServer = 2131230971;
        public static int menuButton = 2131230972;
        public static int menuClearCache = 2131230973;
        public static int menuContainer = 2131230974;
        public static int menuRescan = 2131230975;
        public static int quickConnectButton = 2131231060;
        public static int retryButton = 2131231065;
        public static int rootLayout = 2131231071;
        public static int serviceList = 2131231097;
        public static int serviceName = 2131231098;
        public static int serviceUrl = 2131231099;
        public static int statusText = 2131231128;
        public static int toolbar = 2131231168;
        public static int webView = 2131231195;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int dialog_about = 2131427373;
        public static int item_service = 2131427376;
        public static int menu_dropdown = 2131427396;
        public static int menu_dropdown_item = 2131427397;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {}
        public static int LongPressMenuDialogTheme = 2131689765;
        public static int PopupMenuTheme = 2131689800;
        public static int Theme_SeltaRioWrapper = 2131690106;
    }
}
