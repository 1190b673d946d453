/*
 * Practice screen that hosts a ChessViewPractice board and provides it with sounds. The activity
 * owns a SoundPool with move, error and correct sounds, and the board can play them through the
 * public play methods at the shared volume. Board state is loaded from preferences on resume and
 * saved on pause. The screen stays on while visible. An interstitial ad is requested at most once
 * per half hour and shown as the activity is destroyed.
 */
package com.zaltezo.chess;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class ActivityPractice extends AppCompatActivity {

	private ChessViewPractice chessView;
    /**
     * Public so other classes can reach the sound pool and its ids. All three sounds play at the
     * same volume, which setVolume changes.
     */
    public SoundPool soundPool;
    public int moveSoundId, errorSoundId, correctSoundId;
    public float volume = 1f;
    private AdView adView;
    private InterstitialAd interstitialAd = null;
    private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.applyLocale(this);
        setContentView(R.layout.activity_practice);
        prefs = PreferenceManager.getDefaultSharedPreferences(ActivityPractice.this);
        TextView txtTitle = findViewById(R.id.TitlePractice);
        txtTitle.setTypeface(App.getTypeface());
        ImageButton btnHome = findViewById(R.id.ButtonHome);
        btnHome.setOnClickListener(view -> finish());
        ImageButton btnInfo = findViewById(R.id.ButtonMenuInfo);
        btnInfo.setOnClickListener(view -> showInfoDialog());

        // The view is created with this activity and released in onDestroy before the sound pool
        // is freed.
        chessView = new ChessViewPractice(this);
        
        // SoundPool.Builder needs API 21. Older devices use the deprecated constructor with the
        // same 10-stream limit on the music stream.
        if (Build.VERSION.SDK_INT >= 21) {
            soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // SoundPool.load is asynchronous, so a play call made before loading finishes can stay
        // silent.
        moveSoundId = soundPool.load(this, R.raw.move, 1);
        errorSoundId = soundPool.load(this, R.raw.practice_error, 1);
        correctSoundId = soundPool.load(this, R.raw.practice_correct, 1);

		MobileAds.initialize(this, getString(R.string.google_ads_app_id));
		adView = findViewById(R.id.adViewPractice);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

        // Prepare an interstitial ad every half hour
        long intTime = prefs.getLong("afterPractice", 0);
        // 1800000 ms is 30 minutes. A missing "afterPractice" reads as 0, so the first visit
        // always requests an ad. After an ad is shown, later visits request none until half an
        // hour has passed.
        if ((intTime + 1800000) < System.currentTimeMillis()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest interstitialadRequest = new AdRequest.Builder().build();     
            interstitialAd.loadAd(interstitialadRequest);
        }
    }

	@Override
	protected void onDestroy() {
		chessView.release();
		if(adView != null) adView.destroy();
        showInterstitialAd();
        soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Keep-screen-on is cleared here and added again in onResume, so it holds only while the
		// practice screen is in front.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(ActivityPractice.this);
        SharedPreferences.Editor e = prefs.edit();
        // The view writes its state into one editor, committed by a single apply.
        chessView.saveState(e);
        e.apply();
		if(adView != null) adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyFullScreen();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(ActivityPractice.this);
        // State is loaded before refresh, so the board redraws with the restored position.
        chessView.loadState(prefs);
        chessView.refresh();
	}

	private void showInfoDialog() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this, R.style.CheessDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dialog_info, null);
        dlgAlert.setView(dlgView);
        WebView webView = dlgView.findViewById(R.id.webAbout);
        int language = prefs.getInt("language", 0);
        String localeNow = Locale.getDefault().getLanguage();
        // Setting 1 forces English and 2 forces "in"; any other value, such as 0, uses the device
        // language. The "in" page loads only when the resolved code is "in"; every other language
        // gets the English page.
        if (language == 1) localeNow = "en";
        else if (language == 2) localeNow = "in"; 
        if (localeNow.equals("in")) webView.loadUrl("file:///android_asset/info-in.html");
        else webView.loadUrl("file:///android_asset/info-en.html");
        Button btn = dlgView.findViewById(R.id.dialog_negative_btn);
        btn.setTypeface(App.getTypeface());
        AlertDialog alert = dlgAlert.create();
        btn.setOnClickListener(v -> alert.dismiss());
        alert.show();
    }
    
    private void applyFullScreen() {
		boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(ActivityPractice.this).getBoolean("fullScreen", true);
		if(fullScreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

    private void showInterstitialAd() {
        // The timestamp is updated only when an ad was loaded and shown, so a failed load leaves
        // the next visit free to request again.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Update last showing time
            SharedPreferences.Editor e = prefs.edit();
            e.putLong("afterPractice", System.currentTimeMillis());
            e.apply();
        }
    }

    public SharedPreferences getPrefs(){
         // Returns the cached preferences when set, otherwise fetches the default ones without
         // caching them.
         return prefs == null ? PreferenceManager.getDefaultSharedPreferences(ActivityPractice.this) : prefs;
    }

    public void setVolume(float f) {
        this.volume = f;
    }

    public void playMoveSound() {
        soundPool.play(moveSoundId, volume, volume, 1, 0, 1f);
    }

    public void playErrorSound() {
        soundPool.play(errorSoundId, volume, volume, 1, 0, 1f);
    }

    public void playCorrectSound() {
        soundPool.play(correctSoundId, volume, volume, 1, 0, 1f);
    }

}
