/*
 * Lazily creates and returns one shared LeakTest instance on first call; the Context argument is
 * never read.
 */
package com.ixribex.am.entity;

import android.content.Context;

public class LeakTest {

    private static LeakTest test;

    private LeakTest() {
    }

    public static LeakTest getInstance(Context context) {

        if (test == null) {
            test = new LeakTest();
        }

        return test;
    }
}
