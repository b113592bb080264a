package cloud.fentenia.app;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_FenteNia_Splash = 2131689746;
        public static int AppTheme = 2131689477;

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int voice_channel_name = 2131623986;
        public static int voice_notification_title = 2131623988;
        public static int voice_notification_text = 2131623987;

        private string() {}
    }
}
