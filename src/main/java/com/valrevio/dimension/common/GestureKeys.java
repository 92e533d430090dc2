/*
 * Holds four public string keys, one each for the brightness, volume, screen-lock and seek
 * gestures.
 */
package com.valrevio.dimension.common;

public class GestureKeys {
    public static String brightnessKey = "gesture_brightness";
    public static String volumeKey = "gesture_volume";
    public static String screenLockKey = "gesture_screen_lock";
    public static String seekKey = "gesture_seek";
}
