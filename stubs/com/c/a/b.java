// Stand-in for the analytics service (obfuscated as com.c.a.b): logs page starts and ends, sends nothing.
package com.c.a;

import android.util.Log;

public class b {

    public static void a(String page) {
        Log.i("Analytics", "page start: " + page);
    }

    public static void b(String page) {
        Log.i("Analytics", "page end: " + page);
    }
}
