package com.garbebex.core.mobile;

import go.Seq;

/**
 * Mobile — JNI-биндинг к Go-ядру, сгенерированный gobind.
 */
public abstract class Mobile {

    static {
        Seq.touch(); // init the go-sequencer to communicate between the go-runtime and Java initially
        // Runs once when the class loads; every native method here relies on this having run.
        _init();
    }

    private Mobile() {} // uninstantiable

    // touch() is here so we are sure the static class intializer has been called.
    // It is called from go generated code, for instance when package initialization is _not_ happening.
    public static void touch() {}

    private static native void _init();

    /** isRunning — есть ли активный туннель. */
    public static native boolean isRunning();

    /**
     * startTunnel — запускает ядро с конфигом configJson поверх TUN-FD tunFd.
     * Бросает, если ядро не смогло запуститься.
     */
    public static native void startTunnel(String configJson, int tunFd) throws Exception;

    /** stopTunnel — останавливает ядро. */
    public static native void stopTunnel() throws Exception;

    /**
     * setProtector — регистрирует [Protector], через который ядро вызывает protect(fd)
     * для своих сокетов.
     */
    public static native void setProtector(Protector protector);

    /** xrayVersion — версия встроенного Xray-ядра. */
    public static native String xrayVersion();

    /**
     * Java view of a Go-side Protector, keyed by refnum; protect calls into Go.
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers the refnum with Seq so the Go object stays referenced while this proxy is
         * reachable.
         */
        proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native boolean protect(int fd);
    }
}
