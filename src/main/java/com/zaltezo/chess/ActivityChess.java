/*
 * Hosts a chess board view and wires the app's settings, sounds, statistics and ads around it.
 * Each onPause writes the current game as PGN plus the board view's own settings into the default
 * shared preferences, and each onResume reads them back, so a rotation, a restart or returning to
 * the app all restore the same position. The settings dialog writes the same store and either
 * reapplies it to the board or restarts the activity when the locale or full-screen flag must
 * change. The board view reports results back through saveGameResult and the public play*Sound
 * methods.
 */
package com.zaltezo.chess;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zaltezo.chess.adapters.LanguageAdapter;
import com.zaltezo.chess.statistics.StatsRepository;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityChess extends AppCompatActivity {

    /**
     * Created in onCreate and used by every lifecycle method, so none of them may run before
     * onCreate has assigned it.
     */
    private ChessView chessView;
    /**
     * Public, together with the sound ids below, so the board code can reach them; the ids are
     * only valid for this pool and become meaningless once onDestroy releases it.
     */
    public SoundPool soundPool;
    public int moveSoundId;
    public int captureSoundId;
    public int checkSoundId;
    public int checkmateSoundId;
    public int drawSoundId;
    /**
     * Left and right channel volume for every play call, where 1.0 is full volume; setVolume
     * changes it for all later sounds.
     */
    public float volume = 1.0F;
    private StatsRepository statsRepository;
    private AdView adView;
    /**
     * Holds the language the settings spinner currently shows, read only when the dialog's
     * positive button saves it.
     */
    private int languageIndex = 0;
    private InterstitialAd interstitialAd = null;


    /**
     * Shows a WebView with a bundled HTML page whose language follows the stored "language"
     * setting, plus buttons to rate the app or close.
     */
    private void showAboutDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CheessDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_about, null);
        dialogBuilder.setView(view);

        WebView webAbout = view.findViewById(R.id.webAbout);
        // Setting 0 follows the device language, 1 forces "en" and 2 forces "in"; for example, a
        // German device with setting 0 yields "de", which is not "in", so the English page is
        // shown.
        int language = getSettings().getInt("language", 0);
        String localeCode = Locale.getDefault().getLanguage();
        if (language == 1)
            localeCode = "en";
        else if (language == 2)
            localeCode = "in";

        if (localeCode.equals("in"))
            webAbout.loadUrl("file:///android_asset/about-in.html");
        else
            webAbout.loadUrl("file:///android_asset/about-en.html");
        // Two overrides are needed because older platforms call the String variant and API 24 and
        // later call the request variant; both send web and market links to an external
        // ACTION_VIEW activity and return true so the WebView itself does not navigate.
        webAbout.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://"))) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                }
                // Returning false lets the WebView load any other link itself, such as another
                // bundled page.
                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (url != null) {
                    String strUrl = url.toString();
                    if (strUrl.startsWith("http://") || strUrl.startsWith("https://") || strUrl.startsWith("market://")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(browserIntent);
                        return true;
                    }
                }
                return false;
            }
        });

        Button positiveButton = view.findViewById(R.id.dialog_positive_btn);
        Button negativeButton = view.findViewById(R.id.dialog_negative_btn);
        positiveButton.setTypeface(App.getTypeface());
        negativeButton.setTypeface(App.getTypeface());

        final AlertDialog dialog = dialogBuilder.create();
        // Dismisses before starting the rating flow so the dialog does not linger over the
        // activity it may open.
        positiveButton.setOnClickListener(v -> {
            dialog.dismiss();
            App.rateApp(this);
        });

        negativeButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Builds the settings dialog from the stored preferences; nothing is written until the
     * positive button is pressed, so cancelling leaves every setting unchanged.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CheessDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_settings, null);
        dialogBuilder.setView(view);

        LinearLayout layoutShowMoves = view.findViewById(R.id.layoutShowMoves);
        AppCompatCheckBox checkShowMoves = view.findViewById(R.id.checkShowMoves);
        // All four checkboxes default to true when the key has never been stored, matching the
        // defaults used when the values are read elsewhere.
        boolean showMoves = getSettings().getBoolean("showMoves", true);
        if (showMoves)
            checkShowMoves.setChecked(true);
        else
            checkShowMoves.setChecked(false);
        // The whole row toggles its checkbox, so tapping the label works as well as tapping the
        // box.
        layoutShowMoves.setOnClickListener(v -> checkShowMoves.setChecked(!checkShowMoves.isChecked()));

        LinearLayout layoutShowLastMove = view.findViewById(R.id.layoutShowLastMove);
        AppCompatCheckBox checkShowLastMove = view.findViewById(R.id.checkShowLastMove);
        boolean showLastMove = getSettings().getBoolean("showLastMove", true);
        if (showLastMove)
            checkShowLastMove.setChecked(true);
        else
            checkShowLastMove.setChecked(false);
        layoutShowLastMove.setOnClickListener(v -> checkShowLastMove.setChecked(!checkShowLastMove.isChecked()));

        LinearLayout layoutFullScreen = view.findViewById(R.id.layoutFullScreen);
        AppCompatCheckBox checkFullScreen = view.findViewById(R.id.checkFullScreen);
        boolean fullScreen = getSettings().getBoolean("fullScreen", true);
        if (fullScreen)
            checkFullScreen.setChecked(true);
        else
            checkFullScreen.setChecked(false);
        layoutFullScreen.setOnClickListener(v -> checkFullScreen.setChecked(!checkFullScreen.isChecked()));

        LinearLayout layoutPrevNext = view.findViewById(R.id.layoutPrevNext);
        AppCompatCheckBox checkPrevNext = view.findViewById(R.id.checkPrevNext);
        boolean prevNext = getSettings().getBoolean("prevNext", true);
        if (prevNext)
            checkPrevNext.setChecked(true);
        else
            checkPrevNext.setChecked(false);
        layoutPrevNext.setOnClickListener(v -> checkPrevNext.setChecked(!checkPrevNext.isChecked()));

        AppCompatSpinner spinnerLanguage = view.findViewById(R.id.spinnerLanguage);

        String[] arr = getResources().getStringArray(R.array.arrLanguage);
        List<String> listItem = Arrays.asList(arr);
        LanguageAdapter spinnerAdapter = new LanguageAdapter(this, R.layout.item_spinner_setting, listItem);

        spinnerAdapter.setDropDownViewResource(R.layout.item_spinner_setting_dropdown);
        spinnerLanguage.setAdapter(spinnerAdapter);
        // The spinner starts at the stored language index; a selection only updates the field, so
        // leaving the dialog through cancel discards it.
        languageIndex = getSettings().getInt("language", 0);
        spinnerLanguage.setSelection(languageIndex, true);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                languageIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        TextView tvTitleSettings = view.findViewById(R.id.tvTitleSettings);
        TextView tvTitleFullScreen = view.findViewById(R.id.tvTitleFullScreen);
        TextView tvDescFullScreen = view.findViewById(R.id.tvDescFullScreen);

        TextView tvTitleShowMoves = view.findViewById(R.id.tvTitleShowMoves);
        TextView tvDescShowMoves = view.findViewById(R.id.tvDescShowMoves);
        TextView tvTitleShowLastMove = view.findViewById(R.id.tvTitleShowLastMove);
        TextView tvDescShowLastMove = view.findViewById(R.id.tvDescShowLastMove);
        TextView tvTitlePrevNext = view.findViewById(R.id.tvTitlePrevNext);
        TextView tvDescPrevNext = view.findViewById(R.id.tvDescPrevNext);
        TextView tvTitleLanguage = view.findViewById(R.id.tvTitleLanguage);

        Button positiveButton = view.findViewById(R.id.dialog_positive_btn);
        Button negativeButton = view.findViewById(R.id.dialog_negative_btn);
        tvTitleSettings.setTypeface(App.getTypeface());
        tvTitleFullScreen.setTypeface(App.getTypeface());
        tvDescFullScreen.setTypeface(App.getTypeface());
        tvTitleShowMoves.setTypeface(App.getTypeface());
        tvDescShowMoves.setTypeface(App.getTypeface());
        tvTitleShowLastMove.setTypeface(App.getTypeface());
        tvDescShowLastMove.setTypeface(App.getTypeface());
        tvTitlePrevNext.setTypeface(App.getTypeface());
        tvDescPrevNext.setTypeface(App.getTypeface());
        tvTitleLanguage.setTypeface(App.getTypeface());
        positiveButton.setTypeface(App.getTypeface());
        negativeButton.setTypeface(App.getTypeface());
        final AlertDialog dialog = dialogBuilder.create();
        positiveButton.setOnClickListener(v -> {
            // A restart is needed only when full-screen or language differ from what is stored,
            // because the window flag and locale are applied in onCreate and onResume rather than
            // live; this comparison must run before the editor writes the new values.
            boolean needReset = true;
            if (getSettings().getBoolean("fullScreen", true) == checkFullScreen.isChecked() && getSettings().getInt("language", 0) == languageIndex)
                needReset = false;
            SharedPreferences.Editor editor = getSettings().edit();
            // The board view's own settings go into the same editor so they are saved in the same
            // apply as the dialog's values.
            chessView.saveSettings(editor);
            editor.putBoolean("fullScreen", checkFullScreen.isChecked());
            editor.putBoolean("showMoves", checkShowMoves.isChecked());
            editor.putBoolean("showLastMove", checkShowLastMove.isChecked());
            editor.putBoolean("prevNext", checkPrevNext.isChecked());
            editor.putInt("language", languageIndex);
            editor.apply();
            if (needReset) {
                restartActivity();
            } else {
                // Without a restart the board re-reads the just-applied preferences so the display
                // options take effect at once.
                chessView.loadSettings(getSettings());
                dialog.cancel();
            }
        });

        negativeButton.setOnClickListener(v -> dialog.cancel());
        // Prevents a stray touch outside the dialog from silently discarding the edits.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Clears the saved game so the next onResume falls back to the default PGN, resets the board
     * number and play time, and stamps the start time that saveGameResult later records.
     */
    private void startNewGame() {
        SharedPreferences.Editor editor = getSettings().edit();
        editor.putInt("boardNum", 0);
        // Writing null for a SharedPreferences string removes the key, which is what makes later
        // reads return their default.
        editor.putString("game_pgn", null);
        editor.putLong("timePlay", 0);
        String dateTimeStrt = App.getCurrentDateTime();
        editor.putString("dateTimeStartPlay", dateTimeStrt);
        editor.apply();
        chessView.newGame();
    }

    private void applyFullScreenFlag() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fullScreen = settings.getBoolean("fullScreen", true);
        if (fullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Finishing and relaunching makes onPause save the game and the new instance's onCreate and
     * onResume reapply locale, layout and full-screen; both zero transitions suppress the
     * animation so the swap looks like an in-place refresh.
     */
    private void restartActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(new Intent(this, ActivityChess.class));
        overridePendingTransition(0, 0);
    }

    /**
     * Plays once at priority 1 with loop count 0 and normal rate 1.0; the other play methods
     * differ only in the sound id.
     */
    public void playCaptureSound() {
        soundPool.play(captureSoundId,
                volume, volume, 1, 0, 1.0f);
    }

    public void playCheckSound() {
        soundPool.play(checkSoundId,
                volume, volume, 1, 0, 1.0f);
    }

    public void playCheckmateSound() {
        soundPool.play(checkmateSoundId,
                volume, volume, 1, 0, 1.0f);
    }

    public void playDrawSound() {
        soundPool.play(drawSoundId,
                volume, volume, 1, 0, 1.0f);
    }

    public void playMoveSound() {
        soundPool.play(moveSoundId,
                volume, volume, 1, 0, 1.0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale is applied before setContentView so the inflated layout picks up strings in
        // the chosen language.
        super.onCreate(savedInstanceState);
        App.applyLocale(this);

        setContentView(R.layout.activity_chess);
        TextView tvOpp = findViewById(R.id.TvOpp);
        TextView tvMe = findViewById(R.id.TvMe);
        tvOpp.setTypeface(App.getTypeface());
        tvMe.setTypeface(App.getTypeface());

        statsRepository = new StatsRepository(this);
        chessView = new ChessView(this);

        // A launching intent with key_newgame set to 1 discards the saved game; without extras, or
        // with any other value, the stored game is resumed by onResume.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int newgame = extras.getInt("key_newgame");
            if (newgame == 1) {
                startNewGame();
            }
        }
        ImageButton ButtonHome = findViewById(R.id.ButtonHome);
        ButtonHome.setOnClickListener(v -> {
            finish();
        });

        // Menu item ids 1 to 3 chosen here must match the ids tested in the click listener below.
        final QuickAction mainMenuPopup = new QuickAction(this, 1);
        ActionItem ID_START_SETTINGS = new ActionItem(1, getResources().getString(R.string.start_settings), App.getDrawableCompat(this, R.drawable.ic_settings));
        ActionItem ID_START_GIVE_RATE = new ActionItem(2, getResources().getString(R.string.start_give_rate), App.getDrawableCompat(this, R.drawable.ic_rate));
        ActionItem ID_START_ABOUT = new ActionItem(3, getResources().getString(R.string.start_about), App.getDrawableCompat(this, R.drawable.ic_about));

        mainMenuPopup.addActionItem(ID_START_SETTINGS);
        mainMenuPopup.addActionItem(ID_START_GIVE_RATE);
        mainMenuPopup.addActionItem(ID_START_ABOUT);

        mainMenuPopup.setOnActionItemClickListener((source, position, itemId) -> {
            if (itemId == 1) {
                showSettingsDialog();
            } else if (itemId == 2) {
                App.rateApp(ActivityChess.this);
            } else if (itemId == 3) {
                showAboutDialog();
            }
        });
        ImageButton ButtonMenu = findViewById(R.id.ButtonMenu);
        ButtonMenu.setOnClickListener(v -> {
            mainMenuPopup.show(v);
            mainMenuPopup.setAnimStyle(4);
        });

        // SoundPool.Builder exists only from API 21; older versions use the constructor with the
        // music stream, and both allow up to 10 sounds playing at once.
        if (Build.VERSION.SDK_INT >= 21) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .build();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // SoundPool loads these asynchronously, so a sound requested before its load completes may
        // not play.
        moveSoundId = soundPool.load(this, R.raw.move, 1);
        captureSoundId = soundPool.load(this, R.raw.capture, 1);
        checkSoundId = soundPool.load(this, R.raw.check, 1);
        checkmateSoundId = soundPool.load(this, R.raw.checkmate, 1);
        drawSoundId = soundPool.load(this, R.raw.draw, 1);

        MobileAds.initialize(this, getString(R.string.google_ads_app_id));
        adView = findViewById(R.id.adViewChess);
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        adView.loadAd(adRequestBanner);

        // Loaded once per activity instance and shown only from saveGameResult when a game result
        // is stored.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequestfull = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequestfull);
    }

    @Override
    protected void onDestroy() {
        // Release the board view, the sounds and the statistics database before the activity is
        // torn down.
        chessView.release();
        soundPool.release();
        statsRepository.close();
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Lets the screen sleep again while the game is not visible; onResume sets the flag back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences.Editor editor = getSettings().edit();
        // The current game is saved on every pause so onResume, a restart or a later launch can
        // rebuild the position.
        editor.putString("game_pgn", chessView.getPgn());
        chessView.saveSettings(editor);
        editor.apply();
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locale and full-screen are reapplied on each resume because the preferences may have
        // changed while the activity was away.
        App.applyLocale(this);
        applyFullScreenFlag();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences preferences = getSettings();
        String openingDb_uri = preferences.getString("OpeningDb", null);
        // Without a user-chosen opening database the bundled db.bin asset is used, with a target
        // path inside the app's database directory; otherwise the path of the stored URI is passed
        // to the board view instead.
        if (openingDb_uri == null) {
            try {
                String path = getDatabasePath("db.bin").getAbsolutePath();
                chessView.setOpeningDb(getAssets().open("db.bin"), path, 17);
            } catch (IOException e) {
                // A failure to open the bundled asset is swallowed, so the game still loads
                // without an opening database.
                e.getMessage();
            }
        } else {
            Uri uri = Uri.parse(openingDb_uri);
            chessView.setOpeningDbPath(uri.getPath());
        }
        // Falls back to Setting.DEFAULT_PGN when no game has been saved or startNewGame removed
        // it.
        String lastboard = preferences.getString("game_pgn", Setting.DEFAULT_PGN);
        loadGame(lastboard);
        // Settings are applied after the game is loaded, then the view is redrawn with both.
        chessView.loadSettings(preferences);
        chessView.updateView();
        if (adView != null)
            adView.resume();
    }

    /**
     * Records a finished game in the statistics store, using the start time stamped by
     * startNewGame or the current time when none was stored, then shows the interstitial ad only
     * if it has finished loading.
     */
    public void saveGameResult(long timeMillis, int playMode, int level, boolean playAsBlack, int winOrLose) {
        String dateTimeStrt = getSettings().getString("dateTimeStartPlay", App.getCurrentDateTime());
        statsRepository.insertStat(dateTimeStrt, timeMillis, playMode, level, playAsBlack, winOrLose);
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Every read and write in this activity goes through the default shared preferences, the same
     * store applyFullScreenFlag reads directly.
     */
    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * A null game leaves the board as it is; a PGN the board view rejects shows an error message,
     * and the view is redrawn in either case.
     */
    private void loadGame(String savedGame) {
        if (savedGame != null) {
            if (!chessView.loadPgn(savedGame))
                App.showMessage(this, getString(R.string.err_load_pgn));
            chessView.updateView();
        }
    }
}
