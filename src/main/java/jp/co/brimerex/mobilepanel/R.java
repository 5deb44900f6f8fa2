package jp.co.brimerex.mobilepanel;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int icon = 0x7F020000;
	}

	public static final class string {
		public static final int app_name = 0x7F030000;
	}
}
