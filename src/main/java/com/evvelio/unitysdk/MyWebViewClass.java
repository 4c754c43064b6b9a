package com.evvelio.unitysdk;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that draws into a canvas supplied by WebViewActivity instead of the screen;
 * webViewActivity must be set via setWebViewActivity before the first draw.
 */
public class MyWebViewClass extends WebView {

	private int scrollSpeedY=0;
	private int scrollSpeedX=0;
	
	public Handler handler = new Handler();
	public WebViewActivity webViewActivity;
	
	
	public void setWebViewActivity(WebViewActivity activity){
		this.webViewActivity=activity;
	}
	public MyWebViewClass(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	}

	public MyWebViewClass(Context context, AttributeSet attrs) {
	    super(context, attrs);

	}
	public MyWebViewClass(Context context) {
	    super(context);

	}
	@Override
	public void draw(Canvas nativeCanvas) {
	
	Canvas browserCanvas = webViewActivity.onDrawViewBegin();
	if (browserCanvas != null) {
		// Separate x and y scale factors stretch the page to fill the target canvas, e.g. 1024/512
		// = 2.0 wide and 512/1024 = 0.5 high.
		float scalew = (float)browserCanvas.getWidth() / nativeCanvas.getWidth();
		float scaleh = (float)browserCanvas.getHeight() / nativeCanvas.getHeight();
		//always fill the whole area regardless of aspect ratio
		browserCanvas.scale( scalew, scaleh);
		//offset by the current scroll position
		browserCanvas.translate(-this.getScrollX(), -this.getScrollY());
		super.draw(browserCanvas);
		}
	
		// Called even when no canvas was given, so begin and end stay paired.
		webViewActivity.onDrawViewEnd();
	}
	
	  public void doUpdate(){
	    	
	    	  
	          ViewGroup.LayoutParams params = getLayoutParams();
	          // Height comes from the fixed texture width divided by the width/height ratio, e.g.
	          // 1024 / 2.0 = 512.
	          int textureHeight = (int) (WebViewActivity.DEFAULT_TEXTURE_WIDTH / webViewActivity.webViewCylinder.getWidthHeightRatio());
	          params.height = textureHeight;
	          params.width = WebViewActivity.DEFAULT_TEXTURE_WIDTH;
	         
	          setLayoutParams(params);
	      
	    	 
	    }


}
