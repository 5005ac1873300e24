// Stand-in for the Tnk ad SDK's log switch (com.tnkfactory.ad.Logger).
package com.tnkfactory.ad;

public class Logger {
    private static boolean sEnabled;

    public static void enableLogging(boolean enabled) {
        // Only stores the flag, which nothing here reads.
        sEnabled = enabled;
    }
}
