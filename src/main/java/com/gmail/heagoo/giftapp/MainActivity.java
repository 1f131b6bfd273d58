/*
 * Hosts the gift drawing surface in a full-screen window without a title bar, and plays a looping
 * background track. The surface view builds its own render thread, which this activity pauses in
 * onPause and unpauses in onResume while stopping and restarting the music alongside it. Each
 * resume also reloads the greeting text from an asset and shows it repeated in red.
 */
package com.gmail.heagoo.giftapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity 
{
	/** The view for rendering gift pictures */
	private GiftSurfaceView surfaceView;
	
	/** background music */
	private MediaPlayer player;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // hide the status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
            WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The no-title request above must be made before the content view is set, or Android
        // rejects it.
        setContentView(R.layout.gift_surface_layout);
        
        surfaceView = findViewById(R.id.gift_surfaceview);
        
        // MediaPlayer.create hands back a player that is already prepared, so it can start without
        // a separate prepare call.
        player = MediaPlayer.create(this, R.raw.birthday);
        player.setLooping(true);

        
        if (savedInstanceState == null) 
        {
            Log.w(getClass().getName(), "SIS is null");            
        } 
        else 
        {
            Log.w(getClass().getName(), "SIS is nonnull");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, the render thread still locks and posts the canvas but sleeps instead of
        // drawing.
        surfaceView.getRenderThread().setPaused(true);
        player.stop();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        surfaceView.getRenderThread().setPaused(false);
        
        // A MediaPlayer must be stopped before prepare is legal again, so the player is first
        // stopped and then prepared before start.
        if (player != null)
            player.stop();
        try {
            player.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.start();
        
        // greeting text
        TextView textGreeting = findViewById(R.id.textGreeting);
        textGreeting.setTextColor(0xffEE0000);
        try {
            InputStream in = getAssets().open("greeting");
            // Only the first 1024 bytes of the greeting asset are read, and only those are decoded.
            byte[] content = new byte[1024];
            int length = in.read(content);
            in.close();
            String greeting = new String(content, 0, length, "utf-8");
            StringBuffer buffer = new StringBuffer();
            // Ten copies of the greeting, each followed by eight spaces, are joined into one long
            // line.
            for (int i=0; i<10; i++)
                buffer.append(greeting + "        ");
            textGreeting.setText(buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
                
        textGreeting.requestFocus();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the player's resources; it cannot be used again after this.
        player.release();
    }
}
