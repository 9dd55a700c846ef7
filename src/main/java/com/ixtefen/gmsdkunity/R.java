package com.ixtefen.gmsdkunity;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int logout = 2131230984;
        public static int test_login_email = 2131231176;
        public static int test_login_line = 2131231177;
        public static int test_login_pgs = 2131231178;
        public static int test_login_vk = 2131231179;
        public static int test_login_x = 2131231180;
    }

    public static final class layout {
        private layout() {}

        public static int activity_test = 2131427358;
    }

    public static final class xml {
        private xml() {}

        public static int authenticator = 2131886081;
        public static int filepaths = 2131886083;
    }
}
