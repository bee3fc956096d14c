/*
 * Runs a launch-timing game on one screen. The player reads random fuel, weapons, wind and steam
 * values, drags a valve slider to a percentage and presses FIRE; the gap between that setting and
 * a formula's answer picks one of 24 takeoff clips, a 0–10 score and whether the launch fails. Two
 * VideoViews take turns, one full width and one shrunk to 1 pixel, so the next clip loads while
 * the other plays. A single Handler drives play through delayed messages: a 250 ms update loop, a
 * 100 ms decision timer, the ready signal and three staggered result stages. Mode moves TAXI,
 * WAIT, TAKEOFF, SCORING, NEXT_READY and back to TAXI, and drawing goes onto two bitmaps, the
 * control panel and the HUD, which are then invalidated. Promotion checks at set launch counts
 * raise the rank until rank 7 wins, or until a missed check or failed launch ends the game.
 */
package com.ralnevex.f18ct;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.NumberFormat;
import java.util.Random;

public class MainActivity extends Activity 
{
	/**
	 * Both views are fetched again with findViewById in show_vv1, show_vv2 and the update loop, so
	 * these fields hold the latest lookup.
	 */
	VideoView vv1 = null, vv2 = null;
	Uri uriMovie = null;
	ImageView ivHUD = null, ivControl = null;
	/**
	 * Which VideoView, 1 or 2, is currently shown full width; onResume restarts that one.
	 */
	int curMovie = 1;
	
	float viewWidth = 0, viewHeight = 0;
	/**
	 * Touch point in control-bitmap pixels (1080 x 712), not view pixels.
	 */
	float touch_x = 0, touch_y = 0;
	/**
	 * True while a press that began on the big button is held; updateControl draws an outline
	 * around the button then.
	 */
	boolean button_down = false;
	
	/**
	 * Background music is at full volume in taxi and wait, 0.30 during scoring and silent during
	 * takeoff.
	 */
	float volMax = 1.00f, volMid = 0.30f, volOff = 0.00f;
	MediaPlayer mpBackground = null;
	SoundPool sp = null;
	/**
	 * SoundPool sample ids returned by load in onCreate and passed to play later.
	 */
	int readysound_id = 0, resultsound_id = 0;
	int resultsound3_id = 0, resultsound3final_id = 0;
	int resultsound3promo_id = 0,  resultsoundfail_id = 0;
	int resultsoundwin_id = 0;
	
	/**
	 * Decode options shared by the two screen images decoded in onCreate.
	 */
	BitmapFactory.Options options = null;
	Bitmap bmapHUD = null;
	Canvas canvasHUD = null;
	Bitmap bmapControl = null;
	Canvas canvasControl = null;
	
	Paint guiPaint = null, timerPaint = null, scorePaint = null;
	Paint rankPaint = null, rankbarPaint = null, failPaint = null;
	Paint btextPaint = null, bplatePaint = null;
	Bitmap bmapControlScreen = null, bmapScoreScreen = null;
	
	/**
	 * timeToDecide counts seconds in 0.1 steps from the ready signal to the FIRE press; the sum
	 * and average feed the promotion checks.
	 */
	float timeToDecide = 0, timeToDecideSum = 0, avgTimeToDecide = 0;
	/**
	 * Rank 0..7, shown as curRank+1 out of 8; reaching 7 wins the game.
	 */
	int curRank = 0;
	boolean promotion_check = false;
	boolean ready_flag = false;
	
	NumberFormat nf = null;
	
	/**
	 * Max, total and free heap in MB, filled by getAvailMemory for the debug overlay.
	 */
	float mm,tm,fm;
	public final static int MODE_TAXI = 1, MODE_WAIT = 2, MODE_TAKEOFF  = 3;
	public final static int MODE_SCORING = 4, MODE_NEXT_READY = 5;

	public final static int MSG_UPDATE = 0, MSG_READY = 1;
	public final static int MSG_TIMER = 2, MSG_SCORE1 = 3, MSG_SCORE2 = 4, MSG_SCORE3 = 5;
	
	/**
	 * powerFac is (valve setting minus required setting)/100, negative meaning under power; score
	 * is 10 x (1 - |powerFac|) clamped to 0..10.
	 */
	float powerFac = 0, score = 0;
	float scoreSum = 0, avgScore = 0, avgTime = 0;
	float power_minx = 0, power_x = 0, power_maxx = 0;
	int curPos = 0;
	
	String strTmp = "";
	int launch_count = 0;
	
	/**
	 * Current launch conditions; pickConditions randomises them on each ready signal and
	 * calcSolution turns them into mv_actual.
	 */
	float lcFuel = 5000, lcWeapons = 5000, lcWindSpeed = 5.0f, lcSteam = 500;
	/**
	 * Slider knob x in control-bitmap pixels, kept within 322..1001. The start value 865 matches
	 * main_valve 80, since (865 - 322)/679 x 100 is about 80.
	 */
	float valve_pos = 865.0f;
	/**
	 * main_valve is the valve percent 1..100 used for scoring; set_valve holds the value computed
	 * from the last touch before it is copied across.
	 */
	int set_valve = 0, main_valve = 80;
	/**
	 * Valve percent the formula requires for the current conditions.
	 */
	float mv_actual = 0;
	/**
	 * Offset of the takeoff clip from R.raw.m_t0a, chosen in setResult.
	 */
	int movie_idx = 0;
	/**
	 * Set when the current valve setting falls in a failure band; a failed launch ends the game.
	 */
	boolean fail_flag = false;
	/**
	 * Set when the game ends by a missed promotion check or by winning; NEXT then restarts from
	 * scratch.
	 */
	boolean final_flag = false;
	int taxi_movie_idx = 0, wait_movie_idx = 0;
	int mode = MODE_TAXI;
	boolean cheatFlag = false, boolDebug = false;
	
	public AdView av1 = null;
	AdRequest adRequest = null;
	/**
	 * Interstitial ad, loaded again after each close.
	 */
	public InterstitialAd inters = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        getActionBar().hide();

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // inScaled false keeps decoded images at their stored pixel size, so the fixed coordinates
        // used when drawing match the image pixels on any screen density.
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inMutable = true;

