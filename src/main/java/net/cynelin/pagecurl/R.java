package net.cynelin.pagecurl;

public final class R {
	public static final class layout {
		public static final int curl_fragment = 0x7f03002a;
	}

	public static final class id {
		public static final int curl_view = 0x7f0d00b3;
		public static final int overlay_container = 0x7f0d00b4;
		public static final int progress_bar = 0x7f0d00b7;
		public static final int progress_overlay = 0x7f0d00b6;
		public static final int touch_view = 0x7f0d00b5;

	}

	public static final class drawable {
		public static final int progress_bg_holo_dark = 0x7f020142;
		public static final int progress_horizontal_holo_dark = 0x7f020144;
		public static final int progress_indeterminate_horizontal_holo = 0x7f020145;
		public static final int progress_primary_holo_dark = 0x7f020146;
		public static final int progress_secondary_holo_dark = 0x7f020147;
		public static final int progressbar_indeterminate_holo1 = 0x7f020149;
		public static final int progressbar_indeterminate_holo2 = 0x7f02014a;
		public static final int progressbar_indeterminate_holo3 = 0x7f02014b;
		public static final int progressbar_indeterminate_holo4 = 0x7f02014c;
		public static final int progressbar_indeterminate_holo5 = 0x7f02014d;
		public static final int progressbar_indeterminate_holo6 = 0x7f02014e;
		public static final int progressbar_indeterminate_holo7 = 0x7f02014f;
		public static final int progressbar_indeterminate_holo8 = 0x7f020150;
	}

	public static final class color {
		public static final int viewer_clear_color = 0x7f0c0075;
	}
}
