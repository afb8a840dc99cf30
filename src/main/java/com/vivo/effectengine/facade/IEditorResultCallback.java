/*
 * Carries editor results by id and type; FtKeyguardFacade passes them to its root.
 */
package com.vivo.effectengine.facade;

import a.a_2;

@a_2
public interface IEditorResultCallback {

    void callResult(long id, String type, Object[] param);
}
