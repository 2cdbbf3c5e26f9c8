package com.amazon.identity.snds;

public final class R {
   
    public static final class string {
        public static final int loading = 0x7f080001;
        public static final int fb_permissions_title = 0x7f080002;
        public static final int fb_permissions_message = 0x7f080003;
        public static final int fb_permissions_positive = 0x7f080004;
        public static final int fb_permissions_negative = 0x7f080005;

        public static final int fb_locale = 0x7f080009;
    }

    public static final class style {
        public static final int SNDS_Theme_DialogActivity_Light = 0x7f090001;
    }
}
