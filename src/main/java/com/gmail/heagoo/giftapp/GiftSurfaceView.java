package com.gmail.heagoo.giftapp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hosts the gift render thread; the thread's run loop is bound to this surface's lifetime.
 */
public class GiftSurfaceView extends SurfaceView implements SurfaceHolder.Callback 
{
	private Context context;

	/** The thread that draw the gift picture */
	private GiftRenderThread renderThread;
		
	public GiftSurfaceView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		
		createRenderThread();
		
		// The render thread handles touches itself and always returns false from onTouch.
		setOnTouchListener(renderThread);
		setFocusable(true);
	}

	/**
	 * Registers this view as holder callback and builds a fresh thread; called again when the old
	 * one has terminated.
	 */
	private void createRenderThread() 
	{
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		renderThread = new GiftRenderThread(holder, context, new GiftMessageHandler(this));			
	}

	public final GiftRenderThread getRenderThread() 
	{
		return renderThread;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		// do nothing
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d("DEBUG", "surfaceCreated enter, thread=" + renderThread);
		
		// a finished thread cannot be restarted, so create a new one
		if (renderThread.getState().equals(Thread.State.TERMINATED)) 
		{
			createRenderThread();
	        // The new thread must also replace the old touch listener, or touches reach a dead
	        // thread's sprites.
	        setOnTouchListener(renderThread);
		}
		
		// start the render thread now that the surface exists
		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.d("DEBUG", "surfaceDestroyed enter, thread=" + renderThread);
		
		// Tell the thread to shut down and wait for it to finish.
		boolean retry = true;
		// Clearing the flag first lets run() exit its loop so join() can return.
		renderThread.setRunning(false);
		// Interrupts are swallowed; the surface must not be released while the thread may still
		// draw on it.
		while (retry) 
		{
			try 
			{
				renderThread.join();
				retry = false;
			} 
			catch (InterruptedException e) 
			{
				// we will try it again and again...
			}
		}
		
		Log.d("DEBUG", "surfaceDestroyed exit");
	}
}
