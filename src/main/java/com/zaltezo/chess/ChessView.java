/*
 * Keeps one game and the position on show, and sends board touches to playerMove, which plays the
 * move, ends the game on a result and calls updateView. updateView redraws from the shown position
 * and, at the live end when the computer is to move, starts a search thread whose move is posted
 * back to the main thread and played there. The search field is both the running thread and the
 * token that lets only the newest search land. The constructor reads settings before anything is
 * drawn; setGame, used by newGame and loadPgn, stops any search before the game is replaced.
 */
package com.zaltezo.chess;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltezo.chess.views.BoardView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.board.Piece;
import io.github.wolfraam.chessgame.board.Side;
import io.github.wolfraam.chessgame.board.Square;
import io.github.wolfraam.chessgame.move.IllegalMoveException;
import io.github.wolfraam.chessgame.move.Move;
import io.github.wolfraam.chessgame.notation.NotationType;
import io.github.wolfraam.chessgame.pgn.PGNExporter;
import io.github.wolfraam.chessgame.pgn.PGNImporter;
import io.github.wolfraam.chessgame.pgn.PgnTag;
import io.github.wolfraam.chessgame.result.ChessGameResult;
import io.github.wolfraam.chessgame.result.ChessGameResultType;

/**
 * Binds a game to the views of activity_chess: the board, who plays (TvMe, TvOpp) and the
 * previous/next buttons. Against the computer, its move is searched on a background thread: the
 * opening book first, then alpha-beta over material, levelPly plies deep.
 */
public class ChessView {

    // Pawn, knight, bishop, rook, queen, king: the order of PieceType.
    private static final int[] PIECE_VALUES = {100, 320, 330, 500, 900, 0};
    /**
     * A mate score far above any material sum, so a mate always outranks material; bestMove starts
     * alpha at -2 * MATE so that any real score beats it.
     */
    private static final int MATE = 1000000;

    private final ActivityChess activity;
    private final BoardView boardView;
    private final TextView tvMe, tvOpp;
    private final Button buttonPrev, buttonNext;
    /**
     * Runs the search's result on the main thread, where the views and the game may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used on the search thread by bookMove to pick among book continuations.
     */
    private final Random random = new Random();

    /**
     * The whole game; playerMove replaces it with a shorter one when a move is made at an earlier
     * position.
     */
    private ChessGame game = new ChessGame();
    // The number of half-moves of the shown position; below the game's length while browsing.
    private int shown;
    // The PGN result: "*" while the game is on. Once set, the game takes no more moves.
    private String result = "*";
    /**
     * Written by setOpeningDbPath and read on the search thread; empty until a book is set, so
     * bookMove then finds nothing.
     */
    private volatile List<String[]> openingBook = Collections.emptyList();
    /**
     * No ply limit until setOpeningDb sets one.
     */
    private volatile int openingPlies = Integer.MAX_VALUE;
    /**
     * The running search, or null. While it is set, updateView leaves no side movable and starts
     * no second search.
     */
    private Thread search;

    /**
     * playMode 0 is against the computer, any other value two players on one board; levelPly is
     * the search depth.
     */
    private int playMode, levelPly = 1;
    private boolean playAsBlack, showMoves = true, showLastMove = true, prevNext = true;
    /**
     * timePlay is the play time banked so far in milliseconds; timeMark is the elapsedRealtime
     * when counting last restarted.
     */
    private long timePlay, timeMark;

    public ChessView(ActivityChess activity) {
        this.activity = activity;
        boardView = activity.findViewById(R.id.board);
        tvMe = activity.findViewById(R.id.TvMe);
        tvOpp = activity.findViewById(R.id.TvOpp);
        buttonPrev = activity.findViewById(R.id.ButtonPrev);
        buttonNext = activity.findViewById(R.id.ButtonNext);
        buttonPrev.setTypeface(App.getTypeface());
        buttonNext.setTypeface(App.getTypeface());
        boardView.setOnMoveListener(this::playerMove);
        // shown needs no bounds check here: updateView disables Prev at 0 and Next at the game's
        // length.
        buttonPrev.setOnClickListener(v -> {
            shown--;
            updateView();
        });
        buttonNext.setOnClickListener(v -> {
            shown++;
            updateView();
        });
        // The game is loaded and drawn before loadSettings: play mode and side must be known then.
        readSettings(activity.getSettings());
    }

