package com.gmail.heagoo.giftapp;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * One gift box: a fixed border plus a picture that grows from inside the border to the canvas
 * centre when opened.
 */
public class GiftSprite 
{

	/** 
	 * Time of the last click, used as the start of the opening animation.
	 */
	private long startTime = 0;

	/** The border of our gift */
	private Drawable frame;

	/** The picture inside the gift */
	private Drawable pic;
	
	/** border image location, width and height */
	private int frameWidth, frameHeight;
	private int frameX, frameY;
	
	/** initial width and height */
	private int startWidth, startHeight;

	/** the picture width and height */
	private int picWidth, picHeight;
	
	/** initial x, y of the picture */
	private int startX, startY;
	
	/** target x, y of the picture */
	private int targetX, targetY;
	
	/** current x, y, width, height of the picture */
	private int curX, curY, curWidth, curHeight;

	/** whether the current status is "open" or "closed" */
	boolean opened = false;
	
	
	public GiftSprite(Drawable frame, Drawable pic, int canvasWidth, int canvasHeight, int x, int y) 
	{
		this.frame = frame;
		this.pic = pic;
		
		// initial border status
		frameWidth = frame.getIntrinsicWidth();
		frameHeight = frame.getIntrinsicHeight();
		frameX = x;
		frameY = y;
		
		// Starts the picture 2 px inside each edge of the border, so 4 px narrower and shorter.
		startWidth = frameWidth-4;
		startHeight = frameHeight-4;

		
		// pic status
		picWidth = pic.getIntrinsicWidth();
		picHeight = pic.getIntrinsicHeight();
		
		startX = frameX+2;
		startY = frameY+2;
		
		// Centre position; e.g. canvas 480 wide and picture 200 wide gives targetX 140.
		targetX = (canvasWidth - picWidth)/2;
		targetY = (canvasHeight - picHeight)/2;
	}
	
	/**
	 * Recomputes the picture rectangle from time since the last toggle; the opening lasts 1024 ms.
	 */
	public final void update() 
	{
		long elapsedTime = System.currentTimeMillis() - startTime;
		
		if (!opened)                           // gift closed
		{
			curX = startX;
			curY = startY;
			curWidth = startWidth;
			curHeight = startHeight;
		} 
		else if (elapsedTime >= 1024)          // open done
		{
			curWidth = picWidth;
			curHeight = picHeight;
			curX = targetX;
			curY = targetY;
		} 	
		else                                   // opening
		{
			float p = elapsedTime/1024f;
			// Size grows quadratically while position moves linearly; at p = 0.5 size is 25% of
			// the way and position 50%.
			float steppedP = p*p;
		
			// gradually expand the pic size
			curWidth = startWidth + (int)((picWidth-startWidth)*steppedP);
			curHeight = startHeight + (int)((picHeight-startHeight)*steppedP);
			
			// gradually move to the final position
			curX = startX+(int)((targetX-startX)*p);
			curY = startY+(int)((targetY-startY)*p);
		}
	}

	public final void draw(Canvas canvas) 
	{
		// draw the gift package border
		frame.setBounds(frameX, frameY, frameX+frameWidth, frameY+frameHeight);		
		frame.draw(canvas);
		
		// draw the current pic frame status
		pic.setBounds(curX, curY, curX+curWidth, curY+curHeight);
		pic.draw(canvas);
	}

	/**
	 * Check whether point (x, y) is in gift package border.
	 * A hit toggles the open state.
	 * @param x touch x
	 * @param y touch y
	 * @return whether the point is inside the border
	 */
	public final boolean hitTest(float x, float y) 
	{
		int ix = (int)x;
		int iy = (int)y;
		// Edges count as inside, since the comparisons are strict.
		if (ix < frameX || ix > frameX + frameWidth ||
		    iy < frameY || iy > frameY + frameHeight)
		{
			// not in border
			return false;
		}
		
		// in border
		opened = !opened;
		startTime = System.currentTimeMillis();
		return true;
	}	
}
