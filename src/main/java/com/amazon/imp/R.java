package com.amazon.imp;

public final class R {
	public static final class xml {
		public static final int account_authenticator = 2131034112;
		public static final int oauth_sub_authenticator = 2131034113;
	}

	public static final class layout {
		public static final int apwebviewlayout = 2130903040;
	}

	public static final class drawable {
		public static final int icon = 2130837504;
	}

	public static final class anim {
		public static final int delay_fade_anim = 2130968576;
	}

	public static final class id {
		public static final int apspinner_progressbar = 2131165184;
		public static final int apparentlayout = 2131165185;
		public static final int apwebview = 2131165186;
		public static final int apimageview = 2131165187;
		public static final int approgressbar = 2131165188;
	}

	public static final class attr {
	}

	public static final class integer {
		public static final int config_maskLocaleOrientationKeyboardKeyboardHiddenLayoutDirectionScreenSize = 2131099648;
	}

	public static final class string {
		public static final int app_name = 2131230720;
		public static final int loading = 2131230721;
		public static final int fb_permissions_title = 2131230722;
		public static final int fb_permissions_message = 2131230723;
		public static final int fb_permissions_positive = 2131230724;
		public static final int fb_permissions_negative = 2131230725;
		public static final int fb_permissions_error_title = 2131230726;
		public static final int fb_permissions_error_message = 2131230727;
		public static final int fb_permissions_unknown_message = 2131230728;
		public static final int fb_locale = 2131230729;
		public static final int fb_permissions_create_event_friends_events_rsvp_event_user_events =
			2131230730;
		public static final int amazon_account_label = 2131230731;
	}

	public static final class style {
		public static final int SNDS_Theme_DialogActivity_Dark =
			2131296256;
		public static final int SNDS_Theme_DialogActivity_Light =
			2131296257;
	}
}
