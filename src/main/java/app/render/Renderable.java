/*
 * Base for drawable objects. Subclasses fill meshes, shader, uniforms and mode, and draw runs
 * prepare, then update, then the shader's draw pass.
 */
package app.render;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public abstract class Renderable {

	protected ArrayList<Mesh> meshes;
	protected ShaderProgram shader;
	protected ArrayList uniforms;
	protected int mode;
	
	public Renderable(){
		meshes = new ArrayList();
		uniforms = new ArrayList();
	}
	
	abstract public void prepare();
	abstract public void update();
	abstract public void load() throws Exception;
	
	public void draw(GL10 gl){
		prepare();
		update();
		shader.draw(gl, mode, meshes, uniforms);
	}
	
	public class Mesh {
		public int textureIds[] = null;
		public ArrayList uniformBuffers;
		/**
		 * ShaderProgram.draw reads slot 0 as the vertex buffer, 1 as the vertex count, 2 as the
		 * index buffer and 3 as the index count, with 0 meaning no index buffer.
		 */
		public int bufferIds[] = new int[4];
		
		public Mesh(int textureCount){
			textureIds = new int[textureCount];
			uniformBuffers = new ArrayList();
		}
	}
	
}
