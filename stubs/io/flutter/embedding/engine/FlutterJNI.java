/*
 * Stand-in for the Flutter engine's native bridge, which cannot run here: its log call writes
 * the message to Android's log.
 */
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public static void a(String message) {
        Log.i("flutter", message);
    }
}
