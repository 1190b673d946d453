/*
 * Home screen of the chess app: it styles the menu buttons with the app typeface and either opens
 * another activity or shows the new-game or settings dialog. The default SharedPreferences are the
 * state shared with the other activities. The settings dialog writes display and language keys and
 * recreates the screen when full screen or language changed. The play dialog resets the saved-game
 * keys, stores mode, level and colour, then starts ActivityChess as a new game. onResume re-reads
 * locale and preferences each time, so returning from a game or from settings refreshes the labels
 * and the Continue button.
 */
package com.zaltezo.chess;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zaltezo.chess.adapters.LanguageAdapter;
import com.zaltezo.chess.views.NumberPicker;

import java.util.Arrays;

public class ActivityHome extends AppCompatActivity {

    /**
     * The menu views are looked up once in onCreate and reused in onResume to re-set their texts
     * and visibility.
     */
    private ImageView logoImage;
    private Button continueButton, playComputerButton, playHumanButton, practiceButton, statisticButton, settingsButton;
    private RelativeLayout buttonArea;
    private AdView adView;
    /**
     * Level picked in the play dialog. It is loaded from "levelPly" when the dialog opens, updated
     * by the picker listener, and saved only when a game against the computer starts.
     */
    private int level;
    /**
     * Language index chosen in the settings spinner. It is reset from the "language" preference
     * each time the dialog opens and written back only on the positive button.
     */
    private int language = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView, so the layout is inflated after the chosen
        // language is set.
        App.applyLocale(this);
        setContentView(R.layout.activity_home);
        logoImage = findViewById(R.id.logoHome);
        continueButton = findViewById(R.id.buttonContinue);
        playComputerButton = findViewById(R.id.buttonPlayPC);
        playHumanButton = findViewById(R.id.buttonPlayHuman);
        practiceButton = findViewById(R.id.buttonPractice);
        statisticButton = findViewById(R.id.buttonStatistic);
        settingsButton = findViewById(R.id.buttonSettings);
        continueButton.setTypeface(App.getTypeface());
        playComputerButton.setTypeface(App.getTypeface());
        playHumanButton.setTypeface(App.getTypeface());
        practiceButton.setTypeface(App.getTypeface());
        statisticButton.setTypeface(App.getTypeface());
        settingsButton.setTypeface(App.getTypeface());
        buttonArea = findViewById(R.id.buttonArea);
        // Raises the button container above its siblings in the relative layout, so the buttons
        // stay on top and clickable where views overlap; onResume repeats it.
        buttonArea.bringToFront();

        continueButton.setOnClickListener(view -> {
            Intent sIntent = new Intent(ActivityHome.this, ActivityChess.class);
            startActivity(sIntent);
        });
        // The mode argument is 1 for a game against the computer and 2 for a game between two
        // people; showPlayDialog branches on it.
        playComputerButton.setOnClickListener(view -> showPlayDialog(1));
        playHumanButton.setOnClickListener(view -> showPlayDialog(2));
        practiceButton.setOnClickListener(view -> {
            Intent sIntent = new Intent(ActivityHome.this, ActivityPractice.class);
            startActivity(sIntent);
        });
        statisticButton.setOnClickListener(view -> {
            Intent sIntent = new Intent(ActivityHome.this, ActivityStatistic.class);
            startActivity(sIntent);
        });
        settingsButton.setOnClickListener(view -> showSettingsDialog());

        MobileAds.initialize(this, getString(R.string.google_ads_app_id));
        adView = findViewById(R.id.adViewHome);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The listener is set after loadAd, and the banner is made visible only in onAdLoaded. A
        // request that never loads leaves the banner's visibility as the layout set it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every label is set again from resources after re-applying the locale, so texts follow
        // the current language setting each time the screen returns to the foreground.
        App.applyLocale(this);
        buttonArea.bringToFront();
        logoImage.setImageResource(R.drawable.logo);
        continueButton.setText(R.string.start_continue);
        playComputerButton.setText(R.string.start_play);
        playHumanButton.setText(R.string.start_play_friend);
        practiceButton.setText(R.string.start_practice);
        statisticButton.setText(R.string.activity_statistic);
        settingsButton.setText(R.string.start_settings);
        applyFullScreen();

