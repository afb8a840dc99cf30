package app.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Vertex data upload for the renderables. Needs a current GL context.
 */
public class TextureUtil {

    /**
     * Copies the floats into a new static array buffer and returns its id, 0 when none could be
     * generated. The buffer is left unbound.
     */
    public static int createVertexBuffer(ArrayList<Float> data) {
        int[] bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        if (bufferIds[0] == 0) {
            return 0;
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.size() * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        for (Float value : data) {
            buffer.put(value);
        }
        buffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferIds[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size() * 4, buffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return bufferIds[0];
    }
}
