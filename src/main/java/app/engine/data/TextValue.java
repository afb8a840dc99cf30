/*
 * Serializable holder for one text string, which starts empty instead of null.
 */
package app.engine.data;

import java.io.Serializable;

public class TextValue implements Serializable {
    public String text = "";
}
