package sdk.runtime.core.bridge;

/**
 * The bridge into the native library "rmwwkb", which InitManager loads before any of these run.
 */
public class StringDecoder {

    /** The code's hidden strings; they are kept in the native library. */
    public static native String voobm(int index);

    /** Starts the core; 0 on success. */
    public native int lqpps(Object[] args);

    /** A call into the core. */
    public native Object ykbt(Object[] args);
}
