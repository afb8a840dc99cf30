/*
 * Builds and draws with a GL program that textures geometry through one sampler under projection
 * and camera matrices. getInstance compiles it once per calling thread and caches it in a static
 * map keyed by thread id, and release drops the calling thread's entries. Setup calls must run in
 * order, because loadShaders sets the program that every later location lookup uses. draw sends
 * uniforms by position, binds each mesh's textures and buffers, and reads interleaved vertices
 * laid out as position, then texture coordinate, then normal.
 */
package app.render;

import android.opengl.GLES20;

import com.vivo.effectengine.keyguard.opengl.util.ShaderUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class ShaderProgram {
	
	/**
	 * Stays 0 until a link succeeds and a_Position is found.
	 */
	private int program = 0;
	/**
	 * -1 means not bound; draw leaves out normal and texture coordinate when they are -1.
	 */
	private int positionLocation = -1;
	private int normalLocation = -1;
	private int texCoordLocation = -1;
	/**
	 * Order follows addUniform calls, and draw pairs entry i with the caller's uniforms entry i.
	 */
	private ArrayList uniformLocations = new ArrayList();
	private ArrayList meshUniformLocations = new ArrayList();
	private ArrayList samplerLocations = new ArrayList();
	
	private static HashMap programByThread = new HashMap();
	private static HashMap stateByThread = new HashMap();
	private static HashMap cacheByThread = new HashMap();
	
	/**
	 * If any setup step throws, nothing is cached, so the next call on this thread tries again.
	 */
	public static ShaderProgram getInstance() throws Exception{
		Long threadId = Thread.currentThread().getId();
		
		ShaderProgram program = (ShaderProgram) programByThread.get(threadId);
		if(program != null){
			return program;
		}
		
			program = new ShaderProgram();
			
			String vertexShader = "" +
					"attribute vec4 a_Position;\n" +
					"attribute vec2 a_TexCoord;\n" +
					"uniform mat4 u_Projection;\n" +
					"uniform mat4 u_Camera;\n" +
					"varying vec2 v_TexCoord;\n" +
					"void main() {\n" +
					"  gl_Position = u_Projection * u_Camera * a_Position;\n" +
					"  v_TexCoord = a_TexCoord;\n" +
					"}\n";
	
			String fragmentShader =  "" +
					"precision mediump float;\n" +
					"varying vec2 v_TexCoord;\n" +
					"uniform sampler2D u_Sampler0;\n" +
					"void main() {\n" +
					"  gl_FragColor = texture2D(u_Sampler0, v_TexCoord);\n" +
					"}\n";
			
			
			program.loadShaders(vertexShader, fragmentShader);
			// Texture coordinates only, with no normals, which matches the shader's attributes.
			program.bindAttributes(false, true);
			program.addSamplers(1);
			
			
			// Projection takes index 0 and camera index 1, so each Renderable's uniforms list must
			// hold its buffers in that order.
			program.addUniform("u_Projection");
			program.addUniform("u_Camera");
			programByThread.put(threadId, program);
		
		return program;
	}
	
	
	public static void release(){
		Long threadId = Thread.currentThread().getId();
		programByThread.remove(threadId);
		stateByThread.remove(threadId);
		cacheByThread.remove(threadId);
	}
	
	public void addUniform(String name) throws Exception{
		int location = GLES20.glGetUniformLocation(program, name);
		if (location == -1) {
			throw new Exception("There is no " + name + " uniform in shader");
		}
		uniformLocations.add(location);
	}
	
	/**
	 * A failed fragment compile deletes the vertex shader first. A link that returns 0 throws
	 * nothing and leaves program as it was.
	 */
	public void loadShaders(String vertexShader, String fragmentShader) throws Exception{
		int vShader = ShaderUtils.compileVertexShader(vertexShader);
		if(vShader == 0) throw new Exception("vertexShader load failed");
		int fShader = ShaderUtils.compileFragmentShader(fragmentShader);
		if(fShader == 0){
			GLES20.glDeleteShader(vShader);
			throw new Exception("fragmentShader load failed");
		}
		
		int mProgram = ShaderUtils.linkProgram(vShader, fShader);
		if (mProgram != 0) {
            positionLocation = GLES20.glGetAttribLocation(mProgram, "a_Position");
            if (positionLocation == -1) {
                throw new Exception("There is no a_Position attribute in shader");
            }
		
            // Assigned only after a_Position is found, so a missing attribute leaves the old
            // program in place.
            program = mProgram;
        }
	}
	
	public void draw(GL10 gl, int drawMode, ArrayList meshes, ArrayList uniforms){
		GLES20.glUseProgram(program);
		
		for (int i = 0; i < uniformLocations.size(); i++){
			// Needs an array-backed buffer and at least as many entries as locations; 16 floats go
			// as a mat4, 4 as a vec4, and other lengths are skipped.
			FloatBuffer buf = (FloatBuffer) uniforms.get(i);
			if(buf.array().length == 16){
				GLES20.glUniformMatrix4fv((Integer)uniformLocations.get(i), 1, false, buf.array(),0);
			}
			else if(buf.array().length == 4){
				GLES20.glUniform4fv((Integer)uniformLocations.get(i), 1, buf.array(),0);
			}
		}

		GLES20.glEnableVertexAttribArray(positionLocation);
		
		// Bytes per vertex: 12 for position alone, 20 with texture coordinates, 32 with normals
		// too.
		int stride = 3 * 4;
		
		if(this.texCoordLocation != -1){
			GLES20.glEnableVertexAttribArray(texCoordLocation);
			stride += 2 * 4;			
		}
		if(this.normalLocation != -1){
			GLES20.glEnableVertexAttribArray(normalLocation);
			stride += 3 * 4;
		}
		
		Iterator it = meshes.iterator();
		while(it.hasNext()){
			Renderable.Mesh mesh = (Renderable.Mesh) it.next();
			
			for (int i = 0; i < meshUniformLocations.size(); i++){
				// Same 16 or 4 rule, index-aligned with the mesh's own uniformBuffers.
				FloatBuffer buf = (FloatBuffer) mesh.uniformBuffers.get(i);
				if(buf.array().length == 16){
					GLES20.glUniformMatrix4fv((Integer)meshUniformLocations.get(i), 1, false, buf.array(),0);
				}
				else if(buf.array().length == 4){
					GLES20.glUniform4fv((Integer)meshUniformLocations.get(i), 1, buf.array(),0);
				}
			}
			
			for (int i = 0; i < samplerLocations.size(); i++) {
				// Sampler i reads texture unit i, so textureIds needs at least as many entries as
				// there are samplers.
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mesh.textureIds[i]);
				GLES20.glUniform1i((Integer)samplerLocations.get(i), i);
			}
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[0]);
			if(mesh.bufferIds[3] != 0){
				GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.bufferIds[2]);
			}
			
			GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, stride, 0);
			
			// texture coordinates start right after the position, and normals follow them
			int pos = 3 * 4;
			if(this.texCoordLocation != -1){
				// Texture coordinates sit at offset 12, and normals follow at 20.
				GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, stride, pos);
				pos += 2 * 4;
			}
			
			if(this.normalLocation != -1){
				GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, stride, pos);
			}
			
			// Indexed draws read unsigned 16-bit indices from slot 2; otherwise slot 1 gives the
			// vertex count.
			if(mesh.bufferIds[3] != 0)
				GLES20.glDrawElements(drawMode, mesh.bufferIds[3], GLES20.GL_UNSIGNED_SHORT, 0);
			else
				GLES20.glDrawArrays(drawMode, 0, mesh.bufferIds[1]);
		}
		
		// Turns the arrays off again so later draws by other code do not inherit them.
		GLES20.glDisableVertexAttribArray(positionLocation);
		if(normalLocation != -1)
			GLES20.glDisableVertexAttribArray(normalLocation);
		if(texCoordLocation != -1)
			GLES20.glDisableVertexAttribArray(texCoordLocation);
	}
	
	public void addSamplers(int count) throws Exception{
		for (int i = 0; i < count; i++) {
			// Looks up u_Sampler0 up to u_Sampler(count-1) in turn.
			int samplerLocation = GLES20.glGetUniformLocation(program, "u_Sampler" + i);
			if (samplerLocation == -1) {
				throw new Exception("There is no u_Sampler" + i + " uniform in shader");
			}
			samplerLocations.add(samplerLocation);
		}
	}
	
	/**
	 * A requested attribute that is missing throws, while an unrequested one stays -1 and adds
	 * nothing to the stride.
	 */
	public void bindAttributes(boolean hasNormal, boolean hasTextCoord) throws Exception{
		if (hasNormal) { //glsl has normal attribute
			normalLocation = GLES20.glGetAttribLocation(program, "a_Normal");
			if (normalLocation == -1) {
				throw new Exception("There is no a_Normal attribute in shader");
			}
		}
		if (hasTextCoord) { //glsl has Texture coord attribute
			texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoord");
			if (texCoordLocation == -1) {
				throw new Exception("There is no a_TexCoord attribute in shader");
			}
		}
	}
	
}
