/*
 * Robolectric tests that play whole games through home's play dialog or its continue button. A
 * move is counted by the sounds it plays; the saved PGN is read by pausing the activity so it
 * writes its state, and results are checked in the statistics repository. Computer moves come from
 * a background thread, so tests wait on the sound count.
 */
package com.zaltezo.chess;

import static com.zaltezo.chess.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.zaltezo.chess.statistics.StatsRepository;
import com.zaltezo.chess.views.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Every move plays exactly one of these, so their total is the number of moves made.
     */
    private static final int[] SOUNDS = {R.raw.move, R.raw.capture, R.raw.check, R.raw.checkmate, R.raw.draw};

    private static int sounds(ActivityChess chess) {
        int n = 0;
        for (int id : SOUNDS) n += shadowOf(chess.soundPool).getResourcePlaybacks(id).size();
        return n;
    }

    /** The saved game, as the activity writes it when it is left. */
    private static String pgn(ActivityController<ActivityChess> game) {
        // Pausing makes the activity write the game; resuming lets the test go on.
        game.pause();
        String pgn = prefs().getString("game_pgn", "");
        game.resume();
        return pgn;
    }

    /** Starts a game from home's play dialog: mode 1 the computer at a level, 2 a friend. */
    private static ActivityController<ActivityChess> play(int button, int level, boolean black) {
        ActivityHome home = home().get();
        home.findViewById(button).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The user turns the picker to the level.
        android.widget.NumberPicker picker = dialog.findViewById(R.id.number_level);
        // The listener is called directly, as setValue does not notify it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, picker.getValue(), level);
        if (black) dialog.findViewById(R.id.radio_select_black).performClick();
        return open(home, dialog.findViewById(R.id.dialog_positive_btn), ActivityChess.class);
    }

    /** Continues the saved game from home. */
    private static ActivityController<ActivityChess> resume(String pgn, int playMode, boolean black) {
        // Seeds a saved game and its settings at level 1, with boardNum 2 so that home offers to
        // continue it.
        prefs().edit().putString("game_pgn", pgn).putInt("boardNum", 2).putInt("playMode", playMode)
                .putInt("levelPly", 1).putBoolean("playAsBlack", black).apply();
        ActivityHome home = home().get();
        return open(home, home.findViewById(R.id.buttonContinue), ActivityChess.class);
    }

    private static List<HashMap<String, String>> stats(int playMode) {
        return new StatsRepository(org.robolectric.RuntimeEnvironment.getApplication()).getStats(playMode);
    }

    @Test
    public void computerAsWhiteAnswersFromTheBookThenFindsMate() throws Exception {
        // The player took black: the computer opens with one of the book's first moves.
        ActivityController<ActivityChess> game = play(R.id.buttonPlayPC, 2, true);
        ActivityChess chess = game.get();
        // Waits for the computer's first move on its background thread.
        waitFor(() -> sounds(chess) == 1);
        // The opening must be one of the book's first moves, with the game still on.
        assertTrue(pgn(game).matches("(?s).*\\n1\\.(e4|d4|c4|Nf3) \\*\\n"));
        assertEquals(getString(R.string.label_computer, 2), ((android.widget.TextView) chess.findViewById(R.id.TvOpp)).getText().toString());

        // With a mate in one on the board, the computer plays it: the player's loss is recorded once.
        game = resume("[Result \"*\"]\n\n1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6 *\n", 0, true);
        ActivityChess lost = game.get();
        waitFor(() -> sounds(lost) == 1);
        assertTrue(shadowOf(lost.soundPool).wasResourcePlayed(R.raw.checkmate));
        assertEquals(getString(R.string.result_white_wins), ShadowToast.getTextOfLatestToast());
        assertTrue(pgn(game).contains("4.Qxf7# 1-0"));
        game.pause().stop().destroy();
        // Continuing the finished game must not record its result a second time.
        resume(prefs().getString("game_pgn", ""), 0, true);
        List<HashMap<String, String>> rows = stats(0);
        assertEquals(1, rows.size());
        assertEquals("0", rows.get(0).get("winorlose"));
        // boardmecolor 1 records that the player had black.
        assertEquals("1", rows.get(0).get("boardmecolor"));
    }

    @Test
    public void bookMoveIsTheLinesNextMove() throws Exception {
        // After 1.e4 c5 only one book line goes on: 2.Nf3.
        ActivityController<ActivityChess> game = resume("[Result \"*\"]\n\n1.e4 c5 *\n", 0, true);
        ActivityChess chess = game.get();
        // The computer's reply must follow the single book line that continues.
        waitFor(() -> sounds(chess) == 1);
        assertTrue(pgn(game).contains("1.e4 c5 2.Nf3 *"));
    }

    @Test
    public void playerMatesTheComputerAndWinsInTheLevelTab() throws Exception {
        ActivityController<ActivityChess> game = resume("[Result \"*\"]\n\n1.e4 e5 2.Bc4 Nc6 3.Qh5 Nf6 *\n", 0, false);
        ActivityChess chess = game.get();
        BoardView board = chess.findViewById(R.id.board);
        move(board, "h5f7", false);
        assertTrue(shadowOf(chess.soundPool).wasResourcePlayed(R.raw.checkmate));
        // The game is over: no more moves are taken.
        move(board, "e8f7", false);
        assertTrue(pgn(game).contains("4.Qxf7# 1-0"));
        assertEquals("1", stats(0).get(0).get("winorlose"));
        assertEquals(1, stats(0).size());
    }

    @Test
    public void friendsPlayToMateAndIllegalMovesAreRefused() throws Exception {
        ActivityController<ActivityChess> game = play(R.id.buttonPlayHuman, 1, false);
        ActivityChess chess = game.get();
        BoardView board = chess.findViewById(R.id.board);
        assertEquals(getString(R.string.label_player_two), ((android.widget.TextView) chess.findViewById(R.id.TvOpp)).getText().toString());
        // e2e5 is illegal and e7e5 is not white's move, so neither is played nor makes a sound.
        move(board, "e2e5", false);
        move(board, "e7e5", false);
        assertEquals(0, sounds(chess));
        for (String uci : new String[] {"f2f3", "e7e5", "g2g4", "d8h4"}) move(board, uci, false);
        assertEquals(getString(R.string.result_black_wins), ShadowToast.getTextOfLatestToast());
        assertTrue(pgn(game).contains("1.f3 e5 2.g4 Qh4# 0-1"));
        // Player one had white and lost.
        assertEquals("0", stats(1).get(0).get("winorlose"));
        // A friend game records its result only under mode 1.
        assertTrue(stats(0).isEmpty());
    }

    @Test
    public void stalemateIsADraw() throws Exception {
        // A known short game that ends in stalemate with 10.Qe6.
        ActivityController<ActivityChess> game = resume("[Result \"*\"]\n\n1.e3 a5 2.Qh5 Ra6 3.Qxa5 h5 4.h4 Rah6 5.Qxc7 f6 6.Qxd7+ Kf7 7.Qxb7 Qd3 8.Qxb8 Qh7 9.Qxc8 Kg6 *\n", 1, false);
        move(game.get().findViewById(R.id.board), "c8e6", false);
        assertEquals(getString(R.string.result_draw), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(game.get().soundPool).wasResourcePlayed(R.raw.draw));
        // Stalemate saves the draw result and one mode 1 row.
        assertTrue(pgn(game).contains("10.Qe6 1/2-1/2"));
        assertEquals(1, stats(1).size());
    }

    @Test
    public void leaveAndContinueBringBackGameSideLevelAndTime() throws Exception {
        ActivityController<ActivityChess> game = play(R.id.buttonPlayHuman, 1, true);
        move(game.get().findViewById(R.id.board), "e2e4", true);
        // 65 seconds pass between the move and leaving the game.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(65));
        game.pause().stop().destroy();
        assertEquals(2, prefs().getInt("boardNum", 0));
        ActivityHome home = home().get();
        assertTrue(shown(home, R.id.buttonContinue));
        ActivityChess chess = open(home, home.findViewById(R.id.buttonContinue), ActivityChess.class).get();
        assertEquals(getString(R.string.label_player_one), ((android.widget.TextView) chess.findViewById(R.id.TvMe)).getText().toString());
        // Black's turn with black at the bottom: the flipped board takes e7e5.
        move(chess.findViewById(R.id.board), "e7e5", true);
        chess.onPause();
        assertTrue(prefs().getString("game_pgn", "").contains("1.e4 e5 *"));
        long time = prefs().getLong("timePlay", 0);
        // The saved time keeps the 65 seconds across leaving and continuing, within a second.
        assertTrue(time >= 65000 && time < 66000);
    }

    @Test
    public void previousAndNextStepThroughTheGame() throws Exception {
        ActivityController<ActivityChess> game = resume("[Result \"*\"]\n\n1.e4 e5 2.Nf3 *\n", 1, false);
        ActivityChess chess = game.get();
        Button prev = chess.findViewById(R.id.ButtonPrev), next = chess.findViewById(R.id.ButtonNext);
        // At the live end Next is disabled; two Prev clicks show the position after 1.e4, and Next
        // goes to after 1.e4 e5.
        assertFalse(next.isEnabled());
        prev.performClick();
        prev.performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        // A move at an earlier position goes on from there.
        move(chess.findViewById(R.id.board), "g1f3", false);
        assertTrue(pgn(game).contains("1.e4 e5 2.Nf3 *"));
        prev.performClick();
        prev.performClick();
        // After going back to the position after 1.e4, d7d5 drops the later moves.
        move(chess.findViewById(R.id.board), "d7d5", false);
        assertTrue(pgn(game).contains("1.e4 d5 *"));
    }

    /** The colour of a square's corner, where no piece is drawn. */
    private static int corner(BoardView board, String name) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(board.getWidth(), board.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        board.draw(new android.graphics.Canvas(bitmap));
        io.github.wolfraam.chessgame.board.Square square = io.github.wolfraam.chessgame.board.Square.fromName(name);
        // Two pixels inside the square's top-left corner, using the unflipped mapping; glyphs are
        // centred, so the corner shows the square's colour or its mark.
        return bitmap.getPixel(square.x * board.getWidth() / 8 + 2, (7 - square.y) * board.getHeight() / 8 + 2);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void marksShowTheTouchedPiecesMovesAndTheLastMove() {
        // After 1.e4 the last move marks e4, and a touched d7 marks d5; both are light squares, so
        // a mark shows as a colour other than light.
        ActivityController<ActivityChess> game = resume("[Result \"*\"]\n\n1.e4 *\n", 1, false);
        BoardView board = game.get().findViewById(R.id.board);
        int light = game.get().getColor(R.color.boardLight);
        tap(board, "d7", false);
        assertNotEquals(light, corner(board, "d5"));
        assertNotEquals(light, corner(board, "e4"));
        prefs().edit().putBoolean("showMoves", false).putBoolean("showLastMove", false).apply();
        // Pausing and resuming makes the activity read the changed settings.
        game.pause().resume();
        tap(board, "d7", false);
        assertEquals(light, corner(board, "d5"));
        assertEquals(light, corner(board, "e4"));
    }

    @Test
    public void savedGameThatIsNotPgnShowsError() {
        // Text that is not a game must bring up the load error toast when the screen opens.
        prefs().edit().putString("game_pgn", "not a game").apply();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityChess.class);
        org.robolectric.Robolectric.buildActivity(ActivityChess.class, intent).setup();
        assertEquals(getString(R.string.err_load_pgn), ShadowToast.getTextOfLatestToast());
    }

    private static String getString(int id, Object... args) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, args);
    }
}
