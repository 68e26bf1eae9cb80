// Stand-in for gomobile's runtime class go.Seq, which the generated binding Mobile.java calls and
// which is not in the sources. It only loads the native core (libgojni, here the stand-in built
// from stubs/core/gojni.c) and keeps the Java proxies of Go objects referenced.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();

    private Seq() {}

    /** Forces the static initializer (the library load) to run. */
    public static void touch() {}

    /** A Java object that stands for a Go object, known to Go by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Object obj) {
        refs.put(refnum, obj);
    }

    public static void trackGoRef(int refnum, Object obj) {
        refs.put(refnum, obj);
    }
}
