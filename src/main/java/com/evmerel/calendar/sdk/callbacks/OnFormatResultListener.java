/*
 * This is the listener type formatLunarDateWithFestival takes; it receives the formatted text.
 */
package com.evmerel.calendar.sdk.callbacks;

public interface OnFormatResultListener {
    void onFormatResult(String result);
}
