/*
 * Holds the custom permission name that the activities require of senders of their broadcasts.
 */
package com.lannolio.alliancemanager;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive push notifications
         */
        public static final java.lang.String C2D_MESSAGE="com.lannolio.alliancemanager.permission.C2D_MESSAGE";
    }
}
