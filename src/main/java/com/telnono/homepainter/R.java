package com.telnono.homepainter;

public final class R {
	public static final class drawable {
		public static final int icon = 0x7f020000;

		public static final int screen = 0x7f020001;

	}

	public static final class color {
		public static final int custom_theme_color = 0x7f010000;

	}

	public static final class mipmap {
		public static final int icon = 0x7f030000;

	}

	public static final class string {

		public static final int activity_name = 0x7f040000;

		public static final int app_name = 0x7f040001;

		public static final int launcher_name = 0x7f040002;

	}

	public static final class style {
		public static final int DefaultColor = 0x7f050000;

		public static final int MainColor = 0x7f050001;

	}

	public static final class xml {
		public static final int config = 0x7f060000;
		public static final int provider_paths = 0x7f060001;

	}
}
