package fr.velvivo.sharing;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "fr.velvivo.sharing";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.1.8";
    public static final String VELVIVO_API_ORIGIN = "https://share.example";
}
