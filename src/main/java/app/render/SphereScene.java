/*
 * Builds a textured sphere mesh that is seen from the inside and gives it to the shared renderer
 * as a Renderable. load generates the geometry once and sets the model matrix to identity if none
 * was supplied. setBitmap and setMatrix only store values and may be called at any time. setBitmap
 * also raises a volatile flag, which prepare consumes to swap the GL texture. update then passes
 * the projection and the current model matrix to the shader as uniforms, in that order.
 */
package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.vivo.effectengine.keyguard.opengl.util.TextureHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SphereScene extends Renderable {
    /**
     * Sphere radius in world units; every vertex lies this far from the origin.
     */
    private float radius = 5000;
    /**
     * Number of latitude bands; longitude uses twice as many, so the default 90 gives 90 × 180
     * quads and 97200 vertices.
     */
    private int segments = 90;
    private volatile FloatBuffer matrix;
    private Bitmap bitmap;
    private volatile boolean bitmapDirty;

    @Override
    public void load() throws Exception {
        mode = GLES20.GL_TRIANGLES;
        shader = ShaderProgram.getInstance();

        // Interleaved floats, five per vertex: x, y, z, u, v. With the defaults that is 97200 × 5
        // = 486000 floats.
        ArrayList<Float> vertexData = new ArrayList<>();
        for (int i = 0; i < segments; ++i) {
            // theta is the polar angle from the +Y axis (y = radius·cos theta), stepping
            // π/segments per band from 0 at the top to π at the bottom.
            double theta1 = Math.PI / segments * i;
            double theta2 = Math.PI / segments * (i + 1);
            double sinTheta1 = Math.sin(theta1);
            double cosTheta1 = Math.cos(theta1);
            double sinTheta2 = Math.sin(theta2);
            double cosTheta2 = Math.cos(theta2);

            for (int j = 0; j < segments * 2; ++j) {
                // phi runs from 0 to 2π around Y, because j goes up to 2·segments.
                double phi1 = Math.PI / segments * j;
                double phi2 = Math.PI / segments * (j + 1);
                double sinPhi1 = Math.sin(phi1);
                double cosPhi1 = Math.cos(phi1);
                double sinPhi2 = Math.sin(phi2);
                double cosPhi2 = Math.cos(phi2);

                float[] v1 = {
                    (float) (radius * sinTheta1 * cosPhi1),
                    (float) (radius * cosTheta1),
                    (float) (radius * sinTheta1 * sinPhi1)
                };
                float[] v2 = {
                    (float) (radius * sinTheta1 * cosPhi2),
                    (float) (radius * cosTheta1),
                    (float) (radius * sinTheta1 * sinPhi2)
                };
                float[] v3 = {
                    (float) (radius * sinTheta2 * cosPhi1),
                    (float) (radius * cosTheta2),
                    (float) (radius * sinTheta2 * sinPhi1)
                };
                float[] v4 = {
                    (float) (radius * sinTheta2 * cosPhi2),
                    (float) (radius * cosTheta2),
                    (float) (radius * sinTheta2 * sinPhi2)
                };

                // u = phi/2π and v = theta/π map the whole texture once over the sphere; for
                // example j = 45 gives phi = π/2 and u = 0.25.
                float u1 = (float) (phi1 / Math.PI / 2);
                float u2 = (float) (phi2 / Math.PI / 2);
                float vt1 = (float) (theta1 / Math.PI);
                float vt2 = (float) (theta2 / Math.PI);

                // two triangles per quad, each vertex: position then uv
                vertexData.add(v2[0]); vertexData.add(v2[1]); vertexData.add(v2[2]);
                vertexData.add(u2); vertexData.add(vt1);
                vertexData.add(v1[0]); vertexData.add(v1[1]); vertexData.add(v1[2]);
                vertexData.add(u1); vertexData.add(vt1);
                vertexData.add(v3[0]); vertexData.add(v3[1]); vertexData.add(v3[2]);
                vertexData.add(u1); vertexData.add(vt2);

                vertexData.add(v2[0]); vertexData.add(v2[1]); vertexData.add(v2[2]);
                vertexData.add(u2); vertexData.add(vt1);
                vertexData.add(v3[0]); vertexData.add(v3[1]); vertexData.add(v3[2]);
                vertexData.add(u1); vertexData.add(vt2);
                vertexData.add(v4[0]); vertexData.add(v4[1]); vertexData.add(v4[2]);
                vertexData.add(u2); vertexData.add(vt2);
            }
        }

        Mesh mesh = new Mesh(1);
        mesh.bufferIds[0] = TextureUtil.createVertexBuffer(vertexData);
        // Each group of five floats is one vertex, so the defaults give 486000 / 5 = 97200.
        mesh.bufferIds[1] = vertexData.size() / 5; // 3 for position, 2 for uv
        meshes.add(mesh);

        // The matrix is only set here when it is still null, so a matrix passed to setMatrix
        // before load is kept.
        if (matrix == null) {
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            matrix = FloatBuffer.wrap(modelMatrix); 
        }
    }

    @Override
    public void prepare() {
        if (bitmapDirty) {
            // The flag is cleared before the upload, so a setBitmap that arrives during it marks
            // the scene dirty again for the next prepare.
            bitmapDirty = false;

            if (meshes.size() > 0) {
                // The previous texture is always deleted first; when the new bitmap is null, no
                // replacement is loaded.
                GLES20.glDeleteTextures(1, meshes.get(0).textureIds, 0);
            }
            if (bitmap != null) {
                meshes.get(0).textureIds[0] = TextureHelper.loadTexture(bitmap);
            }
        }
    }

    @Override
    public void update() {
        // The list is rebuilt on every call, so a matrix replaced through setMatrix takes effect
        // at the next update.
        uniforms.clear();
        uniforms.add(SceneRenderer.projection);
        uniforms.add(matrix);
    }

    public void setMatrix(FloatBuffer matrix) {
        this.matrix = matrix;
    }

    public void setBitmap(Bitmap b) {
        bitmap = b;
        bitmapDirty = true;
    }
}
