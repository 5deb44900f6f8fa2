package jp.co.brimerex.mobilepanel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