        // Continue replaces the logo only when more than one board has been stored. For example,
        // right after the play dialog writes boardNum 0, or when the value is 1, the logo shows
        // and Continue is hidden; at 2 or more, Continue shows and the logo is hidden.
        if (getPrefs().getInt("boardNum", 0) > 1) {
            continueButton.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);
        }
        else {
            continueButton.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
        }
        if (adView != null) adView.resume();
    }

    private void applyFullScreen() {
        boolean fullScreen = PreferenceManager.getDefaultSharedPreferences(ActivityHome.this).getBoolean("fullScreen", true);
        // "fullScreen" defaults to true, so a fresh install runs without the status bar until the
        // user unticks it in settings.
        if (fullScreen) getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Builds the settings dialog from the current preferences. Each row toggles its checkbox so
     * the whole row is tappable, and nothing is written until the positive button is pressed, so
     * cancelling discards every change.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this, R.style.CheessDialog);
        LayoutInflater inflater = getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dialog_settings, null);
        dlgAlert.setView(dlgView);
        LinearLayout choiceShowMoves = dlgView.findViewById(R.id.layoutShowMoves);
        final AppCompatCheckBox checkShowMoves = dlgView.findViewById(R.id.checkShowMoves);
        boolean showMoves = getPrefs().getBoolean("showMoves", true);
        // Each checkbox defaults to ticked when its key has never been saved, matching the
        // defaults used by the readers of these keys.
        if (showMoves) checkShowMoves.setChecked(true);
        else checkShowMoves.setChecked(false);
        choiceShowMoves.setOnClickListener(view -> {
            checkShowMoves.setChecked(!checkShowMoves.isChecked());
        });
        LinearLayout choiceShowLastMove = dlgView.findViewById(R.id.layoutShowLastMove);
        final AppCompatCheckBox checkShowLastMove = dlgView.findViewById(R.id.checkShowLastMove);
        boolean showLastMove = getPrefs().getBoolean("showLastMove", true);
        if (showLastMove) checkShowLastMove.setChecked(true);
        else checkShowLastMove.setChecked(false);
        choiceShowLastMove.setOnClickListener(view -> {
            checkShowLastMove.setChecked(!checkShowLastMove.isChecked());
        });
		LinearLayout choiceFullScreen = dlgView.findViewById(R.id.layoutFullScreen);
		final AppCompatCheckBox checkFullScreen = dlgView.findViewById(R.id.checkFullScreen);
		boolean fullScreen = getPrefs().getBoolean("fullScreen", true);
		if(fullScreen) checkFullScreen.setChecked(true);
		else checkFullScreen.setChecked(false);
		choiceFullScreen.setOnClickListener(view -> {
		    checkFullScreen.setChecked(!checkFullScreen.isChecked());
		});
        LinearLayout choicePrevNext = dlgView.findViewById(R.id.layoutPrevNext);
        final AppCompatCheckBox checkPrevNext = dlgView.findViewById(R.id.checkPrevNext);
        boolean prevNext = getPrefs().getBoolean("prevNext", true);
        if(prevNext) checkPrevNext.setChecked(true);
        else checkPrevNext.setChecked(false);
        choicePrevNext.setOnClickListener(view -> {
            checkPrevNext.setChecked(!checkPrevNext.isChecked());
        });

        AppCompatSpinner spinnerLanguage = dlgView.findViewById(R.id.spinnerLanguage);
        ArrayAdapter<String> arrayAdapter = new LanguageAdapter(this, R.layout.item_spinner_setting, Arrays.asList(getResources().getStringArray(R.array.arrLanguage)));
        arrayAdapter.setDropDownViewResource(R.layout.item_spinner_setting_dropdown);
        spinnerLanguage.setAdapter(arrayAdapter);
        language = getPrefs().getInt("language", 0);
        // The stored index is used directly as the spinner position, so it must stay within the
        // length of the language array.
        spinnerLanguage.setSelection(language, true);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                language = i;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

		TextView titleSettings = dlgView.findViewById(R.id.tvTitleSettings);
		TextView titleFullScreen = dlgView.findViewById(R.id.tvTitleFullScreen);
		TextView descFullScreen = dlgView.findViewById(R.id.tvDescFullScreen);
        TextView titleShowMoves = dlgView.findViewById(R.id.tvTitleShowMoves);
        TextView descShowMoves = dlgView.findViewById(R.id.tvDescShowMoves);
        TextView titleShowLastMove = dlgView.findViewById(R.id.tvTitleShowLastMove);
        TextView descShowLastMove = dlgView.findViewById(R.id.tvDescShowLastMove);
        TextView titlePrevNext = dlgView.findViewById(R.id.tvTitlePrevNext);
        TextView descPrevNext = dlgView.findViewById(R.id.tvDescPrevNext);
        TextView titleLanguage = dlgView.findViewById(R.id.tvTitleLanguage);
		Button btnPositive = dlgView.findViewById(R.id.dialog_positive_btn);
        Button btnNegative = dlgView.findViewById(R.id.dialog_negative_btn);
        titleSettings.setTypeface(App.getTypeface());
		titleFullScreen.setTypeface(App.getTypeface());
        descFullScreen.setTypeface(App.getTypeface());
        titleShowMoves.setTypeface(App.getTypeface());
        descShowMoves.setTypeface(App.getTypeface());
        titleShowLastMove.setTypeface(App.getTypeface());
        descShowLastMove.setTypeface(App.getTypeface());
        titlePrevNext.setTypeface(App.getTypeface());
        descPrevNext.setTypeface(App.getTypeface());
        titleLanguage.setTypeface(App.getTypeface());
        btnPositive.setTypeface(App.getTypeface());
        btnNegative.setTypeface(App.getTypeface());

        AlertDialog alert = dlgAlert.create();
        btnPositive.setOnClickListener(v -> {
            // The comparison runs before the new values are written. Only full screen and language
            // count as changes needing a restart; the other three toggles are saved without one.
            // Example: stored language 0 and spinner at 1 gives true, so the screen is recreated.
            boolean isChanged = getPrefs().getBoolean("fullScreen", true) != checkFullScreen.isChecked() || getPrefs().getInt("language", 0) != language;
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean("fullScreen", checkFullScreen.isChecked());
            editor.putBoolean("showMoves", checkShowMoves.isChecked());
            editor.putBoolean("showLastMove", checkShowLastMove.isChecked());
            editor.putBoolean("prevNext", checkPrevNext.isChecked());
            editor.putInt("language", language);
            editor.apply();
            if (isChanged) {
                alert.dismiss();
                restartActivity();
            } else {
                alert.dismiss();
            }
        });
        btnNegative.setOnClickListener(v -> alert.dismiss());

		// Touching outside does not close the dialog, so it closes only through the two buttons.
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Recreates the screen by finishing it and starting its own intent. Both
	 * overridePendingTransition(0, 0) calls suppress the close and open animations, so the new
	 * language or full-screen mode appears as a redraw.
	 */
	private void restartActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

	private void showPlayDialog(final int mode) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this, R.style.CheessDialog);
		LayoutInflater inflater = getLayoutInflater();
		View dlgView = inflater.inflate(R.layout.dialog_play, null);
		dlgAlert.setView(dlgView);
        RelativeLayout chooseLayout = dlgView.findViewById(R.id.layout_choose_level);
        TextView txtTitleLevel = dlgView.findViewById(R.id.dialog_title_level);
        // The stored level (default 1) is pushed into the picker and then read back, so level
        // holds the value the picker actually shows even if the user never moves it.
        level = getPrefs().getInt("levelPly", 1);
        NumberPicker numberPicker = dlgView.findViewById(R.id.number_level);
        numberPicker.setValue(level);
        level = numberPicker.getValue();
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> level = newVal);
        TextView txtTitlePlayer = dlgView.findViewById(R.id.dialog_title_player);
        LinearLayout selectWhiteLayout = dlgView.findViewById(R.id.radio_select_white);
        LinearLayout selectBlackLayout = dlgView.findViewById(R.id.radio_select_black);
        final AppCompatRadioButton radioWhite = dlgView.findViewById(R.id.radio_white);
        final AppCompatRadioButton radioBlack = dlgView.findViewById(R.id.radio_black);
        TextView txtWhitePlayer = dlgView.findViewById(R.id.tv_player_white);
        TextView txtBlackPlayer = dlgView.findViewById(R.id.tv_player_black);
		Button btnPlay = dlgView.findViewById(R.id.dialog_positive_btn);
		txtTitleLevel.setTypeface(App.getTypeface());
		numberPicker.setTypeface(App.getTypeface());
        txtTitlePlayer.setTypeface(App.getTypeface());
        txtWhitePlayer.setTypeface(App.getTypeface());
		txtBlackPlayer.setTypeface(App.getTypeface());
		btnPlay.setTypeface(App.getTypeface());
		// The radios are changed here only when black was chosen last time; otherwise they keep
		// the state set in the layout.
		boolean playAsBlack = getPrefs().getBoolean("playAsBlack", false);
		if(playAsBlack){
			radioWhite.setChecked(false);
			radioBlack.setChecked(true);
		}
		// The two rows act as one radio group by checking one button and unchecking the other by
		// hand.
		selectWhiteLayout.setOnClickListener(view -> {
		    radioWhite.setChecked(true);
		    radioBlack.setChecked(false);
		});
		selectBlackLayout.setOnClickListener(view -> {
		    radioWhite.setChecked(false);
		    radioBlack.setChecked(true);
		});
		// A game between two people has no computer level, so the level chooser is hidden and the
		// colour section is titled for player one.
		if(mode == 2){
            chooseLayout.setVisibility(View.GONE);
            txtTitlePlayer.setText(getString(R.string.title_player_one));
		}
		AlertDialog alert = dlgAlert.create();

		btnPlay.setOnClickListener(view -> {
            alert.dismiss();
            // Starting a game clears the saved-game keys. boardNum goes back to 0, so Continue
            // stays hidden on the next resume until the game has stored more boards.
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt("boardNum", 0);
            editor.putString("game_pgn", null);
            editor.putLong("timePlay", 0);
            editor.putString("dateTimeStartPlay", App.getCurrentDateTime());
            // The stored playMode is 0 for the computer and 1 for a friend, one less than the
            // dialog's mode argument. levelPly is saved only in computer mode, so a friend game
            // keeps the previous level.
            if(mode == 1){ // play with computer
                editor.putInt("playMode", 0);
                editor.putInt("levelPly", level);
            } else { // play with friend
                editor.putInt("playMode", 1);
            }
            if(radioBlack.isChecked()){
                editor.putBoolean("playAsBlack", true);
            } else editor.putBoolean("playAsBlack", false);
            editor.apply();
            Intent sIntent = new Intent(ActivityHome.this, ActivityChess.class);
            // The "key_newgame" extra marks this launch as a new game; the Continue button starts
            // the same activity without it.
            sIntent.putExtra("key_newgame", 1);
            startActivity(sIntent);
        });
		alert.show();
	}

	/**
	 * Each call fetches the default SharedPreferences, the same store that every activity in this
	 * app reads.
	 */
	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(ActivityHome.this);
	}

}
