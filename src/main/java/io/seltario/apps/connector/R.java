package io.seltario.apps.connector;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification_connector = 2131165336;
    }

    public static final class string {
        private string() {}
        public static int connector_app_name = 2131623985;
    }

    public static final class style {
        private style() {}
        public static int Theme_ConnectorLight = 2131690022;
    }
}
