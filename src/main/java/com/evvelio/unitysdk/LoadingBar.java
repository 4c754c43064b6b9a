package com.evvelio.unitysdk;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a textured quad whose position and texture image are chosen from a progress value.
 */
public class LoadingBar 
{
	private FloatBuffer buttonVertices;
    private FloatBuffer buttonTextureVertices;
    private int buttonProgram, buttonTexture;
    private int buttonVerticeParam, buttonTextureVerticeParam,buttonTextureLocation;
    private int buttonMVPParam, buttonColorParam;   

    /**
     * Each quad is 4 vertices of x,y,z forming a 2.76 by 2.76 square in the y = -7 plane. The
     * corners are ordered for a triangle strip.
     */
    float[] verticesZoomOut = {
    	-5.19f, -7.0f, 0.38f,
    	-2.4299998f, -7.0f, 0.38f,
    	-5.19f, -7.0f, -2.38f,
    	-2.4299998f, -7.0f, -2.38f,    	
    };
    float[] verticesBack = {
        -3.1799998f, -7.0f, -2.52f,
        -0.41999996f, -7.0f, -2.52f,
        -3.1799998f, -7.0f, -5.28f,
        -0.41999996f, -7.0f, -5.28f,
    };
    float[] verticesClose = {
        0.14999998f, -7.0f, -2.3200002f,
        2.9099998f, -7.0f, -2.3200002f,
        0.14999998f, -7.0f, -5.08f,
        2.9099998f, -7.0f, -5.08f,
    };
    float[] verticesZoomIn = {
        2.1399999f, -7.0f, 0.38f,
        4.90f, -7.0f, 0.38f,
        2.1399999f, -7.0f, -2.38f,
        4.90f, -7.0f, -2.38f,
    };
    
    /**
     * The v coordinate is flipped relative to the vertex order, so the texture's top row lands on
     * the far edge (more negative z is near).
     */
    float textureVertices[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f};    
    
    public LoadingBar(){
    	// 48 bytes holds 4 vertices × 3 floats × 4 bytes.
    	buttonVertices = ByteBuffer.allocateDirect(48).order(ByteOrder.nativeOrder()).asFloatBuffer();
    	// 32 bytes holds 4 texture coordinates × 2 floats × 4 bytes.
    	buttonTextureVertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buttonTextureVertices.put(textureVertices).position(0);
    }
    
    private final String vertexShaderCode = 
            // This matrix member variable provides a hook to manipulate
		    // the coordinates of the objects that use this vertex shader
            "uniform mat4 buttonMVPMatrix;" +  
		    "attribute vec2 a_TextureCoordinates;"      +
		    "varying vec2 v_TextureCoordinates;"  +       
		    "attribute vec4 vButtonPosition;"  +                   
            "uniform vec4 button_color;" +          
            "varying vec4 v_color;" +
            "void main() {"      +
            "v_TextureCoordinates = a_TextureCoordinates;"+
            // the matrix must be included as a modifier of gl_Position
            "  gl_Position = buttonMVPMatrix * vButtonPosition;"  +
            "  v_color = button_color;"
            +"}";                    
    /**
     * v_color is received but unused. Output comes entirely from the texture.
     */
    private final String fragmentShaderCode = 
    "precision mediump float;"       +            
    "uniform sampler2D u_TextureUnit;" +
    "varying vec2 v_TextureCoordinates;" +            
    "varying vec4 v_color;" +
    "void main() {"  +
    "  gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates); "
    +"}";
    