    /**
     * updateView may start a search at once when the computer plays white.
     */
    public void newGame() {
        setGame(new ChessGame(), "*");
        timePlay = 0;
        timeMark = SystemClock.elapsedRealtime();
        updateView();
    }

    /**
     * Reads a game written by getPgn; false, with the game left as it was, for text that is not one.
     */
    public boolean loadPgn(String pgn) {
        // A one-slot array, because the callback lambda cannot assign a local variable.
        final ChessGame[] loaded = new ChessGame[1];
        PGNImporter importer = new PGNImporter();
        // Each reported game overwrites the slot, so if several are reported the last is kept.
        importer.setOnGame(chessGame -> loaded[0] = chessGame);
        // Errors are ignored; a failed import shows only as an empty slot below.
        importer.setOnError(message -> { });
        importer.run(new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
        if (loaded[0] == null) return false;
        // A missing Result tag counts as a game still on. The caller must call updateView, as
        // setGame does not redraw.
        String loadedResult = loaded[0].getPgnTagValue(PgnTag.RESULT);
        setGame(loaded[0], loadedResult == null ? "*" : loadedResult);
        return true;
    }

    public String getPgn() {
        // The result is written into the tags first, so a finished game is saved as finished and
        // loadPgn restores its result.
        game.setPgnTag(PgnTag.RESULT, result);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PGNExporter(out).write(game);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Call after the settings change; readSettings replaces timePlay with the stored value and
     * restarts counting from now.
     */
    public void loadSettings(SharedPreferences settings) {
        readSettings(settings);
        updateView();
    }

    private void readSettings(SharedPreferences settings) {
        playMode = settings.getInt("playMode", 0);
        levelPly = settings.getInt("levelPly", 1);
        playAsBlack = settings.getBoolean("playAsBlack", false);
        showMoves = settings.getBoolean("showMoves", true);
        showLastMove = settings.getBoolean("showLastMove", true);
        prevNext = settings.getBoolean("prevNext", true);
        timePlay = settings.getLong("timePlay", 0);
        timeMark = SystemClock.elapsedRealtime();
    }

    public void saveSettings(SharedPreferences.Editor editor) {
        // The positions of the game, the start one included.
        editor.putInt("boardNum", game.getMoves().size() + 1);
        editor.putLong("timePlay", getTimePlay());
    }

    /**
     * Draws the shown position and decides who may move; only at the live end can it start the
     * computer's search.
     */
    public void updateView() {
        ChessGame position = getShownPosition();
        Side mySide = playAsBlack ? Side.BLACK : Side.WHITE;
        boolean computerToMove = playMode == 0 && position.getSideToMove() != mySide;
        boolean gameOn = result.equals("*") && search == null;
        boardView.setGame(position);
        boardView.setFlipped(playAsBlack);
        boardView.setShowMoves(showMoves);
        // The move that led to the shown position: the shown-th half-move, at index shown - 1.
        boardView.setLastMove(showLastMove && shown > 0 ? game.getMoves().get(shown - 1) : null);
        // null while the game is over, a search runs or it is the computer's turn, so the board
        // takes no touches then.
        boardView.setMovableSide(gameOn && !computerToMove ? position.getSideToMove() : null);
        if (playMode == 0) {
            tvMe.setText(R.string.label_you);
            tvOpp.setText(activity.getString(R.string.label_computer, levelPly));
        } else {
            tvMe.setText(R.string.label_player_one);
            tvOpp.setText(R.string.label_player_two);
        }
        buttonPrev.setVisibility(prevNext ? View.VISIBLE : View.GONE);
        buttonNext.setVisibility(prevNext ? View.VISIBLE : View.GONE);
        buttonPrev.setEnabled(shown > 0);
        buttonNext.setEnabled(shown < game.getMoves().size());
        // position == game is an identity test: getShownPosition returns the game itself only at
        // the live end, so browsing back never starts a search.
        if (gameOn && computerToMove && position == game) startSearch();
    }

    /**
     * With search set to null, a result the thread still posts is dropped.
     */
    public void release() {
        stopSearch();
    }

    /**
     * Copies the shipped opening book to path and uses it within the first plies of a game.
     */
    public void setOpeningDb(InputStream in, String path, int plies) {
        File file = new File(path);
        // If the copy fails, the trace is printed and the book is still read from whatever the
        // path holds.
        file.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // For example, plies 8 lets the book answer only while fewer than 8 half-moves have been
        // played.
        openingPlies = plies;
        setOpeningDbPath(path);
    }

    /**
     * Uses the opening book at path: lines of moves from the start position, such as
     * "e2e4 e7e5 g1f3".
     */
    public void setOpeningDbPath(String path) {
        // Each non-blank line becomes its moves split on whitespace. On a read error the lines
        // read so far are kept.
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) lines.add(line.trim().split("\\s+"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The new list replaces the old one in a single volatile write, so the search thread sees
        // one whole list or the other.
        openingBook = lines;
    }

    private ChessGame getShownPosition() {
        // The same object at the end, which updateView and playerMove rely on; otherwise a game of
        // the first shown moves.
        return shown == game.getMoves().size() ? game : game.getSubset(shown);
    }

    private long getTimePlay() {
        // The clock runs only while the result is "*". For example, timePlay 10000 with timeMark
        // 5000 and elapsedRealtime 20000 gives 25000.
        return result.equals("*") ? timePlay + SystemClock.elapsedRealtime() - timeMark : timePlay;
    }

    private void setGame(ChessGame chessGame, String gameResult) {
        // Stopping first keeps a search of the old game from playing its move on the new one.
        stopSearch();
        game = chessGame;
        result = gameResult;
        shown = game.getMoves().size();
    }

    private void playerMove(Move move) {
        // A move at an earlier position goes on from there, dropping the later moves.
        if (shown < game.getMoves().size()) game = game.getSubset(shown);
        play(move);
    }

    private void play(Move move) {
        // The captured piece, or null, picks the sound below.
        Piece captured = game.playMove(move);
        shown = game.getMoves().size();
        // Sounds go by priority: a result, then check, then capture, then a plain move, so a mate
        // plays the checkmate sound and not the check one.
        ChessGameResult gameResult = game.getGameResult();
        if (gameResult != null) {
            endGame(gameResult.chessGameResultType);
            if (gameResult.chessGameResultType == ChessGameResultType.DRAW) activity.playDrawSound();
            else activity.playCheckmateSound();
        } else if (game.isKingAttacked()) activity.playCheckSound();
        else if (captured != null) activity.playCaptureSound();
        else activity.playMoveSound();
        // After the player's move this may start the computer's reply.
        updateView();
    }

    private void endGame(ChessGameResultType type) {
        // This must come before result changes: once result is not "*", getTimePlay stops adding
        // the running time.
        timePlay = getTimePlay();
        Side winner = null;
        int message = R.string.result_draw;
        // A draw is the default for any type that is neither win.
        result = "1/2-1/2";
        if (type == ChessGameResultType.WHITE_WINS) {
            winner = Side.WHITE;
            message = R.string.result_white_wins;
            result = "1-0";
        } else if (type == ChessGameResultType.BLACK_WINS) {
            winner = Side.BLACK;
            message = R.string.result_black_wins;
            result = "0-1";
        }
        App.showMessage(activity, activity.getString(message));
        // 1 when the player, or player one against a friend, won.
        int won = winner == (playAsBlack ? Side.BLACK : Side.WHITE) ? 1 : 0;
        activity.saveGameResult(timePlay, playMode, levelPly, playAsBlack, won);
    }

    private void startSearch() {
        // The thread works on its own copy, so moves on the main thread cannot change the position
        // it searches.
        final ChessGame position = game.clone();
        final int depth = levelPly;
        search = new Thread(() -> {
            Move move = bookMove(position);
            if (move == null) move = bestMove(position, depth);
            final Move chosen = move;
            // The thread itself is the token compared with search once the result reaches the main
            // thread.
            final Thread self = Thread.currentThread();
            handler.post(() -> {
                // A search that was stopped, or replaced by a new game, is dropped.
                if (search != self) return;
                search = null;
                // A null move leaves the game as it is and only redraws.
                if (chosen != null) play(chosen);
                else updateView();
            });
        });
        search.start();
    }

    private void stopSearch() {
        // Interrupting makes negamax return 0 at once; the thread still posts, but the token check
        // drops its move.
        if (search != null) search.interrupt();
        search = null;
    }

    private Move bookMove(ChessGame position) {
        // The moves so far in UCI form, compared with the book lines' prefixes.
        List<String> played = position.getNotationList(NotationType.UCI);
        if (played.size() >= openingPlies) return null;
        List<String> next = new ArrayList<>();
        for (String[] line : openingBook) {
            // A line counts when it is longer than the moves played and starts with them. For
            // example, after e2e4 c7c5 the line "e2e4 c7c5 g1f3" adds g1f3. Lines sharing a next
            // move add it more than once, which weights the random pick.
            if (line.length > played.size() && Arrays.asList(line).subList(0, played.size()).equals(played))
                next.add(line[played.size()]);
        }
        if (next.isEmpty()) return null;
        try {
            Move move = position.getMove(NotationType.UCI, next.get(random.nextInt(next.size())));
            // A book move that is not legal here, or not readable, yields null, and the caller
            // falls back to bestMove.
            return position.isLegalMove(move) ? move : null;
        } catch (IllegalMoveException e) {
            return null;
        }
    }

    /**
     * The root of the search: each legal move is played on a clone and scored from the mover's
     * side by negating the opponent's score.
     */
    private static Move bestMove(ChessGame position, int depth) {
        Move best = null;
        int alpha = -2 * MATE;
        for (Move move : orderedMoves(position)) {
            ChessGame child = position.clone();
            child.playMove(move);
            // The window passed down is -2 * MATE to -alpha, so replies only need to show whether
            // they beat the best root move so far.
            int score = -negamax(child, depth - 1, -2 * MATE, -alpha);
            // The first move is always taken, so a move is returned whenever one is legal; on
            // equal scores the earlier move in capture order stays.
            if (best == null || score > alpha) {
                alpha = score;
                best = move;
            }
        }
        return best;
    }

    private static int negamax(ChessGame position, int depth, int alpha, int beta) {
        // The 0 never matters: an interrupted search's move is dropped on the main thread.
        if (Thread.currentThread().isInterrupted()) return 0;
        // At the horizon the legal moves are counted only in check, to see a mate there.
        if (depth <= 0 && !position.isKingAttacked()) return material(position);
        List<Move> moves = orderedMoves(position);
        // A mate found with more depth left is a nearer one.
        if (moves.isEmpty()) return position.isKingAttacked() ? -MATE - depth : 0;
        // In check at the horizon with legal moves, material is scored without searching further.
        if (depth <= 0) return material(position);
        for (Move move : moves) {
            ChessGame child = position.clone();
            child.playMove(move);
            int score = -negamax(child, depth - 1, -beta, -alpha);
            // A cut-off returns the score itself, which may lie beyond beta.
            if (score >= beta) return score;
            if (score > alpha) alpha = score;
        }
        // If no move beat the incoming alpha, alpha is returned unchanged.
        return alpha;
    }

    /** The side to move's material less the other side's. */
    private static int material(ChessGame position) {
        int score = 0;
        // Kings count 0. For example, with white to move and an extra white knight, everything
        // else equal, the score is 320.
        for (Square square : position.getOccupiedSquares()) {
            Piece piece = position.getPiece(square);
            int value = PIECE_VALUES[piece.pieceType.ordinal()];
            score += piece.side == position.getSideToMove() ? value : -value;
        }
        return score;
    }

    /** Captures of the most valuable pieces first, so that alpha-beta cuts more. */
    private static List<Move> orderedMoves(ChessGame position) {
        // Copied, since the list is sorted in place.
        List<Move> moves = new ArrayList<>(position.getLegalMoves());
        // Descending by the captured piece's value. The sort is stable, so non-captures keep the
        // order getLegalMoves gave.
        Collections.sort(moves, (a, b) -> captureValue(position, b) - captureValue(position, a));
        return moves;
    }

    private static int captureValue(ChessGame position, Move move) {
        // Only the piece on the destination counts, so an en passant capture, whose target square
        // is empty, scores 0.
        Piece piece = position.getPiece(move.to);
        return piece == null ? 0 : PIECE_VALUES[piece.pieceType.ordinal()];
    }
}
