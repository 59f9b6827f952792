// Stand-in for the desugar runtime's ThrowableExtension (no artifact exists): Java 7's
// printStackTrace, which this build has natively.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
