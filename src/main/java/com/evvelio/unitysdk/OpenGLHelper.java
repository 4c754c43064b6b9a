package com.evvelio.unitysdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Shader and texture loading shared by the GL parts of the click view. Both need a current GL
 * context.
 */
public class OpenGLHelper {

	// creates a shader of the given type (vertex or fragment) and compiles the code into it
	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	// decodes the image resource unscaled and loads it into a new 2D texture, returning its handle
	public static int loadTexture(Context context, int resourceId) {
		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this the bitmap is scaled by screen density against the resource's folder,
		// changing the texture's size.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		// The default minifying filter needs mipmaps, and without them the texture would be
		// incomplete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL keeps its own copy of the pixels after the upload.
		bitmap.recycle();
		return handle[0];
	}
}
