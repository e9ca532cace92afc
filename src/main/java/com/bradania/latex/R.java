package com.bradania.latex;

public final class R {

    public static final class array {
        public static int bradania_family_signers = 2130771968;

        private array() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131034140;
        public static int ic_launcher_foreground = 2131034141;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131623936;
        public static int camera_paths = 2131623937;
        public static int data_extraction_rules = 2131623939;
        public static int locales_config = 2131623940;
        public static int network_security_config = 2131623941;

        private xml() {
        }
    }

    private R() {
    }
}
