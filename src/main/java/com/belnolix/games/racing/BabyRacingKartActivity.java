/*
 * Runs a full-screen portrait WebView game from the bundled asset main.html, turning phone tilt
 * into JavaScript calls and giving the page a sound and vibration bridge named Android. The sensor
 * listener reads orientation roll and calls keyEventFire and accel in the page. The bridge queues
 * sound keys for a background thread that plays them one at a time on a single MediaPlayer.
 * cleanup silences it, and exit also stops that thread and finishes the activity. Back either
 * steps back in page history with sound off, or exits.
 */
package com.belnolix.games.racing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BabyRacingKartActivity extends Activity {
    
	/**
	 * Shared by the sensor listener, the Back handling and the bridge setup; every game command
	 * goes through loadUrl on it.
	 */
	WebView webview;
	
	/**
	 * Kept as a field so onKeyDown can silence or shut down the same bridge the page uses.
	 */
	JavaScriptInterface jsi;
	
	/**
	 * Kept so onDestroy can unregister this one listener from every sensor it was registered with.
	 */
	SensorEventListener sel;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        

        setContentView(R.layout.main);

        webview = this.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        jsi = new JavaScriptInterface(BabyRacingKartActivity.this);
        // Page scripts reach this object as window.Android.
        webview.addJavascriptInterface(jsi, "Android");
        webview.setWebViewClient(new HelloWebViewClient());
        
        
        // Sends page console output to logcat under the tag MyApplication; returning true marks
        // the message as handled.
        webview.setWebChromeClient(new WebChromeClient() {
        	  public boolean onConsoleMessage(ConsoleMessage cm) {
        	    Log.d("MyApplication", cm.message() + " -- From line "
        	                         + cm.lineNumber() + " of "
        	                         + cm.sourceId() );
        	    return true;
        	  }
        	  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        	    Log.d("MyApplication", message + " -- From line "
        	                         + lineNumber + " of "
        	                         + sourceID);
        	  }
        	});
        
      webview.getSettings().setLoadWithOverviewMode(true);
      webview.getSettings().setUseWideViewPort(false);
      webview.getSettings().setBuiltInZoomControls(false);


      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      
      // make screen bright all the time
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      
      // One listener serves every sensor registered below, but only orientation events change
      // anything.
      sel = new SensorEventListener() {
    	    @Override
    		public void onAccuracyChanged(Sensor sensor, int accuracy) {
    		}

    		// Azimuth and pitch are stored on each orientation event, but only roll decides what
    		// is sent to the page.
    		private float azimuth = 0.0f;
    		private float pitch = 0.0f;
    		private float roll = 0.0f;

    		@Override
    		public void onSensorChanged(SensorEvent event) {
    			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
    				azimuth = event.values[0]; // rotation around Z-axis, which is orthogonal to the phone
    				pitch = event.values[1]; // rotation around X axis (pitch), which goes along phone's main axis through top and bottom
    						                 // negative values when tilted down, towards the user
    				roll = event.values[2];// rotation around Y-axis, which goes left to right along the phone
    				
    				// A roll below -7 sends key 39 on every event and may add a speed level: -8
    				// sends only the key, -12 adds accel(2), -15 or -20 adds accel(3). Exactly -10
    				// sends the key with no accel call.
    				if(roll < -7.0f) {
    					webview.loadUrl("javascript:keyEventFire(39)");
    					if(roll < -10.0f && roll > -15.0f) {
    						webview.loadUrl("javascript:accel(2)");
    					}
    					if(roll <= -15.0f) {
    						webview.loadUrl("javascript:accel(3)");
    					}
    				}

    				// Mirror of the case above with key 37: 8 sends only the key, 12 adds
    				// accel(2), 15 adds accel(3). A roll from -7 to 7 inclusive sends nothing.
    				if(roll > 7.0f) {
    					webview.loadUrl("javascript:keyEventFire(37)");
    					if(roll > 10.0f && roll < 15.0f) {
    						webview.loadUrl("javascript:accel(2)");
    					}
    					if(roll >= 15.0f) {
    						webview.loadUrl("javascript:accel(3)");
    					}
    				}
    			}
    		}
    	}; 
    	
        // Each block fetches the default sensor of one type, reports a missing one to the page
        // through scaleImageX, and registers the shared listener.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

      	if(sensor == null) {
      		webview.loadUrl("javascript:scaleImageX(sensor is null)");
      	}
      	sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_UI);
      
      
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if(sensor == null) {
    		webview.loadUrl("javascript:scaleImageX(sensor is null)");
    	}
      sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
      if(sensor == null) {
    		webview.loadUrl("javascript:scaleImageX(sensor is null)");
    	}
      sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      if(sensor == null) {
    		webview.loadUrl("javascript:scaleImageX(sensor is null)");
    	}
      sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
      if(sensor == null) {
    		webview.loadUrl("javascript:scaleImageX(sensor is null)");
    	}
      sensorManager.registerListener(sel, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      
      // Loaded after the interface and clients are attached, since an added JavaScript interface
      // only becomes visible to pages loaded after the call.
      webview.loadUrl("file:///android_asset/main.html");
      
        
    }
    
    @Override
    protected void onDestroy() {
    	((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sel);
    	super.onDestroy();
    }
    
    private class JavaScriptInterface {
		/**
		 * These keys map to raw sound resources in mediaMap. A key with no mapping still becomes
		 * currentKey but plays nothing.
		 */
		private static final String BLOOP = "BLOOP";
		private static final String BACK = "BACK";
		private static final String CRASH = "CRASH";
		Context mContext;
    	ConcurrentHashMap<String, Integer> mediaMap;
    	Vibrator vib = null;
    	
    	private LinkedBlockingQueue<String> queue;
    	private Thread executor;
    	private MediaPlayer currentMedia;
    	private String currentKey;
    	/**
    	 * While true, play and startPlay do nothing. cleanup sets it and only reset clears it.
    	 */
    	boolean cleaned = false;
    	
    	/**
    	 * Read by the worker loop. exit also queues ABORT, because the flag alone cannot wake a
    	 * thread blocked in take.
    	 */
    	boolean exit = false;
    	
    	JavaScriptInterface(Context c){
    		mContext = c;
    		this.mediaMap = new ConcurrentHashMap<String, Integer>();
    		mediaMap.put(BACK, R.raw.new2);
    		mediaMap.put(CRASH, R.raw.car_crash);
    		mediaMap.put(BLOOP, R.raw.bloop);
    		
    		// Holds at most 500 pending keys; add throws IllegalStateException when the queue is
    		// full.
    		queue = new LinkedBlockingQueue<String>(500);
    		executor = new Thread(new Runnable() {
				
				
				public void run() {
					try
			        {
			        	while (!exit) {
			        		
			        		// Blocks until a key arrives. An interrupt ends the thread silently
			        		// through the catch below.
			        		String mediaRes = queue.take();
			              	if (mediaRes != null && mediaRes.equals(ABORT)) {
			              		break;
			              	}
			              	if (mediaRes != null) {
			              		startPlay(mediaRes);
			              	}
			        	}
			        }
			        catch (InterruptedException e) {}
				}
			});
    		executor.start();
		}

		public void reset() {
			cleaned = false;
		}
		
		public void play(String mediaKey){
			if (cleaned) {
				return;
			}
			// Requests for the key already recorded as current are dropped instead of queued.
			if (currentKey == null || !currentKey.equals(mediaKey)) {
				queue.add(mediaKey);
			}
		}
		
		/**
		 * Synchronized with cleanup so the two never act on currentMedia at the same time.
		 */
		private synchronized void startPlay(String mediaKey) {
			if (cleaned) {
				return;
			}
			// BACK asked for while another sound is playing goes back to the tail of the queue.
			// The worker keeps retrying it until that sound stops, so background music waits for a
			// crash or bloop to finish.
			if (mediaKey.equals(BACK) && currentKey != null && !currentKey.equals(BACK) 
					&& currentMedia != null && currentMedia.isPlaying()) {
				queue.add(mediaKey);
				return;
			}
			currentKey = mediaKey;
			if (currentMedia != null && (currentMedia.isPlaying() || currentMedia.isLooping())) {
				currentMedia.stop();
			}
			// Only a mapped key releases the old player and builds a new one. For example, after
			// stopping the looping BACK player, CRASH releases it, creates the crash player,
			// starts it and vibrates.
			if (mediaMap.get(mediaKey) != null) {
				if (currentMedia != null) {
					currentMedia.release();
				}
				currentMedia = MediaPlayer.create(mContext, mediaMap.get(mediaKey));
				if (currentMedia != null) {
					if (currentKey.equals(BACK)) {
						currentMedia.setLooping(true);
					}
					currentMedia.start();
					if (mediaKey.equals(CRASH)) {
						vibrate();
					}
				}
			}
		}

		public synchronized void cleanup() {
			if (cleaned) {
				return;
			}
			// Each query sits in its own try so a null or unusable player just leaves the flag
			// false.
			boolean isLoop = false, isPlay = false;
			try {
				isLoop = currentMedia.isLooping();
			} catch(Exception e) {}
			try {
				isPlay = currentMedia.isPlaying();
			} catch(Exception e) {}
			
			if (currentMedia != null && (isPlay || isLoop)) {
				currentMedia.stop();
			}
			if (currentMedia != null) {
				currentMedia.release();
			}
			currentMedia = null;
			currentKey = null;
			cleaned = true;
		}
		
		/**
		 * The Vibrator is looked up on the first crash and reused afterwards; each call vibrates
		 * for 100 ms.
		 */
		private void vibrate() {
			if (vib == null) {
				vib = (Vibrator) BabyRacingKartActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
			}
			vib.vibrate(100);
		}
		
		private static final String ABORT = "ABORT";

		/**
		 * Order matters here: sound stops first, then ABORT wakes the worker and join waits for it
		 * to end. Only after that are the references dropped and the activity finished. join
		 * blocks the caller, the UI thread when reached from onKeyDown.
		 */
		public void exit() {
			cleanup();
			exit = true;
			queue.add(ABORT);
			try {
				if (executor.isAlive()) {
					executor.join();
				}
			} catch(InterruptedException e) {}
			
			queue.clear();
			queue = null;
			mediaMap.clear();
			mediaMap = null;
			vib = null;
			executor = null;
			currentKey = null;
			currentMedia = null;
			BabyRacingKartActivity.this.finish();
		}
		
    }
    
    /**
     * Back with page history leaves sound off and steps back inside the page. Without history it
     * stops the sound bridge, disables JavaScript and leaves the rest to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 // Check if the key event was the Back button and if there's history
    	 if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
    		 // Sound stays off after stepping back until the page calls reset.
    		 jsi.cleanup();
    		 webview.goBack();
    	     return true;
    	 } else if (keyCode == KeyEvent.KEYCODE_BACK && !isFinishing()){
    		 jsi.exit();
    		 webview.getSettings().setJavaScriptEnabled(false);
    		 
    	 }
    	 // If it wasn't the Back key or there's no web page history, exit the activity
    	 return super.onKeyDown(keyCode, event);
    	}
    
    /**
     * Loads every requested URL inside the same WebView and returns true, so links never leave the
     * app.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	
            view.loadUrl(url);
            return true;
        }
    }
    
    
}
