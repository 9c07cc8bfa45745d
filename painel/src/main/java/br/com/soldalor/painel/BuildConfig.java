package br.com.soldalor.painel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.soldalor.painel";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.11-painel4v-h5";
    public static final int VERSION_CODE = 30;
}
