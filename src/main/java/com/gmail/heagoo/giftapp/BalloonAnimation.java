package com.gmail.heagoo.giftapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The balloon animation.
 *
 */
public final class BalloonAnimation 
{

	/** time of the last touch on the balloon */
	private long lastTouchTime = 0;

	/** whether the balloon is touched */
	private boolean touched = false;

	/** time of last animation frame */
	private  long lastFrameTime = 0;

	/** the frame index currently showing */
	private int frameIndex = 0;

	/** the balloon images */
	private Drawable[] frames;
	private int[] frameWidths;
	private int[] frameHeights;
	
	/** the x,y to draw the animation */
	private int x, y;
	
	public BalloonAnimation(Context context, int[] frameIDs, int x, int y) 
	{
		this.x = x;
		this.y = y;
		
		// get images used for animation
		this.frames = new Drawable[frameIDs.length];
		this.frameWidths = new int[frameIDs.length];
		this.frameHeights = new int[frameIDs.length];
		for (int i=0; i<frameIDs.length; ++i) 
		{
			Drawable d = context.getResources().getDrawable(frameIDs[i]);
			frames[i] = d;
			frameWidths[i] = d.getIntrinsicWidth();
			frameHeights[i] = d.getIntrinsicHeight();
		}
	}
	
	public final void advance() 
	{
		// Currently 200 millisecond each frame
		long now = System.currentTimeMillis();
		
		// No touch in the last 5 seconds: go back to the first frame.
		if (now - lastTouchTime > 5000)
		{
			frameIndex = 0;
			return;
		}
		
		if (now - lastFrameTime >= 200) 
		{   
			// Reach last frame, then return to first one.
			if (frameIndex >= frames.length-1) 
			{
				if (this.touched)
					frameIndex = 0;
			} else
			{
				frameIndex++;
				// Clearing here means only a touch arriving after the last advance triggers a
				// restart.
				touched = false;
			}
			
			lastFrameTime = now;
		}
	}

	public final void draw(Canvas canvas) 
	{
		Drawable currentFrame = frames[frameIndex];
		currentFrame.setBounds(x, y, x+frameWidths[frameIndex], y+frameHeights[frameIndex]);
		currentFrame.draw(canvas);
	}

	/**
	 * Check whether point (touchX, touchY) is on the first balloon image.
	 * @param touchX touch x
	 * @param touchY touch y
	 * @return whether the point is on image
	 */
	public final boolean hitTest(float touchX, float touchY) 
	{
		// Only the first frame's size is tested, whatever frame is showing.
		if (touchX >= x && touchY >= y &&
				touchX <= x +frameWidths[0] && touchY <= y + frameHeights[0]) 
		{
			this.lastTouchTime = System.currentTimeMillis();
			touched = true;
			return true;
		}
		return false;
	}
}
