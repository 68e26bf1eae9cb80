package com.garbebex.core.mobile;

/**
 * Registered through Mobile.setProtector; the Go core calls protect on its own sockets.
 */
public interface Protector {
    /** protect — исключает сокет fd из маршрутизации через VPN. */
    boolean protect(int fd);
}
