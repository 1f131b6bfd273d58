/*
 * A Handler whose constructor ignores the view passed in and whose message handling does nothing.
 */
package com.gmail.heagoo.giftapp;

import android.os.Handler;
import android.os.Message;

final class GiftMessageHandler extends Handler 
{
	GiftMessageHandler(GiftSurfaceView surfaceView) 
	{
	}
	
	@Override
	public final void handleMessage(Message msg) 
	{

	}
}
