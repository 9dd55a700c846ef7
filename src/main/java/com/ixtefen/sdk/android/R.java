package com.ixtefen.sdk.android;

public final class R {

    private R() {
    }

    public static final class attr {

        public static int maxHeight = 0x7f03029d;

        private attr() {
        }
    }

    public static final class color {

        public static int black_45 = 0x7f050021;
        public static int black_85 = 0x7f050022;
        public static int divider = 0x7f050078;
        public static int white_80 = 0x7f050278;

        private color() {
        }
    }

    public static final class dimen {

        public static int msdk_common_dialog_icon_size = 0x7f060178;
        public static int msdk_common_text_size_picker = 0x7f060179;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int loading_bg = 0x7f0700aa;

        private drawable() {
        }
    }

    public static final class id {

        public static int msdk_tag_id_for_load_image_job = 0x7f080129;

        private id() {
        }
    }

    public static final class layout {

        public static int loading_dialog = 0x7f0b003e;

        private layout() {
        }
    }

    public static final class string {

        public static int back_button_text = 0x7f0f0023;
        public static int bonus = 0x7f0f0024;
        public static int close_button_text = 0x7f0f0034;
        public static int copy_to_clipboard = 0x7f0f0060;
        public static int copy_to_clipboard_failed = 0x7f0f0061;
        public static int create = 0x7f0f0063;
        public static int garena_sdk_login_ui_desc = 0x7f0f0075;
        public static int garena_sdk_login_ui_title = 0x7f0f0076;
        public static int okay = 0x7f0f00cc;
        public static int recover_guest_permission_rationale = 0x7f0f00d6;
        public static int retry = 0x7f0f00d7;
        public static int share_sheet_title = 0x7f0f00d9;
        public static int topup = 0x7f0f00df;
        public static int twitter_post_tweet = 0x7f0f00e1;
        public static int webview_init_error_desc = 0x7f0f00e4;
        public static int webview_init_error_title = 0x7f0f00e5;

        private string() {
        }
    }

    public static final class style {

        public static int Activity_BackgroundDim = 0x7f100000;
        public static int Activity_FadeInOut = 0x7f100001;
        public static int AppFullScreenTheme = 0x7f10000a;
        public static int AppFullScreenTheme_Translucent = 0x7f10000b;
        public static int LoadingDialog = 0x7f100116;

        private style() {
        }
    }

    public static final class styleable {

        public static int MaxHeightScrollView_maxHeight;
        public static int[] MaxHeightScrollView = {0x7f03029d};

        private styleable() {
        }
    }

    public static final class xml {

        public static int shared_file_paths = 0x7f120006;

        private xml() {
        }
    }
}
