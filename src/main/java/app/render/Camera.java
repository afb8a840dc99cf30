/*
 * Holds a look-at camera as eye and target coordinates plus yaw and pitch angles. rotate or
 * setCenter moves the target, and buildViewMatrix turns the current fields into a view matrix.
 */
package app.render;

import android.opengl.Matrix;

import java.nio.FloatBuffer;

public class Camera {
	
	
	public float eyeX, eyeY, eyeZ, centerX, centerY, centerZ;
	public double pitch, yaw;
	
	public final float[] viewMatrix = new float[16];
	
	public Camera(){
		
	}
	
	/**
	 * Overwrites the shared viewMatrix with Y as up; the wrapped buffer shares that array, so the
	 * next call changes earlier results too.
	 */
	public FloatBuffer buildViewMatrix(){
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, 0, 1, 0);
		
		return FloatBuffer.wrap(viewMatrix);
	}
	
	public void rotate(double yaw, double pitch){
		this.yaw += yaw;
		this.pitch += pitch;
		
		if(this.pitch > Math.PI/2){
			this.pitch = Math.PI/2;
		}
		if(this.pitch < -Math.PI/2){
			this.pitch = -Math.PI/2;
		}
		
		// Target is a unit direction from the origin rather than from the eye; yaw 0, pitch 0
		// gives (1, 0, 0).
		centerX = (float) (Math.cos(this.yaw) * Math.cos(this.pitch));
		centerZ = (float) (Math.sin(this.yaw) * Math.cos(this.pitch));
		centerY = (float) Math.sin(this.pitch);
	}
	
	public void setCenter(float x, float y, float z){
		centerX = x;
		centerY = y;
		centerZ = z;
	}
	
}
