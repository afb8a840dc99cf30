/*
 * Builds GL programs from vertex and fragment source. createProgram compiles both shaders through
 * compileShader, then hands them to linkProgram, which attaches them, links and checks the link
 * status. Each step logs the GL info log and gives 0 on failure. Once a program object exists,
 * both shaders are deleted whether or not the link succeeded.
 */
package com.vivo.effectengine.keyguard.opengl.util;

import util.EffectEngineLog;

import android.opengl.GLES20;

/**
 * Shader compile and program link for the GL layers. Every call needs a current GL context and
 * returns 0 on failure.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * A shader that fails to compile is deleted first.
     */
    public static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, code);
            GLES20.glCompileShader(shader);

            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // GL writes the status into the int array, and 0 there means the compile failed.
            if (compiled[0] == 0) {
                EffectEngineLog.logError(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    public static int compileVertexShader(String code) {
        return compileShader(GLES20.GL_VERTEX_SHADER, code);
    }

    public static int compileFragmentShader(String code) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, code);
    }

    /**
     * Attached shaders are only flagged for deletion, so the linked program keeps working.
     */
    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                EffectEngineLog.logError(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            // This runs after a failed link too; the program is already deleted by then, so the
            // shaders are freed outright rather than only flagged.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
        return program;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileVertexShader(vertexSource);
        int fragmentShader = compileFragmentShader(fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) {
            // One of the two may have compiled. glDeleteShader ignores 0, so calling it on both
            // frees whichever one exists.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        return linkProgram(vertexShader, fragmentShader);
    }
}
