package ru.brivelix.plan.nativeui;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_tab_board = 0x7F040007;
        public static int ic_tab_goals = 0x7F040009;
        public static int ic_tab_shop  = 0x7F04000C;
        public static int ic_tab_users = 0x7F04000D;
        public static int ic_tab_cal   = 0x7F040008;
        public static int ic_tab_mic   = 0x7F04000A;
        public static int ic_tab_more  = 0x7F04000B;
        public static int gate_logo    = 0x7F040000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F0A0001;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7F0D0001;
        public static int file_paths = 0x7F0D0000;
    }

    public static final class raw {
        private raw() {}
        public static int letsencrypt_ye2 = 0x7F090003;
        public static int isrg_root_x1 = 0x7F090000;
        public static int isrg_root_x2 = 0x7F090001;
        public static int isrg_root_ye = 0x7F090002;
    }

    public static final class style {
        private style() {}
        public static int Theme_PlanNative = 0x7F0B0008;
    }
}
