/*
 * Shows a video full screen over the Unity activity and tells a Unity object by name when it ends.
 * Init must be called first: on the UI thread it builds a vertical layout holding a VideoView and
 * a black ImageView, wires the completion, touch-skip, error and prepared listeners, and adds the
 * layout to the activity hidden. PlayMovie makes the views visible and sets the path, and the
 * prepared listener then applies the volume and starts playback. Completion, a skip, an error and
 * StopMovie each hide the three views and send the same finish message with empty data. PauseMovie
 * keeps a resume position between its pause call and its resume call.
 */
package com.jaldatra.BhvrMoviePlayerAndroid;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MoviePlayerForUnity {

	/**
	 * Name of the Unity GameObject and of its method that receive the finish message, set once in
	 * the constructor.
	 */
	private String skUnityMoviePlayerName;
	private String skMoviePlayerDidFinished;

	/**
	 * Shared instance created when the class loads, so every caller using it works on the same
	 * views and fields.
	 */
	public static MoviePlayerForUnity instance = new MoviePlayerForUnity();

	private LinearLayout mVideoGroupView;
	private VideoView mVideoView;
	private ImageView blackView;
	private MediaController controller;
	
	/**
	 * Copied in Init and read when the views are built on the UI thread.
	 */
	private static boolean s_SkipOnClick;
	private static boolean s_ShowMediaController;
	/**
	 * Passed as MediaController's second argument, which asks for the fast-forward and rewind
	 * buttons.
	 */
	private static boolean s_ShowMoreControls;
	
	/**
	 * Static because the UI-thread runnable reads it later, so a second PlayMovie before the first
	 * runnable runs makes both use the newer path.
	 */
	private static String s_Path;
	
	private boolean logEnabled;
	
	/**
	 * Milliseconds saved by a pause call and sought by the next resume call.
	 */
	private int videoPosition;
	
	public MoviePlayerForUnity()
	{
		logEnabled = true;

		videoPosition = 0;
		
		skUnityMoviePlayerName = "BhvrMoviePlayer";
		skMoviePlayerDidFinished = "BhvrMoviePlayerDidFinished";
	}

	/**
	 * Flags are set on the caller's thread and the views are built later on the UI thread;
	 * PlayMovie also posts to the UI thread, so when both are called from the same non-UI thread
	 * the posts run in call order and PlayMovie finds the views built. volumeRatio is applied to
	 * both channels by MediaPlayer.setVolume, which expects 0.0 to 1.0.
	 */
	public void Init(boolean enableLog, boolean skipOnClick, boolean showMediaController, boolean showMoreControls, final float volumeRatio)
	{
		Log("MoviePlayerForUnity - Init");

		logEnabled = enableLog;
		s_SkipOnClick = skipOnClick;
		s_ShowMediaController = showMediaController;
		s_ShowMoreControls = showMoreControls;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
	            mVideoGroupView = new LinearLayout(UnityPlayer.currentActivity);
	            
	            blackView = new ImageView(UnityPlayer.currentActivity);
	            
	            blackView.setBackgroundColor(Color.BLACK);
	            
	            mVideoView = new VideoView(UnityPlayer.currentActivity);
	            // Places the video surface above another regular surface in the window, such as
	            // Unity's, so the video is not drawn behind the game.
	            mVideoView.setZOrderMediaOverlay(true);
	            
	            if (s_ShowMediaController)
	            {
	            	controller = new MediaController(UnityPlayer.currentActivity, s_ShowMoreControls);
	            	mVideoView.setMediaController(controller);
	            }
	            
	            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
	            {
	                @Override
	                public void onCompletion(MediaPlayer mp)
	                {
					UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				    {
						public void run()
						{
		                		Log("MoviePlayerForUnity - onCompletion");
		                		
		                		mVideoGroupView.setVisibility(View.GONE);
						        mVideoView.setVisibility(View.GONE);
						        
							    blackView.setVisibility(View.GONE);

							    UnitySendMessage(skUnityMoviePlayerName, skMoviePlayerDidFinished, "");
						}
				    });
	                }
	            });
	            
	            if (s_SkipOnClick)
	            {
				    mVideoView.setOnTouchListener(new View.OnTouchListener()
				    {
				        @Override
				        public boolean onTouch(View v, MotionEvent event)
				        {
				        	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
						    {
								public void run()
								{
				        	    	// Touches in the first 30 ms of playback do nothing, so an
				        	    	// early touch does not end the movie.
				        	    	if (mVideoView.getCurrentPosition() >= 30)
				        	    	{
					            		Log("MoviePlayerForUnity - Click -> Skipping...");
					        			
					        			mVideoView.stopPlayback();
					        			
					        	        mVideoGroupView.setVisibility(View.GONE);
					        	        mVideoView.setVisibility(View.GONE);
					        	        
					        		    blackView.setVisibility(View.GONE);
					        		    
					        		    UnitySendMessage(skUnityMoviePlayerName, skMoviePlayerDidFinished, "");
				        	    	}
				            	}
						    });
				        	// Every touch is consumed, so VideoView's own touch handling never
				        	// runs and the media controller is not toggled by touches while skip
				        	// is on.
				        	return true;
				        } 
				    });
	            }

	            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		    {
		        @Override
		        public boolean onError(MediaPlayer mp, int what, int extra)
		        {
		            Log("MoviePlayerForUnity - ERROR: cannot play video, skipping it.");
					
					mVideoGroupView.setVisibility(View.GONE);
					mVideoView.setVisibility(View.GONE);
					
					blackView.setVisibility(View.GONE);
					
				    UnitySendMessage(skUnityMoviePlayerName, skMoviePlayerDidFinished, "");
					
		            // Returning true marks the error as handled, so MediaPlayer does not also call
		            // the completion listener and the finish message is sent once.
		            return true;
		        } 
		    });

		    // Adds the layout on top of the activity's existing content, filling the screen.
		    UnityPlayer.currentActivity.addContentView(mVideoGroupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		    mVideoGroupView.setOrientation(LinearLayout.VERTICAL);
	            mVideoGroupView.addView(mVideoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	            mVideoGroupView.addView(blackView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // All three views stay hidden until PlayMovie makes them visible.
            mVideoGroupView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.GONE);
            blackView.setVisibility(View.GONE);
            
            // Fires once the path set in PlayMovie is prepared, and again after PauseMovie's
            // resume reopens the video, so playback starts in both cases.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
				@Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                	mediaPlayer.setVolume(volumeRatio, volumeRatio);
                	
		        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			    {
					public void run()
					{
		                Log("MoviePlayerForUnity - starting video...");
		                
		                Log("mVideoView is situated from x=" + mVideoView.getLeft() + " to x=" + mVideoView.getRight() + " and from y=" + mVideoView.getTop() + " to y=" + mVideoView.getBottom() + ".");
		                Log("blackView is situated from x=" + blackView.getLeft() + " to x=" + blackView.getRight() + " and from y=" + blackView.getTop() + " to y=" + blackView.getBottom() + ".");
		                
	    				mVideoView.start();
			        }
			    });
                }
            });

            Log("MoviePlayerForUnity - Ready to start");
		    }
		});
	}

	public void PlayMovie(final String path)
	{
		Log("MoviePlayerForUnity - PlayMovie:" + path);

	    	s_Path = path;
	    	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mVideoGroupView.setVisibility(View.VISIBLE);
				mVideoView.setVisibility(View.VISIBLE);
				
				blackView.setVisibility(View.VISIBLE);
				
				mVideoGroupView.requestFocus();
				
			    Log("MoviePlayerForUnity - Setting permissions for the file...");
			    
				// File.setReadable, setWritable and setExecutable with an owner-only flag need API
				// 9.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
				    File file = new File(s_Path);
			        // Everyone may read the file, as the media player must; only the owner may
			        // write or execute it. The results are ignored, so a failure goes unnoticed.
			        file.setExecutable(true, true);
			        file.setReadable(true, false);
			        file.setWritable(true, true);
			        Log("MoviePlayerForUnity - Setting permissions for the file... Done");
				}
				else
				{
			        Log("MoviePlayerForUnity - Warning! API Level 9 or more is required for this library. Unexpected behaviour may occur.");
				}
			    
			    // Preparation is asynchronous; playback begins only when the prepared listener
			    // runs.
			    mVideoView.setVideoPath(s_Path);
		    }
		});
	}

	public void PauseMovie(final boolean pause)
	{
		// Unity calls this from its own thread, so the VideoView is only touched on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(pause)
				{
			        // For example, 4500 ms becomes 3500 ms, while 600 ms becomes -400 and is
			        // clamped to 0.
			        videoPosition = mVideoView.getCurrentPosition();
	
			        videoPosition = videoPosition - 1000; // one sec before
	    
			        // just in case it's near the beginning
			        if (videoPosition<0)
			        {
			            videoPosition = 0;
			        }
	
			        // suspend releases the player; on resume the seek is kept by VideoView until
			        // the video is prepared again.
			        mVideoView.suspend();
				}
				else
				{
			        mVideoView.seekTo(videoPosition);
			        mVideoView.resume();
				}
		    }
		});
	}

	public void StopMovie()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
	            Log("MoviePlayerForUnity - Asked to stop");
			
				// The finish message below is sent even if no movie was playing.
				mVideoView.stopPlayback();
				
		        mVideoGroupView.setVisibility(View.GONE);
		        mVideoView.setVisibility(View.GONE);
		        
			    blackView.setVisibility(View.GONE);
			    
			    UnitySendMessage(skUnityMoviePlayerName, skMoviePlayerDidFinished, "");
		    }
		});
	}

	//PRIVATE
	private void Log(String data)
	{
		// logEnabled starts true in the constructor, so Init's first log line prints before Init
		// applies enableLog.
		if(logEnabled)
		{
			Log.d("BHVR-MOVIEPLAYER", data);
		}
	}

	private void UnitySendMessage(String objectName, String methodName, String data)
	{
		// Delivers the string to the named method on the named Unity GameObject.
		UnityPlayer.UnitySendMessage(objectName, methodName, data);
	}
}
