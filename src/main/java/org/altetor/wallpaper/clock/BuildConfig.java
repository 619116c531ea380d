package org.altetor.wallpaper.clock;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
