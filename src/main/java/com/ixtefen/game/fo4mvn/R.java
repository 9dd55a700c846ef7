package com.ixtefen.game.fo4mvn;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131689505;
        public static int fb_login_protocol_scheme = 2131689582;
        public static int facebook_app_id = 2131689577;
        public static int facebook_client_token = 2131689578;
        public static int twitter_key = 2131689696;
        public static int twitter_secret = 2131689698;
        public static int game_package_name = 2131689585;
        public static int children_privacy_policy_url = 2131689521;
        public static int game_services_oauth_client_id = 2131689586;
        public static int game_services_project_id = 2131689587;
        public static int google_client_id = 2131689594;
        public static int hms_client_cpid = 2131689599;
        public static int hms_client_appid = 2131689598;
        public static int msdk_push_beepost_key = 2131689638;
        public static int msdk_variant_property = 2131689639;
        public static int privacy_policy_next_activity = 2131689683;
        public static int privacy_policy_url = 2131689684;
        public static int taptap_client_token = 2131689692;
        public static int taptap_client_id = 2131689691;
        public static int third_party_sdk_disclosure_url = 2131689693;
        public static int tiktok_client_key = 2131689694;
        public static int user_agreement_url = 2131689699;
    }

    public static final class integer {
        private integer() {}
        public static int hykb_game_id = 2131296267;
        public static int com_vk_sdk_AppId = 2131296261;
        public static int line_channel_id = 2131296268;
        public static int msdk_application_id = 2131296298;
        public static int tencent_cloud_app_id = 2131296314;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131492864;
    }
}
