/*
 * Plays an audio Uri inside a custom LinearLayout, showing a play/pause image and a cursor that
 * slides along a duration bar. play creates and prepares a MediaPlayer on first use, pauses it if
 * it is playing, and otherwise starts it and begins nextUpdate polling. Each poll runs on a
 * one-shot Timer thread every 50 ms and posts cursor and icon updates to the host Activity's UI
 * thread. When playback stops within 50 ms of the end, the poll rewinds the cursor and releases
 * the player, so the next play builds a new one.
 */
package com.zalrato.common.views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrato.common.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DEAudioPlayer extends LinearLayout {

    ImageView playPauseImg;
    View cursor;
    View durationBar;
    MediaPlayer mediaPlayer;
    /**
     * Highest playback position seen so far, so the cursor never steps backward when
     * getCurrentPosition briefly reports an earlier value. It is reset to 0 at end of track.
     */
    int position;
    public DEAudioPlayer(Context context) {
        super(context);
    }

    public DEAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DEAudioPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DEAudioPlayer(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        if(context != null){
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(li != null){
                li.inflate(R.layout.row_audio_player, this);
                // Child views are looked up only under an Activity context; otherwise the three
                // view fields stay null. nextUpdate also casts the context to Activity.
                if (context instanceof Activity) {
                    playPauseImg = (ImageView) findViewById(R.id.playPause);
                    cursor = findViewById(R.id.cursor);
                    durationBar = findViewById(R.id.durationBar);
                }
            }
        }
    }

    /**
     * The left margin is position × (bar width − cursor width) / duration. With a 300 px bar, a 20
     * px cursor and 5000 of 10000 ms: 5000 × 280 / 10000 = 140 px. duration must be non-zero.
     */
    private void updateDisplay(int position, int duration){
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cursor.getLayoutParams();
        lp.setMargins(position * (durationBar.getMeasuredWidth() - cursor.getMeasuredWidth()) / duration, 0, 0, 0);
        cursor.setLayoutParams(lp);
    }

    /**
     * Each tick cancels its own Timer and calls nextUpdate again, so only one poll is pending at a
     * time while the player keeps playing.
     */
    public void nextUpdate(){
        final Activity activity = (Activity)getContext();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playPauseImg.setImageResource(R.drawable.ic_pause_black);
                                int pos = mediaPlayer.getCurrentPosition();
                                position = position < pos ? pos : position;
                                updateDisplay(position, mediaPlayer.getDuration());
                            }
                        });
                        nextUpdate();
                    }
                }, 50);
            } else if (mediaPlayer.getCurrentPosition() + 50 >= mediaPlayer.getDuration()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playPauseImg.setImageResource(R.drawable.ic_play_arrow_black);
                        position = 0;
                        updateDisplay(position, mediaPlayer.getDuration());
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                });
            }
        }
    }

    /**
     * Passing 0 of 100 only puts the cursor at margin 0; the 100 just avoids a zero denominator.
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playPauseImg.setImageResource(R.drawable.ic_play_arrow_black);
            this.updateDisplay(0, 100);
        }
    }

    /**
     * Acts as a toggle: a playing player is paused, a paused one resumes from its position, and a
     * missing one is created from the given uri. The uri is ignored while a player exists.
     */
    public void play(Context context, Uri uri){
        try {
            if (mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    return;
                }
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepare();
            }
            mediaPlayer.start();
            nextUpdate();
        } catch (IOException e) {
            if(mediaPlayer != null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
            e.printStackTrace();
        }
    }
}
