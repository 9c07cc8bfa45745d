package br.com.soldalor.garcom;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f04001b;
        public static int ic_notification = 0x7f04001c;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class id {
        public static int root = 0x7f050040;
        public static int webView = 0x7f050055;

        private id() {
        }
    }

    public static final class raw {
        public static int alerta_terminal_chamado = 0x7f080000;
        public static int alerta_terminal_pronto = 0x7f080001;

        private raw() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f09001b;
        public static int google_api_key = 0x7f09001c;
        public static int google_app_id = 0x7f09001d;
        public static int google_crash_reporting_api_key = 0x7f09001e;
        public static int google_storage_bucket = 0x7f09001f;
        public static int project_id = 0x7f090020;

        private string() {
        }
    }

    public static final class color {
        public static int soldalor_background = 0x7f02000f;
        public static int soldalor_navy = 0x7f020010;
        public static int soldalor_red = 0x7f020011;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_SoldaLorGarcom = 0x7f0a0005;

        private style() {
        }
    }
}
