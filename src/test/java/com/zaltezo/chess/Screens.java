package com.zaltezo.chess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.zaltezo.chess.views.BoardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import io.github.wolfraam.chessgame.board.Square;

/** What the tests do as a user would: start screens from home, tap, wait for the app. */
class Screens {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<ActivityHome> home() {
        return Robolectric.buildActivity(ActivityHome.class).setup();
    }

    /** Clicks a button of the activity or of its dialog and starts the activity that the click asked for. */
    static <T extends Activity> ActivityController<T> open(Activity from, View button, Class<T> screen) {
        button.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Taps a square of the board; flipped when black is at the bottom. */
    static void tap(BoardView board, String name, boolean flipped) {
        Square square = Square.fromName(name);
        float cell = board.getWidth() / 8f;
        float x = ((flipped ? 7 - square.x : square.x) + 0.5f) * cell;
        float y = ((flipped ? square.y : 7 - square.y) + 0.5f) * cell;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void move(BoardView board, String uci, boolean flipped) {
        tap(board, uci.substring(0, 2), flipped);
        tap(board, uci.substring(2, 4), flipped);
    }

    /** Runs the main looper until the condition holds, for background work that posts back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
