package com.zaltezo.chess;

public class Setting {
    /** A game with no moves, in the PGN that ChessView reads and writes. */
    public static final String DEFAULT_PGN = "[Result \"*\"]\n\n*\n";
}
