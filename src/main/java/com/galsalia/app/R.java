package com.galsalia.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int btn_emerald_rounded = 0x7f07007d;
        public static int btn_outline_rounded = 0x7f07007e;
        public static int btn_teal_rounded = 0x7f070083;
        public static int card_bg_border = 0x7f070084;
        public static int card_highlight_border = 0x7f070085;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}
        public static int bg_main = 0x7f050022;
        public static int neon_teal = 0x7f0502f4;
        public static int neon_teal_dim = 0x7f0502f5;
        public static int emerald_green = 0x7f05005e;
        public static int emerald_green_dim = 0x7f05005f;
        public static int amber_warning = 0x7f05001b;
        public static int divider_color = 0x7f05005d;
        public static int card_bg = 0x7f05002d;
        public static int card_border = 0x7f05002e;
        public static int text_white = 0x7f05030d;
        public static int text_muted = 0x7f05030c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int app_tagline = 0x7f0f001d;
        public static int title_send = 0x7f0f00b1;
        public static int mode_send_desc = 0x7f0f0062;
        public static int title_receive = 0x7f0f00b0;
        public static int mode_receive_desc = 0x7f0f0061;
        public static int title_pc_connect = 0x7f0f00af;
        public static int mode_pc_desc = 0x7f0f0060;
        public static int status_server_running = 0x7f0f00ad;
        public static int status_server_stopped = 0x7f0f00ae;
        public static int btn_stop_server = 0x7f0f0026;
        public static int btn_copy_url = 0x7f0f0025;
    }

    public static final class style {
        private style() {}
        public static int Theme_GalsaLia = 0x7f10020b;
        public static int Theme_GalsaLia_NoActionBar = 0x7f10020c;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_sender = 0x7f0b001f;
        public static int activity_receiver = 0x7f0b001e;
        public static int activity_pc_connect = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int tv_network_dot = 0x7f0801cc;
        public static int tv_network_status = 0x7f0801cd;
        public static int tv_device_model = 0x7f0801cb;
        public static int card_send_phone = 0x7f080068;
        public static int card_receive_phone = 0x7f080067;
        public static int card_pc_connect = 0x7f080066;
        public static int tv_sender_total_size = 0x7f0801da;
        public static int tv_sender_selected_files = 0x7f0801d8;
        public static int tv_sender_pin = 0x7f0801d7;
        public static int iv_sender_qr = 0x7f0800da;
        public static int tv_sender_current_file = 0x7f0801d5;
        public static int tv_sender_speed = 0x7f0801d9;
        public static int tv_sender_percent = 0x7f0801d6;
        public static int pb_sender_transfer = 0x7f08014f;
        public static int tv_receiver_status = 0x7f0801d4;
        public static int pb_receiver_transfer = 0x7f08014e;
        public static int tv_receiver_speed = 0x7f0801d3;
        public static int tv_receiver_file_name = 0x7f0801d2;
        public static int iv_pc_qr_code = 0x7f0800d9;
        public static int tv_pc_url = 0x7f0801d1;
        public static int tv_pc_server_status = 0x7f0801cf;
        public static int btn_toggle_pc_server = 0x7f080063;
        public static int btn_copy_pc_url = 0x7f08005d;
        public static int tv_pc_server_indicator = 0x7f0801ce;
        public static int tv_pc_transfer_log = 0x7f0801d0;

        public static int btn_back_pc = 0x7f080058;
        public static int btn_back_receiver = 0x7f080059;
        public static int btn_back_sender = 0x7f08005a;
        public static int btn_choose_files = 0x7f08005b;
        public static int btn_launch_send = 0x7f080060;
        public static int btn_launch_receive = 0x7f08005f;
        public static int btn_launch_pc = 0x7f08005e;
        public static int btn_refresh_network = 0x7f080061;
        public static int et_manual_ip = 0x7f0800ac;
        public static int btn_connect_manual = 0x7f08005c;
        public static int btn_scan_camera = 0x7f080062;
        public static int layout_receiver_progress = 0x7f0800df;
        public static int layout_sender_progress = 0x7f0800e0;
        public static int layout_sender_qr_container = 0x7f0800e1;
    }
}
