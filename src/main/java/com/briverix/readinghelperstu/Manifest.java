/*
 * Holds the push-service permission name declared for this app package.
 */
package com.briverix.readinghelperstu;

public final class Manifest {

    public static final class permission {
        public static final String readinghelperstu = "getui.permission.GetuiService.com.briverix.readinghelperstu";
    }
}
