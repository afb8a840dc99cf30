/*
 * Checked exception, carrying only a message, that widget constructors declare.
 */
package com.vivo.effectengine.widgets;

public class WidgetException extends Exception {
    public WidgetException(String message) {
        super(message);
    }
}