        bmapScoreScreen = BitmapFactory.decodeResource(getResources(), R.raw.gui_score, options);
        bmapControlScreen = BitmapFactory.decodeResource(getResources(), R.raw.gui_control, options);
        
        // The HUD overlay is a fixed 640 x 480 bitmap cleared to transparent so the video shows
        // through; the score text coordinates below assume this size.
        bmapHUD = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bmapHUD.setDensity(Bitmap.DENSITY_NONE);
        canvasHUD = new Canvas(bmapHUD);
        canvasHUD.setMatrix(null);
        canvasHUD.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        ivHUD = (ImageView) findViewById(R.id.ivHUD);
        ivHUD.setImageBitmap(bmapHUD);
        
        // Control panel bitmap; touch coordinates are mapped into this 1080 x 712 space.
        bmapControl = Bitmap.createBitmap(1080, 712, Bitmap.Config.ARGB_8888);
        bmapControl.setDensity(Bitmap.DENSITY_NONE);
        canvasControl = new Canvas(bmapControl);
        canvasControl.setMatrix(null);
        ivControl = (ImageView) findViewById(R.id.ivControl);
        ivControl.setImageBitmap(bmapControl);
        
        ivControl.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                // map the touch point into bitmap coordinates
                float[] pointf = new float[2];
                // Inverting the ImageView's image matrix undoes its scaling and offset, so touch_x
                // and touch_y land in bitmap pixels whatever the screen size.
                Matrix mat = new Matrix();
                ivControl.getImageMatrix().invert(mat);
                pointf[0] = event.getX();
                pointf[1] = event.getY();
                mat.mapPoints(pointf);
                touch_x = pointf[0];
                touch_y = pointf[1];
                
