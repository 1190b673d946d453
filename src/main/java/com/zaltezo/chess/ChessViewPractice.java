/*
 * Reads every puzzle from assets once in the constructor; loadState then picks one with start, and
 * refresh draws it. Each move from the board is compared with the solution's next UCI move; a
 * match is played with the solution's reply, and a finished solution moves on to the next puzzle,
 * wrapping after the last. game, solution and step hold the puzzle in progress, so loadState must
 * run before refresh, which reads the game.
 */
package com.zaltezo.chess;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.zaltezo.chess.views.BoardView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.board.Side;
import io.github.wolfraam.chessgame.move.Move;
import io.github.wolfraam.chessgame.notation.NotationType;

/**
 * Binds the practice puzzles (assets/puzzles.txt: a position as FEN, ';', then the solution's
 * moves) to the views of activity_practice. The player plays the side to move; a right move is
 * answered with the solution's reply, a wrong one is taken back.
 */
public class ChessViewPractice {

    private final ActivityPractice activity;
    private final BoardView boardView;
    private final TextView tvPuzzle;
    /**
     * Each entry is the line split on ';': the FEN, then the solution's moves.
     */
    private final List<String[]> puzzles = new ArrayList<>();
    private int index;
    private ChessGame game;
    /**
     * UCI moves alternating between the player's and the replies.
     */
    private String[] solution;
    /**
     * Index of the next expected move in solution.
     */
    private int step;

    public ChessViewPractice(ActivityPractice activity) {
        this.activity = activity;
        boardView = activity.findViewById(R.id.board);
        tvPuzzle = activity.findViewById(R.id.TvPuzzle);
        tvPuzzle.setTypeface(App.getTypeface());
        // Blank lines are skipped; on a read error the puzzles read so far are kept.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("puzzles.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) puzzles.add(line.trim().split(";"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        boardView.setOnMoveListener(this::onMove);
    }

    public void loadState(SharedPreferences prefs) {
        // The saved index is taken modulo the count in start, so with 5 puzzles a saved 5 opens
        // the first.
        start(prefs.getInt("practiceIndex", 0));
    }

    public void saveState(SharedPreferences.Editor editor) {
        editor.putInt("practiceIndex", index);
    }

    public void refresh() {
        Side side = game.getSideToMove();
        // The number shown is 1-based, with the side to move named after it.
        tvPuzzle.setText(activity.getString(R.string.practice_line, index + 1, puzzles.size(),
                activity.getString(side == Side.WHITE ? R.string.alert_choose_white : R.string.alert_choose_black)));
        boardView.setGame(game);
        boardView.setMovableSide(side);
    }

    public void release() {
        boardView.setOnMoveListener(null);
        puzzles.clear();
    }

    private void start(int puzzle) {
        // Needs at least one puzzle, as the index is taken modulo the count.
        index = puzzle % puzzles.size();
        game = new ChessGame(puzzles.get(index)[0]);
        solution = puzzles.get(index)[1].split(" ");
        step = 0;
        // The side to move is drawn at the bottom.
        boardView.setFlipped(game.getSideToMove() == Side.BLACK);
        boardView.setLastMove(null);
    }

    private void onMove(Move move) {
        if (!game.getNotation(NotationType.UCI, move).equals(solution[step])) {
            // The wrong move is never played on the puzzle's game, so the board stays as it was.
            activity.playErrorSound();
            return;
        }
        activity.playCorrectSound();
        game.playMove(move);
        step++;
        // Reached just after the player's move, when it was the solution's last.
        if (step == solution.length) {
            start(index + 1);
        } else {
            // The reply is read and step moves past it, so step points at the player's next move.
            Move reply = game.getMove(NotationType.UCI, solution[step++]);
            game.playMove(reply);
            activity.playMoveSound();
            boardView.setLastMove(reply);
        }
        refresh();
    }
}
