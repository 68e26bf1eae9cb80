package com.garbebex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.linqvpn.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1";
    public static final int VERSION_CODE = 125;
    /** SHA-256 release-сертификата подписи. */
    public static final String RELEASE_CERT_SHA256 =
            "f56a73c1101d07fca041a9af7efcf73c4eaa4e85cd7040be6d170340c022a500";
}
