/*
 * Builds a flat four-vertex quad for OpenGL ES 1.0 and draws it as a triangle strip with one
 * texture. changeSquare and changeTextureCoordinates rewrite the float arrays, and init copies
 * them into native-order direct buffers that draw hands to GL, so the buffers reflect a change
 * only after init runs.
 */
package net.cynelin.pagecurl;

import android.graphics.PointF;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A two-dimensional square for use as a drawn object in OpenGL ES 1.0.
 */
class Square {

	/** The vertices of the square (x, y, z) */
	private float vertices[] = { -1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f,
			-1.0f, 0.0f, 1.0f, 1.0f, 0.0f };
	/** The initial texture coordinates (u, v) */
	private float textureCoordinates[] = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
			1.0f, 1.0f, 0.0f, };
	/** The buffer holding the vertices */
	private FloatBuffer vertexBuffer;
	/** The buffer holding the texture coordinates */
	private FloatBuffer textureBuffer;


	public Square() {
		// Setup the vertex buffer
		init();
	}
	
	public Square(PointF rec, float widthFactor, float heightFactor) {
        // The rec constructors center the quad on the origin, e.g. rec (2,4) gives corners (-1,-2)
        // and (1,2) before scaling.
        PointF min = new PointF(rec.x*(-0.5f), rec.y*(-0.5f));
        PointF max = new PointF(rec.x*0.5f, rec.y*0.5f);
        changeSquare(min, max, widthFactor, heightFactor);
	}
	
	public Square(PointF min, PointF max, float widthFactor, float heightFactor) {
		changeSquare(min, max, widthFactor, heightFactor);
		init();
	}
	
	public Square(PointF rec, PointF texMin, PointF texMax, float widthFactor, float heightFactor) {
        PointF min = new PointF(rec.x*(-0.5f), rec.y*(-0.5f));
        PointF max = new PointF(rec.x*0.5f, rec.y*0.5f);
        changeSquare(min, max, widthFactor, heightFactor);
        changeTextureCoordinates(texMin, texMax);
	}
	
	public Square(PointF min, PointF max, PointF texMin, PointF texMax,  float widthFactor, float heightFactor) {
		changeSquare(min, max, widthFactor, heightFactor);
		changeTextureCoordinates(texMin, texMax);
		init();
	}

	
	public void changeSquare(PointF rec, float widthFactor, float heightFactor){
        PointF min = new PointF(rec.x*(-0.5f), rec.y*(-0.5f));
        PointF max = new PointF(rec.x*0.5f, rec.y*0.5f);
        changeSquare(min, max, widthFactor, heightFactor);
	}
	
	/**
	 * Vertex order is (min,min), (min,max), (max,min), (max,max), so the strip forms two
	 * triangles; x is scaled by widthFactor and y by heightFactor.
	 */
	public void changeSquare(PointF min, PointF max, float widthFactor, float heightFactor){
		vertices = new float[4 * 3];
		vertices[0] = min.x*widthFactor;
		vertices[1] = min.y*heightFactor;
		vertices[2] = 0.0f;
		vertices[3] = min.x*widthFactor;
		vertices[4] = max.y*heightFactor;
		vertices[5] = 0.0f;
		vertices[6] = max.x*widthFactor;
		vertices[7] = min.y*heightFactor;
		vertices[8] = 0.0f;
		vertices[9] = max.x*widthFactor;
		vertices[10] = max.y*heightFactor;
		vertices[11] = 0.0f;
		init();
	}
	
	/**
	 * Each vertex gets its texture point in the same order, with v flipped: the vertices at min y
	 * get texMax.y and those at max y get texMin.y.
	 */
	public void changeTextureCoordinates(PointF texMin, PointF texMax){
		textureCoordinates = new float[4 * 2];
		textureCoordinates[0] = texMin.x;
		textureCoordinates[1] = texMax.y;
		textureCoordinates[2] = texMin.x;
		textureCoordinates[3] = texMin.y;
		textureCoordinates[4] = texMax.x;
		textureCoordinates[5] = texMax.y;
		textureCoordinates[6] = texMax.x;
		textureCoordinates[7] = texMin.y;
		init();
	}
	
	/**
	 * New buffers are allocated on each call so the arrays are copied in full; position is reset
	 * to 0 so GL reads from the first value.
	 */
	private void init(){
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer vertexByteBuffer = ByteBuffer
				.allocateDirect(vertices.length * 4);
		// Native byte order is needed because GL reads the buffer memory directly.
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);

		// Setup the texture-buffer
		ByteBuffer texByteBuffer = ByteBuffer
				.allocateDirect(textureCoordinates.length * 4);
		texByteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = texByteBuffer.asFloatBuffer();
		textureBuffer.put(textureCoordinates);
		((Buffer) textureBuffer).position(0);
	}

	public void draw(GL10 gl, int textureId) {

		// Enabled texture
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		// Enable vertex and texture coordinate arrays
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Point to our buffers
		gl.glFrontFace(GL10.GL_CW);
		// Three floats per vertex and two per texture point, tightly packed with stride 0.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

		// Draw the vertices as triangle strip
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

		//Disable the client state before leaving
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Client states and texturing are turned off again so later drawing does not inherit them.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	public float getWidth() {
		// Width and height are read from the scaled vertices, e.g. rec (2,4) with factors 0.5 and
		// 1 gives width 1 and height 4.
		return vertices[6] - vertices[0];
	}

	public float getHeight() {
		return vertices[4] - vertices[1];
	}
}
