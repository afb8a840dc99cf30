/*
 * Drives rendering for a GL surface. On surface creation it sets the clear colour and loads every
 * added renderable. On resize it rebuilds a perspective projection into the static fields. On each
 * frame it clears and draws the renderables in the order they were added. The projection is public
 * and static, so other code can read it without holding this renderer.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import util.EffectEngineLog;

public class SceneRenderer implements GLSurfaceView.Renderer {

	public static float aspect;
	public static float fovy = 100;
	public static FloatBuffer projection;
	private ArrayList renderables;
	
	public SceneRenderer(){
		renderables = new ArrayList();
	}
	
	public void addRenderable(Renderable renderable){
		renderables.add(renderable);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Clears depth as well as colour so the previous frame's depth values cannot hide this
		// frame's geometry.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Iterator it = renderables.iterator();
		while(it.hasNext()){
			Renderable renderable = (Renderable) it.next();
			renderable.draw(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		try{
		// A zero height is treated as 1 to avoid dividing by zero; 1080 by 1920 gives about
		// 0.5625.
		aspect = (float) width / (height == 0?1:height);
		GLES20.glViewport(0, 0, width, height);
		
		float[] matrix = new float[16];
		
		Matrix.setIdentityM(matrix, 0);
        // fovy is in degrees, and the near and far planes are 1 and 10000.
        Matrix.perspectiveM(matrix, 0, fovy, aspect, 1, 10000);
		
        projection = FloatBuffer.wrap(matrix);
		}catch(Exception e){
	    	EffectEngineLog.logErrorWithThrowable("GLRenderer", "onSurfaceChanged", e);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	try{
		// Transparent black.
		GLES20.glClearColor(0, 0, 0, 0);
		Iterator it = renderables.iterator();
		while(it.hasNext()){
			Renderable renderable = (Renderable) it.next();
			// A throwing load is logged and the loop goes on, so later renderables still
			// load.
			try{
				renderable.load();
			}catch(Exception e){
				EffectEngineLog.logErrorWithThrowable("GLRenderer", "onSurfaceCreated", e);
			}
		}
	}catch(Exception e){
    	EffectEngineLog.logErrorWithThrowable("GLRenderer", "onSurfaceCreated", e);
	}
	}
}
