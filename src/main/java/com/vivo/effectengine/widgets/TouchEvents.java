package com.vivo.effectengine.widgets;

/**
 * The touch actions a Trigger can name. Buttons, scratch cards, input masks and drop views
 * compare CommandTrigger.getActionType() against these.
 */
public interface TouchEvents {
    enum TouchAction {Down, Up, Double, Long, Cancel, Move, Other}
}