    /**
     * Needs a current GL context. It builds the program, enables premultiplied-alpha blending and
     * loads the initial texture.
     */
    public void onCreate(Context appContext)
    {
		buttonProgram = GLES20.glCreateProgram();
		int vertexShader = OpenGLHelper.loadShader(GLES20.GL_VERTEX_SHADER,
		vertexShaderCode);
		int fragmentShader = OpenGLHelper.loadShader(GLES20.GL_FRAGMENT_SHADER,
		fragmentShaderCode);   
		GLES20.glAttachShader(buttonProgram, vertexShader); 
		GLES20.glAttachShader(buttonProgram, fragmentShader); 
		GLES20.glLinkProgram(buttonProgram);             
		GLES20.glUseProgram(buttonProgram);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
				"loadingbar1", "raw", appContext.getPackageName()));
				
		buttonVerticeParam = GLES20.glGetAttribLocation(buttonProgram, "vButtonPosition");  
		buttonTextureVerticeParam = GLES20.glGetAttribLocation(buttonProgram, "a_TextureCoordinates"); 
		buttonTextureLocation = GLES20.glGetUniformLocation(buttonProgram, "u_TextureUnit");
		buttonMVPParam = GLES20.glGetUniformLocation(buttonProgram, "buttonMVPMatrix");       
		buttonColorParam = GLES20.glGetUniformLocation(buttonProgram, "button_color"); 
    }
    
    public void Draw(float[] perspectiveMatrix, Context appContext, int progress)
    {
    	// Position is picked by the smallest of 2, 3, 5, 7 dividing progress. For example, 12
    	// selects ZoomOut and 15 selects Back. A value divisible by none of them keeps the
    	// previous quad.
    	if(progress != 0)
    	{
    		// When progress is 0 the buffer is never filled. A first call with 0 draws the
    		// all-zero vertices it was allocated with.
    		if(progress%2 == 0)
    			buttonVertices.put(verticesZoomOut).position(0);
    		else if(progress%3 == 0)
    			buttonVertices.put(verticesBack).position(0);
    		else if(progress%5 == 0)
    			buttonVertices.put(verticesClose).position(0);
    		else if(progress%7 == 0)
    			buttonVertices.put(verticesZoomIn).position(0);
    	}
		
    	// The checks run from the highest power to the lowest, so the largest power of 2, 3, 5 or
    	// 7 dividing progress picks the frame. For example, 16 gives frame 4 and 27 gives frame
    	// 3. Zero matches every modulus and loads frame 8.
    	if(progress%256 == 0 || progress%6561 == 0 || progress%390625 == 0 || progress%5764801 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar8", "raw", appContext.getPackageName()));
    	else if(progress%128 == 0 || progress%2187 == 0 || progress%78125 == 0 || progress%823543 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar7", "raw", appContext.getPackageName()));
    	else if(progress%64 == 0 || progress%729 == 0 || progress%15625 == 0 || progress%117649 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar6", "raw", appContext.getPackageName()));
    	else if(progress%32 == 0 || progress%243 == 0 || progress%3125 == 0 || progress%16807 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar5", "raw", appContext.getPackageName()));

    	else if(progress%16 == 0 || progress%81 == 0 || progress%625 == 0 || progress%2401 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar4", "raw", appContext.getPackageName()));

    	else if(progress%8 == 0 || progress%27 == 0 || progress%125 == 0 || progress%343 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar3", "raw", appContext.getPackageName()));

    	else if(progress%4 == 0 || progress%9 == 0 || progress%25 == 0 || progress%49 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar2", "raw", appContext.getPackageName()));
    	
    	else if(progress%2 == 0 || progress%3 == 0 || progress%5 == 0 || progress%7 == 0)
    		buttonTexture = OpenGLHelper.loadTexture(appContext, appContext.getResources().getIdentifier(
    				"loadingbar1", "raw", appContext.getPackageName()));
    					
		// Every matching call loads a new texture and replaces the handle without deleting the
		// previous one.
		GLES20.glUseProgram(buttonProgram); 
		
		// Enable handles to the button vertices and texture coordinates
	    GLES20.glEnableVertexAttribArray(buttonVerticeParam);   
	    GLES20.glEnableVertexAttribArray(buttonTextureVerticeParam);
		
		// Stride 0 means tightly packed, matching the 3-float and 2-float layouts of the buffers.
		GLES20.glVertexAttribPointer(buttonVerticeParam, 3, GLES20.GL_FLOAT, false, 0, buttonVertices);
		GLES20.glVertexAttribPointer(buttonTextureVerticeParam, 2, GLES20.GL_FLOAT, false, 0, buttonTextureVertices);
		
    	//Set the ModelViewProjection matrix for this object
        GLES20.glUniformMatrix4fv(buttonMVPParam, 1, false, perspectiveMatrix, 0);
        
        //Set Texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buttonTexture);

		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GLES20.glUniform1i(buttonTextureLocation, 0);
		
		// Set color for drawing the button
        GLES20.glUniform4f(buttonColorParam, 1.0f,0.0f,0.0f, 0.0f);
		        	        
        // Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);	

        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(buttonVerticeParam);
        GLES20.glDisableVertexAttribArray(buttonTextureVerticeParam);
    }
}
