/*
 * Drives the home screen under Robolectric by building it, tapping its buttons and the dialogs
 * they open, then reading shared preferences and the intents it started. Each test starts from
 * empty preferences because Robolectric gives every test a fresh application, so any setup is
 * written before home() builds the activity. Started activities are only queued, and
 * getNextStartedActivity pops the queued intent so it can be checked or built into the next
 * screen.
 */
package com.zaltezo.chess;

import static com.zaltezo.chess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static final int[] BUTTONS = {R.id.buttonPlayPC, R.id.buttonPlayHuman, R.id.buttonPractice, R.id.buttonStatistic, R.id.buttonSettings};

    @Test
    public void continueShowsOnlyForASavedGameWithMoves() {
        ActivityHome home = home().get();
        for (int id : BUTTONS) assertTrue(shown(home, id));
        assertFalse(shown(home, R.id.buttonContinue));
        assertTrue(shown(home, R.id.logoHome));

        // A stored boardNum of 2 is enough for a newly built home to show Continue in place of the
        // logo.
        prefs().edit().putInt("boardNum", 2).apply();
        home = home().get();
        assertTrue(shown(home, R.id.buttonContinue));
        assertFalse(shown(home, R.id.logoHome));
        // Nothing is started before the tap, so the intent popped after the click comes from
        // Continue alone.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNull(next);
        home.findViewById(R.id.buttonContinue).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityChess.class.getName(), next.getComponent().getClassName());
        // Continue resumes the game, unlike the play dialog, which sends key_newgame as 1.
        assertFalse(next.hasExtra("key_newgame"));
    }

    @Test
    public void settingsAreKeptOnOkAndDroppedOnCancel() {
        ActivityHome home = home().get();
        home.findViewById(R.id.buttonSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking a row's layout toggles that setting, and Cancel must leave the stored values as
        // they were, here showMoves still at its true fallback.
        dialog.findViewById(R.id.layoutShowMoves).performClick();
        dialog.findViewById(R.id.layoutPrevNext).performClick();
        dialog.findViewById(R.id.dialog_negative_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("showMoves", true));

        home.findViewById(R.id.buttonSettings).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.layoutShowMoves).performClick();
        dialog.findViewById(R.id.layoutShowLastMove).performClick();
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        assertFalse(prefs().getBoolean("showMoves", true));
        assertFalse(prefs().getBoolean("showLastMove", true));
        // prevNext is read with false as its fallback, so this passes only if pressing OK stored
        // true for it, even though this round never clicked its row.
        assertTrue(prefs().getBoolean("prevNext", false));
        // Neither full screen nor language changed: no restart.
        assertFalse(home.isFinishing());
    }

    @Test
    public void languageAndFullScreenRestartTheScreen() {
        ActivityHome home = home().get();
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        home.findViewById(R.id.buttonSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerLanguage)).setSelection(2);
        // A Spinner selection can reach its listener through a message posted to the main looper,
        // so the looper is idled before going on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.layoutFullScreen).performClick();
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // A change of language or full screen makes OK finish home and start it again, and the
        // queued restart intent is built into a new instance to see both settings applied.
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        ActivityHome again = Robolectric.buildActivity(ActivityHome.class, restart).setup().get();
        assertEquals("Latihan", ((Button) again.findViewById(R.id.buttonPractice)).getText().toString());
        assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void playDialogKeepsLevelAndSideAndStartsANewGame() {
        ActivityHome home = home().get();
        home.findViewById(R.id.buttonPlayPC).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.NumberPicker picker = dialog.findViewById(R.id.number_level);
        assertEquals(4, picker.getMaxValue());
        // NumberPicker.setValue does not notify the listener, so the test calls the stored
        // listener directly to go from 1 to 3, as a user scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 3);
        dialog.findViewById(R.id.radio_select_black).performClick();
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // Computer play is stored as playMode 0, and the picker's new value goes to levelPly
        // unchanged, 3 for 3.
        assertEquals(0, prefs().getInt("playMode", -1));
        assertEquals(3, prefs().getInt("levelPly", 0));
        assertTrue(prefs().getBoolean("playAsBlack", false));
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("key_newgame", 0));

        // The dialog opens again with the saved side; a friend game hides the level.
        home.findViewById(R.id.buttonPlayHuman).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The friend dialog hides the level block and preselects black, read back from the
        // playAsBlack that the first game stored.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_choose_level).getVisibility());
        assertTrue(((android.widget.RadioButton) dialog.findViewById(R.id.radio_black)).isChecked());
        dialog.findViewById(R.id.radio_select_white).performClick();
        dialog.findViewById(R.id.dialog_positive_btn).performClick();
        // Friend play is playMode 1, and levelPly still holds the computer game's 3.
        assertEquals(1, prefs().getInt("playMode", -1));
        assertEquals(3, prefs().getInt("levelPly", 0));
        assertFalse(prefs().getBoolean("playAsBlack", true));
    }
}
