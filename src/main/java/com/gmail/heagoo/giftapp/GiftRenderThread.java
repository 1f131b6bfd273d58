package com.gmail.heagoo.giftapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * The thread where we draw our gift picture.
 * This thread runs in background.
 * 
 */
public final class GiftRenderThread extends Thread implements View.OnTouchListener 
{

	/** The bitmap of background picture */
	private Bitmap background;

	/** The scaled background image */
	private Bitmap scaledBackground;
	
	/** The border of gift */
	private Drawable border;
	
	/** The pictures in three gift boxes */
	private Drawable picDrawables[] = new Drawable[3];
	
	/**
	 * Also used as the lock around lockCanvas and unlockCanvasAndPost.
	 */
	private SurfaceHolder holder;
	private Context context;
	
	/** whether the thread is running */
	private volatile boolean running = false;

	/** lifecycle - paused */
	private boolean paused = false;

	/** The gift package */
	private GiftSprite[] sprites = new GiftSprite[3];
	
	/** animation of balloons */
	private BalloonAnimation balloons;
	
	/** Whether there is a balloon animation at all */
	private boolean hasBalloons;
	
	private int height = 0;
	private int width = 0;
	
	
	public GiftRenderThread(SurfaceHolder holder, Context context, Handler handler) 
	{
		this.holder = holder;
		this.context = context;
		
		Resources res = context.getResources();
		/* load background image as a Bitmap instance */
		this.background = BitmapFactory.decodeResource(res, R.drawable.gift_bg2);
		
		// load snow image
		res.getDrawable(R.drawable.snow);

		// load border image
		this.border = res.getDrawable(R.drawable.gift_border);
		
		// load three picture images
		this.picDrawables[0] = res.getDrawable(R.drawable.gift_pic1);
		this.picDrawables[1] = res.getDrawable(R.drawable.gift_pic2);
		this.picDrawables[2] = res.getDrawable(R.drawable.gift_pic3);

		// the "control" asset starting with '1' enables the balloons
		try {
			InputStream in = context.getAssets().open("control");
			if (in.read() == '1')
			{
				hasBalloons = true;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** Sleep for a while */
	private static void sleepFor(long ms) 
	{
		try 
		{
			Thread.sleep(ms);
		} 
		catch (InterruptedException e) 
		{
			// do nothing
		}
	}
	
	/** Draw the whole frame */
	private void drawFrame(Canvas canvas) 
	{
		Rect scalePicRect = new Rect();

		// draw background
		scalePicRect.set(0, 0, width, height);
		// Requires run() to have set scaledBackground; drawFrame is only called after that setup.
		canvas.drawBitmap(this.scaledBackground, null, scalePicRect, null);
		
		if (hasBalloons)
		{
			balloons.draw(canvas);
		}
		
        // draw gift packages
		for (int i=0; i<sprites.length; ++i)
		{
			sprites[i].draw(canvas);
		}
	}

	public final void setPaused(boolean paused) 
	{
		this.paused = paused;
	}
	
	public final void setRunning(boolean running) 
	{
		this.running = running;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) 
	{
		float x = event.getX();
		float y = event.getY();
		
		// Only the press is handled, and only once the first frame has set up the boxes; returning
		// false leaves the event to other listeners.
		if (event.getAction() == MotionEvent.ACTION_DOWN && sprites[sprites.length - 1] != null) 
		{
			boolean touched = false;
			// check whether the touch-point is gift or balloon
			for (int i=0; i<sprites.length; ++i)
			{
				touched = sprites[i].hitTest(x, y);
				if (touched) 
				{// Only one window can be opened
					// Opening one box closes the other two; the hit box toggles, so it may itself
					// close.
					switch (i) 
					{
				          case 0: sprites[1].opened = false; sprites[2].opened = false; break;
				          case 1: sprites[0].opened = false; sprites[2].opened = false; break;
				          case 2: sprites[0].opened = false; sprites[1].opened = false; break;
					}
					break;
				}
			}
			// Balloons get the touch only when no gift box took it.
			if (hasBalloons && !touched)
			{
				balloons.hitTest(x, y);
			}
		}
		return false;
	}

	
	/** Main functions: draw the frame periodically */
	@Override
	public final void run() 
	{
		while (running) 
		{
			Canvas canvas = null;
			
			// draw the frame in this synchronized block.
			synchronized (holder) 
			{
				canvas = holder.lockCanvas(null);
				if (canvas != null) 
				{
					if (!paused) 
					{
						// Setup waits for the first canvas because the sizes are unknown before
						// then; width 0 marks it as not done.
						if (this.width == 0) 
						{
							this.width = canvas.getWidth();
							this.height = canvas.getHeight();
							// Balloon art is taken as 375 px; e.g. height 800 gives y = (800 -
							// 300) / 2 = 250.
							int balloonDimension = 375; // hard-coded
							if (hasBalloons)
							{
								this.balloons = new BalloonAnimation(context, 
										new int[]{
										    R.drawable.ballon_0, R.drawable.ballon_1, R.drawable.ballon_2,
											R.drawable.ballon_3, R.drawable.ballon_4, R.drawable.ballon_5,
											R.drawable.ballon_6, R.drawable.ballon_7, R.drawable.ballon_8,
											R.drawable.ballon_9, R.drawable.ballon_10,
									}, this.width - balloonDimension, (this.height - balloonDimension*4/5)/2);
							}
							
							// Scale the background image to the canvas dimensions
							Bitmap bitmapOrg = this.background;
							Bitmap bitmapNew = bitmapOrg;
							int newWidth = this.width;
							int newHeight = this.height;

						    // get the original bitmap dimension
							int bmpW = bitmapOrg.getWidth();
						    int bmpH = bitmapOrg.getHeight();
						    
						    if (bmpW != newWidth || bmpH != newHeight) // need to scale
						    {
						        float scaleW = ((float) newWidth) / bmpW;
						        float scaleH = ((float) newHeight) / bmpH;
	
						        // create a matrix transformer
						        Matrix matrix = new Matrix();
	
						        // resize the bit map
						        matrix.postScale(scaleW, scaleH);
	
						        bitmapNew = Bitmap.createBitmap(bitmapOrg, 0, 0, bmpW, bmpH, matrix, true);
						        if (bitmapNew == null)
						        {
						        	bitmapNew = bitmapOrg;
						        }
						     }
							this.scaledBackground = bitmapNew;
							
							// The Y location of first gift package.
							int giftY = (this.height - border.getIntrinsicHeight() * picDrawables.length)
								/ (picDrawables.length + 1);
							int offsetY = giftY;
							
							// init the gift package
							for (int i=0; i<picDrawables.length; ++i)
							{
								// The border Drawable is shared by all sprites, so each draw
								// resets its bounds.
								sprites[i] = new GiftSprite(border, picDrawables[i], this.width, this.height, 20, offsetY);
								offsetY += border.getIntrinsicHeight() + giftY;
							}
						}
						
						// Trigger the balloons animation
						if (hasBalloons)
						{
							balloons.advance();
						}
						
						for (int i=0; i<picDrawables.length; ++i)
						{
							sprites[i].update();
						}

						this.drawFrame(canvas);
						this.holder.unlockCanvasAndPost(canvas);
					} 
					else 
					{
						// if paused, unlock the holder and sleep for a while
						this.holder.unlockCanvasAndPost(canvas);
						GiftRenderThread.sleepFor(20);
					}
				}
			}
			
			// sleep between frames; retry at once if no canvas was available
			if (canvas != null) 
			{
				GiftRenderThread.sleepFor(20);
			}
		}
	}
}
