package com.example.vfcashgateway;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int actionResult = 2131230759;
        public static int applySetupBundleButton = 2131230782;
        public static int captureSwitch = 2131230788;
        public static int checkUpdatesButton = 2131230790;
        public static int lastEvent = 2131230820;
        public static int permissionStatus = 2131230837;
        public static int queueStatus = 2131230840;
        public static int setupBundleInput = 2131230860;
        public static int updateStatus = 2131230900;

        private id() {}
    }

    public static final class color {
        public static int vf_green = 2131034201;
        public static int vf_surface = 2131034202;
        public static int vf_text = 2131034203;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {}
    }

    public static final class style {
        public static int Theme_VfCashGateway = 2131558666;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131689472;

        private xml() {}
    }
}
