/*
 * Splits a variable name at its first dot into a scope and a local name; without a dot the scope
 * is null.
 */
package app.engine.data;

import util.EffectEngineLog;

import android.text.TextUtils;

public class QualifiedName {
    private String name;
    private String scope;

    public QualifiedName(String fullName) {
        String localName;
        // 46 is the code of '.'; for "a.b.c" the scope is "a" and the name is "b.c", and for "a."
        // the name is empty, which is logged but kept.
        int indexOf = fullName.indexOf(46);
        if (indexOf == -1) {
            scope = null;
            localName = fullName;
        } else {
            scope = fullName.substring(0, indexOf);
            localName = fullName.substring(indexOf + 1);
        }
        name = localName;
        if (TextUtils.isEmpty(name)) {
            EffectEngineLog.logError("Variable", "illegal variable name:" + fullName);
        }
    }

    public String getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }
}
