/*
 * Service interface whose single hook receives the Application when it is created.
 */
package com.vivo.effectengine;

import android.app.Application;

import annotation.ServiceInterface;

@ServiceInterface
public interface iVivoEngineApplicationService {
    void onCreate(Application application);
}
