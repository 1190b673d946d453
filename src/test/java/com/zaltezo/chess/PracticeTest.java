/*
 * Plays practice puzzles on the board view with the same taps a user makes, through Screens.move
 * with the board unflipped. It checks the puzzle line and the sounds recorded by the activity's
 * sound pool. The line, such as "Puzzle 1 of 6: White", gives the number and the side to move, so
 * progress is read from its start.
 */
package com.zaltezo.chess;

import static com.zaltezo.chess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.zaltezo.chess.views.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * Opens practice by tapping the home button, so the screen gets the same intent as it would
     * from a real start.
     */
    private static ActivityController<ActivityPractice> practice() {
        ActivityHome home = home().get();
        return open(home, home.findViewById(R.id.buttonPractice), ActivityPractice.class);
    }

    private static String line(ActivityPractice practice) {
        return ((TextView) practice.findViewById(R.id.TvPuzzle)).getText().toString();
    }

    @Test
    public void rightMovesSolvePuzzlesWrongOnesAreTakenBack() {
        ActivityPractice practice = practice().get();
        BoardView board = practice.findViewById(R.id.board);
        assertTrue(line(practice).startsWith("Puzzle 1 of 6: White"));
        // A legal move that is not the solution: the error sound, and the puzzle stays as it was.
        move(board, "a1a7", false);
        assertTrue(shadowOf(practice.soundPool).wasResourcePlayed(R.raw.practice_error));
        // An illegal move: refused without a sound.
        shadowOf(practice.soundPool).clearPlayed();
        move(board, "a1h8", false);
        assertFalse(shadowOf(practice.soundPool).wasResourcePlayed(R.raw.practice_error));
        // One right move solves puzzle 1; puzzle 2 also takes one move and leads to puzzle 3,
        // where black is to move.
        move(board, "a1a8", false);
        assertTrue(shadowOf(practice.soundPool).wasResourcePlayed(R.raw.practice_correct));
        assertTrue(line(practice).startsWith("Puzzle 2 of 6"));
        move(board, "f3f7", false);
        assertTrue(line(practice).startsWith("Puzzle 3 of 6: Black"));
    }

    @Test
    public void solutionRepliesAreAnsweredForTheOtherSide() {
        // practiceIndex counts from 0, so 4 opens puzzle 5, and the next solve turns it into
        // puzzle 6.
        prefs().edit().putInt("practiceIndex", 4).apply();
        ActivityPractice practice = practice().get();
        BoardView board = practice.findViewById(R.id.board);
        move(board, "c6b6", false);
        assertTrue(shadowOf(practice.soundPool).wasResourcePlayed(R.raw.practice_correct));
        // The reply a8b8 was played for black, with the move sound: white mates on h8.
        assertTrue(shadowOf(practice.soundPool).wasResourcePlayed(R.raw.move));
        move(board, "h1h8", false);
        assertTrue(line(practice).startsWith("Puzzle 6 of 6"));
        // Puzzle 6 takes two moves from the solver, and solving it wraps back to the first puzzle.
        move(board, "a2a7", false);
        move(board, "b1b8", false);
        // After the last puzzle, the first again.
        assertTrue(line(practice).startsWith("Puzzle 1 of 6"));
    }

    @Test
    public void leavingAndComingBackReturnsToThePuzzle() {
        ActivityController<ActivityPractice> controller = practice();
        move(controller.get().findViewById(R.id.board), "a1a8", false);
        controller.pause().stop().destroy();
        // The new screen starts at puzzle 2 only if the solved index was stored outside the
        // destroyed activity.
        assertTrue(line(practice().get()).startsWith("Puzzle 2 of 6"));
    }

    @Test
    public void infoDialogShowsThePageOfTheLanguage() {
        prefs().edit().putInt("language", 2).apply();
        ActivityPractice practice = practice().get();
        practice.findViewById(R.id.ButtonMenuInfo).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webAbout);
        // Language index 2 picks the info page ending in -in and also translates the puzzle line.
        assertEquals("file:///android_asset/info-in.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(line(practice).startsWith("Teka-teki 1"));
    }
}
