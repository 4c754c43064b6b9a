package com.evvelio.unitysdk;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The surface the click page is shown on: the inside of a vertical cylinder segment around the
 * viewer, straight ahead (-z) and centred at eye height, textured with the page's external
 * texture.
 */
public class WebViewCylinder {

	static final float RADIUS = 8f;
	static final float ARC = (float) (Math.PI / 2); // angle the segment spans around the viewer
	static final float HEIGHT = 6f;
	static final int SEGMENTS = 32;
	// x, y, z then u, v for each vertex
	private static final int STRIDE = 5 * 4;

	private final FloatBuffer vertices;
	private int program, positionParam, textureCoordinatesParam, mvpParam, textureMatrixParam,
			textureParam;

	/**
	 * Only u and v are supplied; GL fills z with 0 and w with 1, so the texture matrix's
	 * translation applies.
	 */
	private final String vertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
			"uniform mat4 uTextureMatrix;" +
			"attribute vec4 aPosition;" +
			"attribute vec4 aTextureCoordinates;" +
			"varying vec2 vTextureCoordinates;" +
			"void main() {" +
			"  gl_Position = uMVPMatrix * aPosition;" +
			"  vTextureCoordinates = (uTextureMatrix * aTextureCoordinates).xy;" +
			"}";
	/**
	 * The #extension directive ends at its newline; the other lines need none.
	 */
	private final String fragmentShaderCode =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;" +
			"uniform samplerExternalOES uTexture;" +
			"varying vec2 vTextureCoordinates;" +
			"void main() {" +
			"  gl_FragColor = texture2D(uTexture, vTextureCoordinates);" +
			"}";

	// a triangle strip along the arc, top then bottom vertex at each step, the page's left edge on
	// the viewer's left
	public WebViewCylinder() {
		// (32 + 1) steps × 2 vertices × 5 floats = 330 floats.
		float[] mesh = new float[(SEGMENTS + 1) * 2 * 5];
		int k = 0;
		for (int i = 0; i <= SEGMENTS; i++) {
			float u = (float) i / SEGMENTS;
			// Runs from -ARC/2 to ARC/2, here -45 to 45 degrees; angle 0 lands at (0, y, -8),
			// straight ahead.
			double angle = (u - 0.5f) * ARC;
			for (int bottom = 0; bottom < 2; bottom++) {
				mesh[k++] = (float) (RADIUS * Math.sin(angle));
				mesh[k++] = bottom == 0 ? HEIGHT / 2 : -HEIGHT / 2;
				mesh[k++] = (float) (-RADIUS * Math.cos(angle));
				mesh[k++] = u;
				// a SurfaceTexture image has t = 1 at its top row
				mesh[k++] = 1 - bottom;
			}
		}
		// GL reads vertex data outside the Java heap, so the buffer is direct and in native byte
		// order.
		vertices = ByteBuffer.allocateDirect(mesh.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		vertices.put(mesh).position(0);
	}

	// the page's width over its height: the arc length over the cylinder's height
	public float getWidthHeightRatio() {
		// 8 × π/2 / 6 ≈ 2.09, so a page 1024 pixels wide is about 489 pixels high.
		return RADIUS * ARC / HEIGHT;
	}

	// needs a current GL context
	public void onCreate() {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program,
				OpenGLHelper.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
		GLES20.glAttachShader(program,
				OpenGLHelper.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
		GLES20.glLinkProgram(program);
		positionParam = GLES20.glGetAttribLocation(program, "aPosition");
		textureCoordinatesParam = GLES20.glGetAttribLocation(program, "aTextureCoordinates");
		mvpParam = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		textureMatrixParam = GLES20.glGetUniformLocation(program, "uTextureMatrix");
		textureParam = GLES20.glGetUniformLocation(program, "uTexture");
	}

	public void draw(float[] mvpMatrix, float[] textureMatrix, int texture) {
		GLES20.glUseProgram(program);
		GLES20.glEnableVertexAttribArray(positionParam);
		GLES20.glEnableVertexAttribArray(textureCoordinatesParam);
		vertices.position(0);
		GLES20.glVertexAttribPointer(positionParam, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
		// Texture coordinates start 3 floats into each vertex.
		vertices.position(3);
		GLES20.glVertexAttribPointer(textureCoordinatesParam, 2, GLES20.GL_FLOAT, false, STRIDE,
				vertices);
		GLES20.glUniformMatrix4fv(mvpParam, 1, false, mvpMatrix, 0);
		GLES20.glUniformMatrix4fv(textureMatrixParam, 1, false, textureMatrix, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		GLES20.glUniform1i(textureParam, 0);
		// 33 steps × 2 vertices = 66 vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (SEGMENTS + 1) * 2);
		GLES20.glDisableVertexAttribArray(positionParam);
		GLES20.glDisableVertexAttribArray(textureCoordinatesParam);
	}
}
