package com.ixronix.spshot;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int control = 0x7f020000;
		public static final int disable = 0x7f020001;
		public static final int down = 0x7f020002;
		public static final int ic_action_search = 0x7f020003;
		public static final int ic_launcher = 0x7f020004;
		public static final int led = 0x7f020005;
	}

	public static final class id {
		public static final int buttonCancel = 0x7f07000f;
		public static final int buttonOK = 0x7f07000e;
		public static final int buttonReset = 0x7f07000d;
		public static final int checkDialog = 0x7f070000;
		public static final int definition = 0x7f070012;
		public static final int editJpegQuality = 0x7f070006;
		public static final int editMultiCount = 0x7f070004;
		public static final int editPreviewAlpha = 0x7f070002;
		public static final int editSaveDir = 0x7f07000c;
		public static final int editStereoShift = 0x7f070008;
		public static final int editSwingShift = 0x7f07000a;
		public static final int imageView1 = 0x7f070011;
		public static final int surfaceView1 = 0x7f070010;
		public static final int textJpegQuality = 0x7f070005;
		public static final int textMultiCount = 0x7f070003;
		public static final int textPreviewAlpha = 0x7f070001;
		public static final int textSaveDir = 0x7f07000b;
		public static final int textStereoShift = 0x7f070007;
		public static final int textSwingShift = 0x7f070009;
	}

	public static final class layout {
		public static final int activity_define_params = 0x7f030000;
		public static final int activity_spshot = 0x7f030001;
	}

	public static final class menu {
		public static final int activity_spshot = 0x7f060000;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int define_cancel = 0x7f040006;
		public static final int define_ok = 0x7f040005;
		public static final int define_reset = 0x7f040004;
		public static final int definition = 0x7f040003;
		public static final int jpeg_quality = 0x7f04000a;
		public static final int menu_settings = 0x7f040001;
		public static final int multi_count = 0x7f040009;
		public static final int preview_alpha = 0x7f040007;
		public static final int save_dir = 0x7f04000d;
		public static final int show_dialog = 0x7f040008;
		public static final int stereo_shift = 0x7f04000b;
		public static final int swing_shift = 0x7f04000c;
		public static final int title_activity_spshot = 0x7f040002;
	}

	public static final class style {
		public static final int AppTheme = 0x7f050000;
	}
}
