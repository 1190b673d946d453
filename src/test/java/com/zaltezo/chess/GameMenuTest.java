/*
 * Robolectric tests of the game screen's three-item menu: settings, rating and about. Each test
 * opens a saved game in friend mode from home's continue button, opens the popup and clicks an
 * item by position, then checks the views, started intents and preferences.
 */
package com.zaltezo.chess;

import static com.zaltezo.chess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    private static ActivityChess game() {
        // A one-move game in friend mode; boardNum 2 matches the two positions of that game.
        prefs().edit().putInt("boardNum", 2).putInt("playMode", 1).putString("game_pgn", "[Result \"*\"]\n\n1.e4 *\n").apply();
        ActivityHome home = home().get();
        return open(home, home.findViewById(R.id.buttonContinue), ActivityChess.class).get();
    }

    /** Opens the game's menu and touches its item at the position. */
    private static void menu(ActivityChess chess, int position) {
        chess.findViewById(R.id.ButtonMenu).performClick();
        // The popup's content view holds the items, in order settings, rate, about.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, list.getChildCount());
        list.getChildAt(position).performClick();
    }

    @Test
    public void settingsChangeTheGameAtOnce() {
        ActivityChess chess = game();
        assertTrue(shown(chess, R.id.ButtonPrev));
        menu(chess, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Toggling the previous/next setting and confirming must hide both buttons without
        // restarting the activity.
        dialog.findViewById(R.id.layoutPrevNext).performClick();
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(shown(chess, R.id.ButtonPrev));
        assertFalse(shown(chess, R.id.ButtonNext));
        assertFalse(chess.isFinishing());
        // The game is kept with the settings.
        assertEquals(2, prefs().getInt("boardNum", 0));
    }

    @Test
    public void rateOpensTheStorePage() {
        ActivityChess chess = game();
        menu(chess, 1);
        Intent store = shadowOf(chess).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the suffix is checked, which holds for both the market link and the web link.
        assertTrue(store.getDataString().endsWith("details?id=com.zaltezo.chess"));
    }

    @Test
    public void aboutShowsThePageOfTheLanguageAndOpensLinksOutside() {
        // Language 2 picks the Indonesian page, ending in -in.
        prefs().edit().putInt("language", 2).apply();
        ActivityChess chess = game();
        menu(chess, 2);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webAbout);
        assertEquals("file:///android_asset/about-in.html", shadowOf(web).getLastLoadedUrl());
        // External links are taken from the WebView (true) and opened in another activity; asset
        // pages stay inside it (false).
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://id.wikipedia.org/wiki/Catur"));
        assertEquals("https://id.wikipedia.org/wiki/Catur", shadowOf(chess).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/about-en.html"));
    }
}
