/*
 * Loads a raw resource into one string, reading it line by line as UTF-8.
 */
package com.vivo.effectengine.keyguard.opengl.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import util.EffectEngineLog;

/**
 * Reads raw resources as text.
 */
public class TextResourceReader {

    /**
     * Lines are joined with '\n'. A resource that cannot be read gives an empty string.
     */
    public static String readTextFileFromResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resourceId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets '\n' back. The result ends with
                // a newline unless the resource is empty.
                body.append(line).append('\n');
            }
        } catch (IOException | RuntimeException ex) {
            EffectEngineLog.logErrorWithThrowable("TextResourceReader", "read resource " + resourceId, ex);
            return "";
        }
        return body.toString();
    }
}