            	switch(event.getAction())
                {
	                case MotionEvent.ACTION_DOWN:
	                {
	                	// Button box is x 630..1055, y 180..375 in bitmap pixels; a press inside
	                	// calls clickButton once per down event.
	                	if(touch_x >= 630  && touch_x <= 1055)
	                	{
	                		if(touch_y >= 180 && touch_y <= 375)
	                		{
	                			button_down = true;
	                			clickButton();
	                		}
	                	}
	                } 
	                // There is no break above, so ACTION_DOWN also runs this slider code; a tap on
	                // the slider row moves the knob at once, not only on drag.
	                case MotionEvent.ACTION_MOVE:
	                {
	                	// Slider row is y 480 and below, x 250 and right; the track runs from 322
	                	// to 1001, 679 px long.
	                	if(touch_y >= 480)
	                	{
	                		if(touch_x >= 250)
	                		{
	                			valve_pos = touch_x;
	                			if(valve_pos <= 322) valve_pos = 322f;
	                			if(valve_pos >= 322+679) valve_pos = 322f+679f;
	                			// Example: touch_x 661.5 gives (661.5 - 322)/679 x 100 = 50, so
	                			// the valve is 50%. Touches left of 322 give 0 or less, which is
	                			// clamped to 1.
	                			set_valve = (int)((touch_x-322f)/679f*100f);
	                			if(set_valve <= 1) set_valve = 1;
	                			if(set_valve >= 100) set_valve = 100;
	                			main_valve = set_valve;
	                			// Rescoring right away keeps the score matched to the slider;
	                			// setResult does nothing outside TAXI and WAIT, so moving the
	                			// slider after FIRE leaves the result unchanged.
	                			setResult();
	                		}
	                	}
	                }
	                break;
                    case MotionEvent.ACTION_UP:
	                {
	                	button_down = false;
	                }
	                break;
	                default:
	                {
	                  // Other actions return here without redrawing the panel.
	                  return true;
	                }
                }
            	// Redraw after down, move and up so the knob and button outline follow the finger.
            	updateControl();
            	return true;
            }
        });
        
        Typeface typeFace = Typeface.create("sans", Typeface.NORMAL);
        // One shared NumberFormat in the device's default locale; callers call set_nf before
        // formatting because the digit counts stay as the last caller left them.
        nf = NumberFormat.getInstance();
        set_nf(1);
        guiPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        guiPaint.setTypeface(typeFace);
        guiPaint.setTextSize(42);
        guiPaint.setColor(Color.rgb(255, 255, 255));
        guiPaint.setStrokeWidth(1.0f);
        guiPaint.setAntiAlias(true);
        
        timerPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        timerPaint.setTypeface(typeFace);
        timerPaint.setTextSize(36);
        timerPaint.setColor(Color.rgb(10, 10, 10));
        timerPaint.setStrokeWidth(1.0f);
        timerPaint.setAntiAlias(true);
        
        scorePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        scorePaint.setTypeface(typeFace);
        scorePaint.setTextSize(28);
        scorePaint.setColor(Color.rgb(255, 255, 0));
        scorePaint.setStrokeWidth(1.0f);
        scorePaint.setAntiAlias(true);
        
        rankPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        rankPaint.setTypeface(typeFace);
        rankPaint.setTextSize(28);
        rankPaint.setColor(Color.rgb(255, 255, 0));
        rankPaint.setStyle(Paint.Style.STROKE);
        rankPaint.setStrokeWidth(1.5f);
        rankPaint.setAntiAlias(true);
        
        rankbarPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        rankbarPaint.setTypeface(typeFace);
        rankbarPaint.setTextSize(28);
        rankbarPaint.setColor(Color.rgb(255, 255, 0));
        rankbarPaint.setStyle(Paint.Style.STROKE);
        rankbarPaint.setStrokeWidth(5.0f);
        rankbarPaint.setAntiAlias(true);
        
        failPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        failPaint.setTypeface(typeFace);
        failPaint.setTextSize(64);
        failPaint.setColor(Color.rgb(255, 0, 0));
        failPaint.setStrokeWidth(1.0f);
        failPaint.setAntiAlias(true);
        
        btextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        btextPaint.setTypeface(typeFace);
        btextPaint.setTextSize(60);
        btextPaint.setColor(Color.rgb(0, 0, 0));
        btextPaint.setStrokeWidth(1.0f);
        btextPaint.setAntiAlias(true);
        
        bplatePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        bplatePaint.setColor(Color.rgb(120, 120, 120));
        bplatePaint.setStrokeWidth(1.0f);
        bplatePaint.setAntiAlias(true);
        
        // The looping background track starts in onResume, not here.
        mpBackground = MediaPlayer.create(this, R.raw.audio_bk);
        mpBackground.setVolume(volMax, volMax);
        mpBackground.setLooping(true);
        
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        readysound_id = sp.load(this, R.raw.audio_ready, 1);
        resultsound_id = sp.load(this, R.raw.audio_result, 1);
        
        resultsound3_id = sp.load(this, R.raw.audio_result3, 1);
        resultsound3final_id = sp.load(this, R.raw.audio_result3final, 1);
        resultsound3promo_id = sp.load(this, R.raw.audio_result3promo, 1);
        resultsoundfail_id = sp.load(this, R.raw.audio_resultfail, 1);
        resultsoundwin_id = sp.load(this, R.raw.audio_resultwin, 1);
        
        // init sets the music volume, so it must run after mpBackground is created.
        init();
        
        // Start with vv1 showing the first taxi clip and vv2 preloaded with the first wait clip;
        // onResume starts vv1 because curMovie is now 1.
        show_vv1();
        setMovie(1, R.raw.m_taxi_00);
        setMovie(2, getNextWaitMovieId());
        
        vv1.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp) 
			{
			}
        
		});
        
        // vv1 ending in TAXI or WAIT hands over to the preloaded vv2 and then loads the next wait
        // clip into vv1, so the two views alternate; ending in TAKEOFF moves on to scoring.
        vv1.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer player) 
			{
				if(mode == MODE_TAXI || mode == MODE_WAIT)
				{
					vv2.start();
					show_vv2();
					// Once the taxi clip ends the mode becomes WAIT, which vv2's listener needs in
					// order to keep the alternation going.
					mode = MODE_WAIT;
					setMovie(1, getNextWaitMovieId());
				}
				else if(mode == MODE_TAKEOFF)
				{
					postTakeoff();
				}
			}
        
		});
        
        // vv2 only continues the loop in WAIT; in TAKEOFF its clip ending also leads to
        // postTakeoff.
        vv2.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer player) 
			{
				if(mode == MODE_WAIT)
				{
					vv1.start();
					show_vv1();
					setMovie(2, getNextWaitMovieId());
				}
				else if(mode == MODE_TAKEOFF)
				{
					postTakeoff();
				}
			}
        
		});
        
        adRequest = new AdRequest.Builder().build();
        av1 = (AdView) findViewById(R.id.av1);
        av1.loadAd(adRequest);

        inters = new InterstitialAd(MainActivity.this);
        inters.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        inters.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("KWY", "onAdLoaded()");
            }
   
            @Override
            public void onAdClosed() {
                // Loading a fresh ad on close means the next show can find one ready.
                inters.loadAd(adRequest);
            }
        });
        inters.loadAd(adRequest);
    }

    /**
     * Dropping pending messages stops the update and timer loops, which repost themselves and
     * would otherwise keep running while paused.
     */
    public void onPause()
    {
        super.onPause();
        mpBackground.pause();
    	removeAllMessages();
    }
    
    public void onResume()
    {
        super.onResume();
        if(mpBackground != null) mpBackground.start();
        updateControl();
        
    	// Clearing first means restarting the two looping messages never leaves two copies of
    	// either loop running.
    	removeAllMessages();
    	mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 250);
        mHandler.sendEmptyMessageDelayed(MSG_TIMER, 100);
        
        // Resume whichever clip view was shown; in SCORING and NEXT_READY no clip is meant to be
        // playing.
        if(mode == MODE_TAXI || mode == MODE_WAIT || mode == MODE_TAKEOFF)
        {
            if(curMovie == 1)
            {
            	show_vv1();
            	vv1.start();
            }
            if(curMovie == 2)
            {
            	show_vv2();
            	vv2.start();
            }
        }
        
        // If the ready signal was dropped by onPause it is sent again 4 s later; on first start
        // this gives the 4 s delay before the first round.
        if((mode == MODE_TAXI || mode == MODE_WAIT) && ready_flag == false)
        {
        	mHandler.sendEmptyMessageDelayed(MSG_READY, 4000);
        }
        
        // A result that was still building up when the app paused is built up again from the
        // start. MSG_SCORE1..3 were dropped in onPause.
        if(mode == MODE_SCORING)
        {
        	showScoreScreen();
        	mHandler.sendEmptyMessageDelayed(MSG_SCORE1, 500);
        	mHandler.sendEmptyMessageDelayed(MSG_SCORE2, 1500);
        	mHandler.sendEmptyMessageDelayed(MSG_SCORE3, 2500);
        }
    }
    
    /**
     * Stops both video views and releases the music player and SoundPool.
     */
    public void onDestroy()
    {
        super.onDestroy();
        vv1.stopPlayback();
        vv2.stopPlayback();
        vv1 = null;
        vv2 = null;
        uriMovie = null;
        ivHUD = null;
        ivControl = null;
        
        mpBackground.release();
        mpBackground = null;
        sp.release();
        sp = null;
        
        bmapHUD = null;
        canvasHUD = null;
        bmapControl = null;
        canvasControl = null;
        
        bmapControlScreen = null;
        bmapScoreScreen = null;
        
        guiPaint = null;
        timerPaint = null;
        scorePaint = null;
        rankPaint  = null;
        rankbarPaint  = null;
        failPaint  = null;
        btextPaint  = null;
        bplatePaint = null;
    }
    
    /**
     * Returns heap still obtainable in MB: max minus total allocated plus the free part of the
     * allocation. Example: max 256, total 64, free 16 gives 208. It also stores the three values
     * in mm, tm and fm for the debug lines.
     */
    public float getAvailMemory() 
    {
        mm = Runtime.getRuntime().maxMemory()/1024f/1024f;
        tm = Runtime.getRuntime().totalMemory()/1024f/1024f;
        fm = Runtime.getRuntime().freeMemory()/1024f/1024f;
        return mm - tm + fm;
    }
    
    /**
     * Created with no looper argument while the activity is built, so messages run on that same
     * thread, which also owns the views.
     */
    public final Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	if(msg.what == MSG_UPDATE)
            {
            	// Reposted first so the 250 ms loop continues; onPause removes it.
            	mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 250);
            	vv1 = (VideoView) findViewById(R.id.vv1);
            	
            	curPos = vv1.getCurrentPosition();
            	// Each tick may drift steam pressure and rescore, so the required valve setting
            	// can change while the player waits.
            	varyConditions();
                updateControl();
            }
            
            if(msg.what == MSG_READY)
            {
                // From here the FIRE plate appears, the timer starts counting and clickButton
                // accepts a launch.
                ready_flag = true;
                sp.play(readysound_id,  1, 1, 0, 0, 1);
                // New conditions for the round are picked only on the ready signal.
                pickConditions();
            }
            
            if(msg.what == MSG_TIMER)
            {
                mHandler.sendEmptyMessageDelayed(MSG_TIMER, 100);
                if(mode == MODE_TAXI || mode == MODE_WAIT)
                {
                	// Counts in 0.1 s steps, one per tick, only after ready and only until FIRE,
                	// because the mode leaves TAXI and WAIT at launch.
                	if(ready_flag == true) timeToDecide = timeToDecide + 0.1f;
                }
            }
        	
            if(msg.what == MSG_SCORE1)
            {
            	// Stage 1 writes this launch's report over the score screen: launch number, over
            	// or under power percentage and, unless failed, the score and decision time.
            	if(fail_flag == false)sp.play(resultsound_id,  1, 1, 0, 0, 1);
            	else 
            	{
            		sp.play(resultsoundfail_id,  1, 1, 0, 0, 1);
            		canvasHUD.drawText("FAILURE", 53, 205, failPaint);
            	}
           		strTmp = "" + launch_count;
                canvasHUD.drawText(strTmp, 120, 41, scorePaint);
                
                set_nf(1);
                // Example: powerFac -0.12 shows "12.0% Under power".
                if(powerFac < 0) strTmp = nf.format(powerFac*-1*100) + "% Under power";
                else
                {
                	strTmp = nf.format(powerFac*100) + "% Over power";
                }
                // Grey for the report lines, then back to yellow for the rest of the score text.
                scorePaint.setColor(Color.rgb(190, 190, 190));
                canvasHUD.drawText("Report:", 245, 36, scorePaint);
                canvasHUD.drawText(strTmp, 245, 70, scorePaint);
                scorePaint.setColor(Color.rgb(255, 255, 0));
                if(fail_flag == false)
                {
	                set_nf(1);
	                strTmp = nf.format(score) + "/10";
	                // A score that would format as 10.0 is shown as 10/10.
	                if(score >= 9.94999f) strTmp = "10/10";
	                canvasHUD.drawText(strTmp, 120, 87, scorePaint);
	                set_nf(1);
	                strTmp = nf.format(timeToDecide) + "s";
	                canvasHUD.drawText(strTmp, 120, 135, scorePaint);
                }
                ivHUD = (ImageView) findViewById(R.id.ivHUD);
                ivHUD.invalidate();
            }
            
            // Stage 2 writes the running totals: launch count, average score and average decision
            // time.
            if(msg.what == MSG_SCORE2)
            {
            	if(fail_flag == false) sp.play(resultsound_id,  1, 1, 0, 0, 1);
        		else sp.play(resultsoundfail_id,  1, 1, 0, 0, 1); 
           		strTmp = "" + launch_count;
                canvasHUD.drawText(strTmp, 338, 205, scorePaint);
                float tx = 484, tx2 = 572;
                // Wider numbers are shifted left to stay in their columns: 20 px for an average
                // score shown as 10.0, and for time 16 px at 10 s and 36 px in all at 100 s.
                if(avgScore >= 9.94999f) tx = tx-20;
                
                set_nf(1);
                strTmp = nf.format(avgScore);
                canvasHUD.drawText(strTmp, tx, 205, scorePaint);
                
                set_nf(1);
                if(avgTimeToDecide >= 9.999f) tx2 = tx2 - 16;
                if(avgTimeToDecide >= 99.999f) tx2 = tx2 - 20;
                strTmp = nf.format(avgTimeToDecide) + "s";
                canvasHUD.drawText(strTmp, tx2, 205, scorePaint);
                
                ivHUD = (ImageView) findViewById(R.id.ivHUD);
                ivHUD.invalidate();
            }
            
            // Stage 3 settles the rank. Promotion is checked only at launches 2, 6, 10, 15, 20, 30
            // and 42, with rising score and falling time limits; passing raises curRank, and
            // missing sets final_flag, which ends the game.
            if(msg.what == MSG_SCORE3)
            {
            	if(fail_flag == false)
            	{
            		final_flag = false;
            		promotion_check = false;
            		
            		// Example: after launch 2 with average score 7.0 and average time 15 s, 7.0 >=
            		// 6.5 and 15 <= 20, so the rank rises to 1.
            		if(launch_count == 2)
            		{
            			promotion_check = true;
            			if(avgScore >= 6.5f && avgTimeToDecide <= 20) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		if(launch_count == 6)
            		{
            			promotion_check = true;
            			if(avgScore >= 7.5f && avgTimeToDecide <= 12) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		if(launch_count == 10)
            		{
            			promotion_check = true;
            			if(avgScore >= 8f && avgTimeToDecide <= 8) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		
            		if(launch_count == 15)
            		{
            			promotion_check = true;
            			if(avgScore >= 8.5f && avgTimeToDecide <= 7) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		
            		if(launch_count == 20)
            		{
            			promotion_check = true;
            			if(avgScore >= 9f && avgTimeToDecide <= 6) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		
            		if(launch_count == 30)
            		{
            			promotion_check = true;
            			if(avgScore >= 9.2f && avgTimeToDecide <= 5) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		
            		if(launch_count == 42)
            		{
            			promotion_check = true;
            			if(avgScore >= 9.5f && avgTimeToDecide <= 4) curRank = curRank + 1;
            			else final_flag = true;
            		}
            		
            		// Between checkpoints only the current rank row is marked.
            		if(promotion_check == false)
            		{
            			sp.play(resultsound3_id,  1, 1, 0, 0, 1);
            			placeRank();
            		}
            		// Missed check: a red notice, the current row outlined in yellow and the next
            		// row in red as the rank not reached.
            		if(promotion_check == true && final_flag == true)
            		{
            			sp.play(resultsound3final_id,  1, 1, 0, 0, 1);
            			rankPaint.setColor(Color.rgb(255, 0, 0));
                    	rankPaint.setTextSize(36);
            			canvasHUD.drawText("NO PROMOTION", 53, 197, rankPaint);
            			// Colour and size are put back so the row drawn next starts from the
            			// default yellow at 28 px.
            			rankPaint.setColor(Color.rgb(255, 255, 0));
                    	rankPaint.setTextSize(28);
            			placeRank();
            			placeCantRank();
            		}
            		if(promotion_check == true && final_flag == false)
            		{
            			rankPaint.setTextSize(36);
            			// Each checkpoint can raise the rank once, so curRank reaches 7 only after
            			// passing all seven; that is the win, and final_flag makes NEXT restart
            			// the game.
            			if(curRank == 7)
            			{
            				sp.play(resultsoundwin_id,  1, 1, 0, 0, 1);
            				canvasHUD.drawText("WIN !!!!!!", 98, 197, rankPaint);
                			final_flag = true;
            			}
            			else
            			{
                			sp.play(resultsound3promo_id,  1, 1, 0, 0, 1);
                        	canvasHUD.drawText("PROMOTION", 98, 197, rankPaint);
            			}
            			// Redraw the panel so the rank bar moves to the new rank.
            			updateControl();
            			rankPaint.setTextSize(28);
            			placeRank();
            		}
            	}
            	else
            	{
            		// A failed launch ends the game; only the current rank row is marked.
            		sp.play(resultsoundfail_id,  1, 1, 0, 0, 1);
       				placeRank();
            	}
            	
            	// The button now shows NEXT or GAME OVER; the panel picks this up on the next
            	// update tick.
            	mode = MODE_NEXT_READY;
            	Random rand = new Random();
                int x = rand.nextInt(1000);
            	// About a 12% chance (x in 0..119 out of 0..999) to show the interstitial, and
            	// only if one has loaded.
            	if(x < 120)
            	{

                    if(inters.isLoaded()) inters.show();
            		
            	}

                ivHUD = (ImageView) findViewById(R.id.ivHUD);
                ivHUD.invalidate();
            }
        }
    };
    
    /**
     * Resets a whole game to rank 0 and no launches; the slider position and main_valve carry
     * over.
     */
    public void init()
    {
    	mode = MODE_TAXI;
    	mpBackground.setVolume(volMax, volMax);
    	
    	launch_count = 0;
    	curRank = 0;
    	taxi_movie_idx = 0;
    	wait_movie_idx = 0;
    	score = 0;
		scoreSum = 0;
		avgScore = 0;
		timeToDecide = 0;
		timeToDecideSum = 0;
		avgTimeToDecide = 0;
		ready_flag = false;
		final_flag = false;
		fail_flag = false;
    }
    
    public void removeAllMessages()
    {
    	mHandler.removeMessages(MSG_UPDATE);
    	mHandler.removeMessages(MSG_READY);
        mHandler.removeMessages(MSG_TIMER);
        mHandler.removeMessages(MSG_SCORE1);
        mHandler.removeMessages(MSG_SCORE2);
        mHandler.removeMessages(MSG_SCORE3);
    }
    
    /**
     * Returns R.raw.m_wait_in plus offset 0, 1, 2 in turn, wrapping to 0 after 2.
     */
    public int getNextWaitMovieId()
    {
    	int rval =  R.raw.m_wait_in + wait_movie_idx;
    	wait_movie_idx = wait_movie_idx + 1;
    	if(wait_movie_idx > 2) wait_movie_idx = 0;
    	return rval;
    }
    
    /**
     * Fixes both minimum and maximum fraction digits to x, so set_nf(1) always gives exactly one
     * decimal, such as 7.0 rather than 7.
     */
    public void set_nf(int x)
    {
    	nf.setMinimumFractionDigits(x);
        nf.setMaximumFractionDigits(x);
    }
    
    /**
     * Builds an android.resource URI from the raw id; setVideoURI loads the clip without starting
     * it.
     */
    public void setMovie(int viewIndex, int id)
    {
    	VideoView vv = null;
    	if(viewIndex == 1)vv = (VideoView) findViewById(R.id.vv1);
    	else vv = (VideoView) findViewById(R.id.vv2);
    	uriMovie = Uri.parse("android.resource://" + this.getPackageName() + "/" + id);
    	vv.setVideoURI(uriMovie);
    }
    
    /**
     * Called when a takeoff clip ends in either view; starts the three result stages and preloads
     * the next round.
     */
    public void postTakeoff()
    {	
    	mode = MODE_SCORING;
    	updateControl();
    	showScoreScreen();
    	mpBackground.setVolume(volMid, volMid);
		// The three result stages are staggered at 0.5, 1.5 and 2.5 s so each sound and text block
		// plays in turn. removeAllMessages drops any that are still pending on pause, and
		// onResume sends all three again.
		mHandler.sendEmptyMessageDelayed(MSG_SCORE1, 500);
		mHandler.sendEmptyMessageDelayed(MSG_SCORE2, 1500);
		mHandler.sendEmptyMessageDelayed(MSG_SCORE3, 2500);
		
    	// The taxi clip offset advances 1, 2, 3, 4, then 0; the next taxi clip goes into vv1 and
    	// the next wait clip into vv2, so NEXT can start vv1 at once.
    	taxi_movie_idx = taxi_movie_idx + 1;
    	if(taxi_movie_idx > 4) taxi_movie_idx = 0;
    	setMovie(1, R.raw.m_taxi_00 + taxi_movie_idx);
    	setMovie(2, getNextWaitMovieId());
    }
    
    public void showScoreScreen()
    {	
    	// Clearing first removes the previous round's text, since the score image is drawn over
    	// whatever is there.
    	clearHUD();
        ivHUD = (ImageView) findViewById(R.id.ivHUD);
        canvasHUD.drawBitmap(bmapScoreScreen, 0, 0, null);
        ivHUD.invalidate();
    }
    
    public void clearHUD()
    {
    	ivHUD = (ImageView) findViewById(R.id.ivHUD);
    	canvasHUD.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    	ivHUD.invalidate();
    }

    /**
     * Redraws the whole control panel from the base image on each call, so nothing drawn earlier
     * survives; it runs after each touch, on every update tick and on some mode changes.
     */
    public void updateControl()
    {
    	canvasControl.drawBitmap(bmapControlScreen, 0, 0, null);
    	
    	strTmp = "R:" + (curRank+1) + "/8";
        canvasControl.drawText(strTmp, 12, 50, guiPaint);
        
        strTmp = "L:" + launch_count;
        canvasControl.drawText(strTmp, 12, 100, guiPaint);
        
        // placeCantRank leaves rankPaint red, and the pressed-button outline at the end uses
        // rankPaint, so it is reset to yellow here.
        rankPaint.setColor(Color.rgb(255, 255, 0));
        // The rank bar moves 116.5 px per rank: rank 0 spans x 147..251 and rank 7 spans
        // 962.5..1066.5.
        canvasControl.drawRect(51+96+curRank*116.5f, 10, 251+curRank*116.5f, 114, rankbarPaint);
        
        // Launch conditions are shown only after the ready signal.
        if(ready_flag == true)
        {	
	        canvasControl.drawText("F/A-18B", 240, 170, guiPaint);
	        
	        set_nf(0);
	        strTmp = nf.format(lcFuel) + " lbs";
	        canvasControl.drawText(strTmp, 240, 230, guiPaint);
	        
	        strTmp = nf.format(lcWeapons) + " lbs";
	        canvasControl.drawText(strTmp, 240, 292, guiPaint);
	        
	        set_nf(1);
	        strTmp = "+" + nf.format(lcWindSpeed) + " knots";
	        canvasControl.drawText(strTmp, 240, 352, guiPaint);
	        
	        set_nf(0);
	        strTmp = nf.format(lcSteam) + " psi";
	        canvasControl.drawText(strTmp, 12, 562, guiPaint);
        }
        
        // Shows the required valve, power error, score, clip index and fail flag.
        if(cheatFlag == true)
        {
        	set_nf(2);
	        strTmp = "MVa:" + nf.format(mv_actual) + " PF:" + nf.format(powerFac) + " Sc:" + nf.format(score);
	        canvasControl.drawText(strTmp, 500, 170, guiPaint);
	        
	        set_nf(0);
	        strTmp = "M#:" + nf.format(movie_idx) + " fail:" + fail_flag;
	        canvasControl.drawText(strTmp, 500, 445, guiPaint);
        }
        
        guiPaint.setColor(Color.rgb(255, 255, 255));
        // Track fill from 320 to the knob, then a white ring and blue centre for the knob.
        canvasControl.drawRect(320, 542, valve_pos, 552, guiPaint);
        
        guiPaint.setColor(Color.rgb(255, 255, 255));
        canvasControl.drawCircle(valve_pos, 547, 30, guiPaint);
        guiPaint.setColor(Color.rgb(0, 0, 190));
        canvasControl.drawCircle(valve_pos, 547, 26, guiPaint);
        
        guiPaint.setColor(Color.rgb(255, 255, 255));
        strTmp = main_valve + "%";
        canvasControl.drawText(strTmp, 236, 520, guiPaint);

        strTmp = "WTF";
        int rgbPlateNormal = Color.rgb(150, 150, 150);
        int rgbPlateReady = Color.rgb(190, 190, 190);
        bplatePaint.setColor(rgbPlateReady);
        
        // The grey WAIT plate shows during taxi and scoring. The FIRE branch below overdraws it
        // once ready.
        if(mode == MODE_TAXI || mode == MODE_SCORING)
        {
        	bplatePaint.setColor(rgbPlateNormal);
            canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
            btextPaint.setColor(Color.rgb(0, 0, 0));
            canvasControl.drawText("WAIT", 772, 292, btextPaint);
        }
        if((mode == MODE_TAXI || mode == MODE_WAIT) && ready_flag == true)
        {
        	bplatePaint.setColor(rgbPlateReady);
            canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
            btextPaint.setColor(Color.rgb(0, 0, 0));
            canvasControl.drawText("FIRE", 780, 292, btextPaint);
            
            set_nf(0);
            strTmp = nf.format(timeToDecide) + " s";
            canvasControl.drawText(strTmp, 640 + 18, 345, timerPaint);
        }

        // During takeoff the timer value stays frozen, since it only advances in TAXI and WAIT.
        if(mode == MODE_TAKEOFF)
        {
        	bplatePaint.setColor(rgbPlateNormal);
            canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
            btextPaint.setColor(Color.rgb(0, 0, 0));
            canvasControl.drawText("FIRING", 748, 292, btextPaint);
            
            strTmp = nf.format(timeToDecide) + " s";
            canvasControl.drawText(strTmp, 640 + 18, 345, timerPaint);
        }
        // Fail shows red GAME OVER, a missed promotion or a win shows blue GAME OVER, and
        // otherwise NEXT; both game-over cases restart through init in clickButton.
        if(mode == MODE_NEXT_READY)
        {
        	if(fail_flag == true)
        	{
        		bplatePaint.setColor(Color.rgb(200, 0, 0));
                canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
                btextPaint.setColor(Color.rgb(255, 255, 255));
                canvasControl.drawText("GAME OVER", 674, 252, btextPaint);
                canvasControl.drawText("(Start Again)", 719, 340, guiPaint);
        	}
        	else if(final_flag == true)
        	{
        		bplatePaint.setColor(Color.rgb(0, 0, 200));
                canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
                btextPaint.setColor(Color.rgb(255, 255, 255));
                canvasControl.drawText("GAME OVER", 674, 252, btextPaint);
                canvasControl.drawText("(Start Again)", 719, 340, guiPaint);
        	}
        	else
        	{
        		bplatePaint.setColor(rgbPlateReady);
                canvasControl.drawRect(640+11, 180+18, 1034, 354, bplatePaint);
                btextPaint.setColor(Color.rgb(0, 0, 0));
                canvasControl.drawText("NEXT", 768, 292, btextPaint);
        	}
        }
        
        if(button_down == true)
        {
            canvasControl.drawRect(640-20, 180-10, 1045+20, 385, rankPaint);
            
        }
        // Debug text is drawn at 18 px and the size put back to 42 afterwards so the normal panel
        // text is unchanged.
        if(boolDebug)
        {
        	vv1 = (VideoView) findViewById(R.id.vv1);
        	vv2 = (VideoView) findViewById(R.id.vv2);
        	guiPaint.setTextSize(18);
        	strTmp = "vv1: " + vv1.isPlaying() + " p:" + vv1.getCurrentPosition();
        	canvasControl.drawText(strTmp, 2, 400, guiPaint);
        	strTmp = "vv2: " + vv2.isPlaying() + " p:" + vv2.getCurrentPosition();
        	canvasControl.drawText(strTmp, 2, 420, guiPaint);
        	getAvailMemory();
        	strTmp = "Mem(max/total/free):";
        	canvasControl.drawText(strTmp, 2, 450, guiPaint);
        	strTmp = nf.format(mm) + "/" + nf.format(tm) + "/" + nf.format(fm);
        	canvasControl.drawText(strTmp, 2, 470, guiPaint);
        	guiPaint.setTextSize(42);
        }
        
        ivControl = (ImageView) findViewById(R.id.ivControl);
        ivControl.invalidate();
    }
    
    /**
     * Shows vv1 by stretching its width to the parent and shrinking vv2 to 1 px, so vv2 stays in
     * the layout and can keep a clip loaded.
     */
    public void show_vv1()
    {
    	curMovie = 1;
    	FrameLayout.LayoutParams params1;
    	vv1 = (VideoView) findViewById(R.id.vv1);
    	params1 = (FrameLayout.LayoutParams) vv1.getLayoutParams();
    	params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    vv1.setLayoutParams(params1);

    	FrameLayout.LayoutParams params2;
    	vv2 = (VideoView) findViewById(R.id.vv2);
    	params2 = (FrameLayout.LayoutParams) vv2.getLayoutParams();
    	params2.width = 1;
	    vv2.setLayoutParams(params2);
    }
    
    /**
     * Mirror of show_vv1: vv2 full width, vv1 shrunk to 1 px.
     */
    public void show_vv2()
    {
    	curMovie = 2;
    	FrameLayout.LayoutParams params1;
    	vv1 = (VideoView) findViewById(R.id.vv1);
    	params1 = (FrameLayout.LayoutParams) vv1.getLayoutParams();
    	params1.width = 1;
	    vv1.setLayoutParams(params1);
    	
    	FrameLayout.LayoutParams params2;
    	vv2 = (VideoView) findViewById(R.id.vv2);
    	params2 = (FrameLayout.LayoutParams) vv2.getLayoutParams();
    	params2.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    vv2.setLayoutParams(params2);
    }

    /**
     * Steam rises 1 psi on one of five outcomes, falls 1 psi on another and is otherwise
     * unchanged; the required setting and score are then recomputed.
     */
    public void varyConditions()
    {
    	Random rand = new Random();
    	int x = rand.nextInt(5);
    	if(x == 0) lcSteam = lcSteam + 1;
    	if(x == 1) lcSteam = lcSteam - 1;
    	calcSolution();
    	setResult();
    }
    
    /**
     * Steam spread grows with launch count from launch 10 onward: launch 10 gives up to +/-45 psi,
     * launch 20 up to +/-90, capped at +/-300.
     */
    public void pickConditions()
    {
		Random rand = new Random();
    	float steamFac = launch_count*4.5f; // 10:45 20:90 30:135
    	float steamFac2 = 0;
    	
    	// retry until the required valve setting lies within 1..100
    	for(int i=0;i<35;i++)
    	{
    		steamFac2 = 0;
        	// Uniform in [-steamFac, steamFac) around the base 500 psi.
        	if(launch_count >= 10) steamFac2 = steamFac * 2 * rand.nextFloat() - steamFac;
        	if(steamFac2 < -300) steamFac2 = -300;
        	if(steamFac2 > 300) steamFac2 = 300;
        	lcSteam = 500 + steamFac2;
        	// Fuel 2000..16990 lbs and weapons 1000..9990 lbs in steps of 10; wind 0.0..44.9
        	// knots.
        	int fuelFac = 2 + rand.nextInt(15);
        	lcFuel = fuelFac * 1000 + rand.nextInt(100)*10;
        	int weaponFac = 1 + rand.nextInt(9);
        	lcWeapons = weaponFac * 1000 + rand.nextInt(100)*10;
        	lcWindSpeed = rand.nextInt(450)/10.0f;
        	calcSolution();
        	// If all 35 tries miss the range, the last set of values stays in use.
        	if(mv_actual < 1 || mv_actual > 100)
        	{
        		continue;
        	}
        	break;
    	}
    }

    /**
     * Example: fuel 5000, weapons 5000, wind 5, steam 500 gives 7000/23980 x 50 + 50 = 64.6, minus
     * 5 = 59.6, times 500/500 = 59.6. At 600 psi the same load needs 49.7, since higher steam
     * lowers the setting.
     */
    public void calcSolution()
    {
    	mv_actual = ((lcFuel + lcWeapons - 3000f)/(30000f-6020f))*50f+50f;
    	mv_actual = mv_actual - lcWindSpeed;
    	mv_actual = mv_actual * (500f/lcSteam);
    }
    
    /**
     * Example: main_valve 80 with mv_actual 59.6 gives powerFac 0.204, score 7.96 and clip 15, not
     * a failure.
     */
    public void setResult()
    {
    	// Frozen once FIRE is pressed so the launched result stays fixed through takeoff and
    	// scoring.
    	if(mode != MODE_TAXI && mode != MODE_WAIT) return;
    	powerFac = (main_valve-mv_actual)/100.0f;
    	score = 10f*(1.0f-Math.abs(powerFac));
    	if(score <= 0.0f) score = 0;
    	if(score >= 10.0f) score = 10.0f;
    	fail_flag = false;
    	
    	// Maps the error band to a takeoff clip index 0..23, which is added to R.raw.m_t0a. Errors
    	// below -0.40 and from 0.45 to 1.00 are failures.
    	if(powerFac < -0.60f) { movie_idx = 0; fail_flag = true; }
    	else
    	if(powerFac < -0.45f) { movie_idx = 1; fail_flag = true; }
    	else
    	if(powerFac < -0.40f) { movie_idx = 2; fail_flag = true; }
    	else
    	if(powerFac < -0.35f) movie_idx = 3;
    	else
    	// 30
    	if(powerFac < -0.30f) movie_idx = 4;
    	else
    	// 25
    	if(powerFac < -0.25f) movie_idx = 5;
    	else
    	// 20
    	if(powerFac < -0.20f) movie_idx = 6;
    	else
    	// 15
    	if(powerFac < -0.15f) movie_idx = 7;
    	else
    	// 10
    	if(powerFac < -0.10f) movie_idx = 8;
    	else
    	// 5
    	if(powerFac < -0.05f) movie_idx = 9;
    	else
    	// 0
    	if(powerFac < 0.00f) movie_idx = 10;
    	else
    	// 5
    	if(powerFac < 0.05f) movie_idx = 11;
    	else
    	// 10
    	if(powerFac < 0.10f) movie_idx = 12;
    	else
    	// 15
    	if(powerFac < 0.15f) movie_idx = 13;
    	else
    	// 20
    	if(powerFac < 0.20f) movie_idx = 14;
    	else
    	// 25
    	if(powerFac < 0.25f) movie_idx = 15;
    	else
    	// 30
    	if(powerFac < 0.30f) movie_idx = 16;
    	else
    	// 35
    	if(powerFac < 0.35f) movie_idx = 17;
    	else
    	if(powerFac < 0.40f) movie_idx = 18;
    	else
    	if(powerFac < 0.45f) movie_idx = 19;
    	else
    	if(powerFac < 0.50f) { movie_idx = 20; fail_flag = true; }
    	else
    	if(powerFac < 0.55f) { movie_idx = 21; fail_flag = true; }
    	else
    	if(powerFac < 0.70f) { movie_idx = 22; fail_flag = true; }
    	else
    	if(powerFac <= 1.00f) { movie_idx = 23; fail_flag = true; }
    }

    /**
     * Must run after launch_count is incremented, as clickButton does, since the averages divide
     * by it.
     */
    public void setScore()
    {
    	scoreSum = scoreSum + score;
    	avgScore = scoreSum / launch_count;
    	
    	timeToDecideSum = timeToDecideSum + timeToDecide;
    	avgTimeToDecide = timeToDecideSum / launch_count;
    }
    
    /**
     * Outlines the current rank's row on the score screen: rows are 31.7143 px apart from y 220
     * and 27 px tall, so rank 2 spans y 283.4..310.4, with a small box at x 56..84 and a wide one
     * at 90..628.
     */
    public void placeRank()
    {
    	rankPaint.setColor(Color.rgb(255, 255, 0));
    	canvasHUD.drawRect(53+3, curRank*31.7143f+220, 84, curRank*31.7143f+220+27, rankPaint);
        canvasHUD.drawRect(90, curRank*31.7143f+220, 628, curRank*31.7143f+220+27, rankPaint);
    }
    
    /**
     * Same boxes one row lower in red; rankPaint is left red afterwards.
     */
    public void placeCantRank()
    {
    	rankPaint.setColor(Color.rgb(255, 0, 0));
    	canvasHUD.drawRect(53+3, (curRank+1)*31.7143f+220, 84, (curRank+1)*31.7143f+220+27, rankPaint);
    	canvasHUD.drawRect(90, (curRank+1)*31.7143f+220, 628, (curRank+1)*31.7143f+220+27, rankPaint);
    }
    
    /**
     * The one button launches in TAXI or WAIT once ready, restarts the takeoff clip in TAKEOFF,
     * and starts the next round in NEXT_READY.
     */
    public void clickButton()
    {	
    	if(mode == MODE_TAXI || mode == MODE_WAIT)
    	{
	    	if(ready_flag == true)
	    	{
		    	launch_count = launch_count + 1;
		    	updateControl();
		    	setScore();
		    	mode = MODE_TAKEOFF;
		    	mpBackground.setVolume(volOff, volOff);
		    	
				// The clip is the one setResult chose for the setting at the moment of the press.
				int m_id = R.raw.m_t0a + movie_idx;
				
				// The takeoff clip loads into whichever view is playing, replacing the current
				// clip in place, and the other view is paused.
				if(vv1.isPlaying())
				{
					show_vv1(); vv2.pause(); setMovie(1, m_id); vv1.start();
				}
				else
				{
					show_vv2(); vv1.pause(); setMovie(2, m_id); vv2.start();
				}
				return;
	    	}
    	}
    	// Pressing during takeoff restarts the clip from the start.
    	if(mode == MODE_TAKEOFF)
    	{
    		if(vv1.isPlaying())
			{
				vv1.seekTo(0);
				vv1.start();
			}
    		else
    		{
    			vv2.seekTo(0);
    			vv2.start();
    		}
    		
    	}
    	if(mode == MODE_NEXT_READY)
    	{
    		clearHUD();
    		ready_flag = false;
    		timeToDecide = 0;
    		mpBackground.setVolume(volMax, volMax);
    		mode = MODE_TAXI;
    		// After a game over, init clears scores and rank before the next round.
    		if(fail_flag || final_flag)
    		{
    			init();
    			updateControl();
    		}
    		// The ready signal comes 2.5 s after NEXT.
    		mHandler.sendEmptyMessageDelayed(MSG_READY, 2500);
    		updateControl();
    		show_vv1();
        	// vv1 already holds the taxi clip that postTakeoff loaded.
        	vv1.start();
    	}
    }
}
