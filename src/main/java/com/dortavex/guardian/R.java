package com.dortavex.guardian;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_DortaVexGuardian = 0x7f0c000f;
        public static int Theme_DortaVexGuardian_Splash = 0x7f0c0010;

        private style() {}
    }

    public static final class drawable {
        public static int app_logo = 0x7f050001;
        public static int ic_launcher_background = 0x7f05001f;
        public static int ic_launcher_foreground = 0x7f050020;
        public static int ic_notification = 0x7f050021;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int dashboard = 0x7f0b001e;
        public static int attendance = 0x7f0b0002;
        public static int profile = 0x7f0b006f;
        public static int fees = 0x7f0b0023;
        public static int notice = 0x7f0b006b;
        public static int notes = 0x7f0b006a;
        public static int leave_list = 0x7f0b002b;
        public static int welcome_back = 0x7f0b007d;
        public static int student_id = 0x7f0b0077;
        public static int password = 0x7f0b006e;
        public static int login = 0x7f0b002d;
        public static int sign_in_to_continue = 0x7f0b0075;
        public static int logout = 0x7f0b002e;
        public static int loading = 0x7f0b002c;
        public static int no_data = 0x7f0b0068;
        public static int retry = 0x7f0b0073;
        public static int project_id = 0x7f0b0070;
        public static int gcm_defaultSenderId = 0x7f0b0024;
        public static int google_api_key = 0x7f0b0025;
        public static int google_app_id = 0x7f0b0026;
        public static int google_crash_reporting_api_key = 0x7f0b0027;
        public static int google_storage_bucket = 0x7f0b0028;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0e0000;
        public static int file_paths = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0002;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class raw {
        public static int alert = 0x7f0a0000;

        private raw() {}
    }

    public static final class color {
        public static int background = 0x7f030002;
        public static int error = 0x7f030010;
        public static int on_primary = 0x7f030013;
        public static int on_surface = 0x7f030014;
        public static int primary = 0x7f030015;
        public static int primary_dark = 0x7f030016;
        public static int secondary = 0x7f030017;
        public static int success = 0x7f030018;
        public static int surface = 0x7f030019;
        public static int warning = 0x7f03001c;

        private color() {}
    }
}
