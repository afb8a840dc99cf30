/*
 * Passed to the widget root by setEditorCallback; receives calls by id, type and parameters.
 */
package com.vivo.effectengine.facade;

import a.a_2;

@a_2
public interface IEditorCallback {

    void callMethod(long id, String type, Object[] param);
}
