package java.lang;

/**
 * Compile-time stand-in: javac turns string concatenation into StringBuilder calls, which the
 * CLDC 1.1 API jar lacks. Only the boot classpath of the main compile sees this class; it is not
 * packaged, and the JVM that runs MicroEmulator has the real one.
 */
public final class StringBuilder {
    /**
     * Backed by StringBuffer, which the CLDC API jar has; each append returns this so javac's
     * chained calls compile.
     */
    private final StringBuffer buffer = new StringBuffer();

    public StringBuilder() { }

    public StringBuilder append(String value) { buffer.append(value); return this; }

    public StringBuilder append(int value) { buffer.append(value); return this; }

    public String toString() { return buffer.toString(); }
}
