/*
 * Draws a ChessGame and turns taps into moves. Setters set the game, orientation, movable side and
 * marks; setGame and setMovableSide also clear any selection. A tap is mapped to a square through
 * the same flip as drawing, then touch either completes a legal move of the selected piece,
 * handing it to the listener, or changes the selection, whose targets are marked when showMoves is
 * on.
 */
package com.zaltezo.chess.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zaltezo.chess.R;

import java.util.HashSet;
import java.util.Set;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.board.Piece;
import io.github.wolfraam.chessgame.board.PieceType;
import io.github.wolfraam.chessgame.board.Side;
import io.github.wolfraam.chessgame.board.Square;
import io.github.wolfraam.chessgame.move.Move;

/**
 * The chess board of the game and of practice: squares, pieces as Unicode glyphs, the marks of the
 * touched piece's moves and of the last move. A piece of the movable side is touched, then its
 * square: a legal move is handed to the listener (a pawn on the last rank becomes a queen).
 */
public class BoardView extends View {

    public interface OnMoveListener {
        void onMove(Move move);
    }

    // King, queen, rook, bishop, knight, pawn; white then black. PieceType runs pawn to king.
    private static final String GLYPHS = "\u2654\u2655\u2656\u2657\u2658\u2659\u265A\u265B\u265C\u265D\u265E\u265F";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChessGame game;
    private boolean flipped;
    /**
     * The square of the touched piece, or null.
     */
    private Square selected;
    /**
     * Filled by select only while showMoves is on.
     */
    private final Set<Square> targets = new HashSet<>();
    private Move lastMove;
    private boolean showMoves = true;
    private Side movableSide;
    private OnMoveListener listener;

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setGame(ChessGame game) {
        this.game = game;
        // A selection made on the old position may not apply to the new one.
        select(null);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        invalidate();
    }

    /** Whether the squares that the touched piece can go to are marked. */
    public void setShowMoves(boolean showMoves) {
        this.showMoves = showMoves;
    }

    /** The side whose pieces can be moved now; null while no move may be made. */
    public void setMovableSide(Side side) {
        movableSide = side;
        // Touches are refused while this is null, and any selection is dropped.
        select(null);
    }

    public void setLastMove(Move lastMove) {
        this.lastMove = lastMove;
        invalidate();
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A square board: the smaller side, or the width when the height is unconstrained.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cell comes from the width alone, as onMeasure keeps the view square.
        float cell = getWidth() / 8f;
        paint.setTextSize(cell * 0.8f);
        for (Square square : Square.values()) {
            float left = column(square) * cell, top = row(square) * cell;
            // x + y even is dark, so a1 (0, 0) is dark.
            paint.setColor(ContextCompat.getColor(getContext(), (square.x + square.y) % 2 == 0 ? R.color.boardDark : R.color.boardLight));
            canvas.drawRect(left, top, left + cell, top + cell, paint);
            int mark = 0;
            // The selection's marks take precedence over the last move's.
            if (square == selected || targets.contains(square)) mark = R.color.boardMove;
            else if (lastMove != null && (square == lastMove.from || square == lastMove.to)) mark = R.color.boardLastMove;
            if (mark != 0) {
                paint.setColor(ContextCompat.getColor(getContext(), mark));
                canvas.drawRect(left, top, left + cell, top + cell, paint);
            }
            Piece piece = game == null ? null : game.getPiece(square);
            if (piece != null) {
                int index = 5 - piece.pieceType.ordinal() + (piece.side == Side.BLACK ? 6 : 0);
                paint.setColor(0xFF000000);
                // The glyph is centred in the cell with its baseline at 0.8 of the cell.
                canvas.drawText(GLYPHS.substring(index, index + 1), left + cell / 2, top + cell * 0.8f, paint);
            }
        }
    }

    private int column(Square square) {
        // Unflipped, a1 is column 0 and row 7, bottom left; flipped, it is column 7 and row 0, top
        // right.
        return flipped ? 7 - square.x : square.x;
    }

    private int row(Square square) {
        return flipped ? square.y : 7 - square.y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lifting finger acts; returning true for every event keeps the gesture's later
        // events coming.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int column = (int) (event.getX() * 8 / getWidth());
            int row = (int) (event.getY() * 8 / getHeight());
            if (column >= 0 && column < 8 && row >= 0 && row < 8)
                touch(Square.fromCoordinates(flipped ? 7 - column : column, flipped ? row : 7 - row));
            performClick();
        }
        return true;
    }

    private void touch(Square square) {
        if (game == null || movableSide == null) return;
        if (selected != null) {
            // A tap on a legal target of the selected piece plays that move; of the four
            // promotions only the queen is accepted, so one move per square remains.
            for (Move move : game.getLegalMoves(selected)) {
                if (move.to == square && (move.promotion == null || move.promotion == PieceType.QUEEN)) {
                    select(null);
                    if (listener != null) listener.onMove(move);
                    return;
                }
            }
        }
        Piece piece = game.getPiece(square);
        // Otherwise a piece of the movable side is selected; tapping the selected square again, an
        // empty square or another side's piece clears the selection.
        select(piece != null && piece.side == movableSide && square != selected ? square : null);
    }

    private void select(Square square) {
        selected = square;
        targets.clear();
        if (square != null && showMoves)
            for (Move move : game.getLegalMoves(square)) targets.add(move.to);
        invalidate();
    }
}
