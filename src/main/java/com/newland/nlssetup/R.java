package com.newland.nlssetup;

public final class R {
    private R() {}

    public static final class color {
        public static int pink_40 = 0x7f020006;
        public static int pink_80 = 0x7f020007;
        public static int purple_40 = 0x7f020008;
        public static int purple_80 = 0x7f020009;
        public static int purple_grey_40 = 0x7f02000a;
        public static int purple_grey_80 = 0x7f02000b;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f080003;
        public static int boot_notification_channel_desc = 0x7f080004;
        public static int boot_notification_channel_name = 0x7f080005;
        public static int notification_text = 0x7f080058;
        public static int notification_title = 0x7f080059;

        private string() {}
    }

    public static final class style {
        public static int Theme_NLSSetup = 0x7f090009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int device_admin_receiver = 0x7f0b0002;

        private xml() {}
    }
}
