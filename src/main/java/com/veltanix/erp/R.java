package com.veltanix.erp;

/**
 * Helper class to provide Activity/XML with access to Android resources.
 */
public final class R {

    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502e5;
        public static int purple_500 = 0x7f0502e6;
        public static int purple_700 = 0x7f0502e7;
        public static int teal_200 = 0x7f0502f4;
        public static int teal_700 = 0x7f0502f5;
        public static int white = 0x7f0502f8;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int logo = 0x7f0700b0;

        private drawable() {}
    }

    public static final class id {
        public static int btnSave = 0x7f08005a;
        public static int btnStop = 0x7f08005b;
        public static int btnTest = 0x7f08005c;
        public static int etApiKey = 0x7f0800a2;
        public static int etApiUrl = 0x7f0800a3;
        public static int etDeviceName = 0x7f0800a4;
        public static int etInterval = 0x7f0800a5;
        public static int fabRefresh = 0x7f0800a9;
        public static int fabSettings = 0x7f0800aa;
        public static int logo = 0x7f0800e2;
        public static int swGateway = 0x7f080191;
        public static int tvAppName = 0x7f0801c0;
        public static int tvBattery = 0x7f0801c1;
        public static int tvLastSync = 0x7f0801c2;
        public static int tvSignal = 0x7f0801c3;
        public static int tvStatus = 0x7f0801c4;
        public static int tvVersion = 0x7f0801c5;
        public static int webView = 0x7f0801d2;

        private id() {}
    }

    public static final class layout {
        public static int activity_gateway_settings = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int activity_splash = 0x7f0b001e;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100048;
        public static int google_app_id = 0x7f100049;
        public static int google_crash_reporting_api_key = 0x7f10004a;
        public static int google_storage_bucket = 0x7f10004b;
        public static int project_id = 0x7f1000b8;

        private string() {}
    }

    public static final class style {
        public static int Theme_TrustERP = 0x7f110271;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {}
    }
}
