/*
 * Splits a string into word tokens, quoted-string tokens and single-character tokens, reading it
 * by Unicode code point. Each character's class comes from the ctype table, which starts with code
 * points 0 to 32 as whitespace and 33 to 255 as word characters. Callers must therefore mark
 * quotes and ordinary characters before they start tokenizing. nextToken sets ttype and sval for
 * the current token, tokenLocation gives its range in the source, and pushBack makes the next call
 * return the same token again.
 */
package com.alneren;

import java.util.Arrays;

/**
 * SpreadSheet StringTokenizer
 */
public class StringTokenizer {

    public static final int TT_EOF = -1;
    public static final int TT_WORD = -2;

    public int ttype = TT_EOF;
    public String sval = null;

    private static final byte CT_WHITESPACE = 1;
    private static final byte CT_ALPHA = 2;
    private static final byte CT_QUOTE = 3;
    private static final byte CT_EOF = 4;

    /**
     * Indexed by code point. typeOf treats code points of 256 and above as word characters, and an
     * entry of zero marks an ordinary character.
     */
    private byte[] ctype = new byte[256];
    private int[] closeQuotes = new int[256];

    private String source;
    private int sourcePos = 0;
    private char[] buffer = new char[20];
    private int bufferPos = 0;
    private int bufferStart = 0;
    private int bufferEnd = 0;
    private int lastRead = TT_EOF;
    private boolean pushedBack = false;

    public StringTokenizer(String source) {
        this.source = source;
        Arrays.fill(ctype, (byte)0);
        whitespaceChars(0, 32); // init whitespace
        wordChars(33, 255); // init word characters
    }

    public void whitespaceChars(int low, int hi) {
        while (low <= hi) ctype[low++] = CT_WHITESPACE;
    }

    public void wordChars(int low, int hi) {
        while (low <= hi) ctype[low++] = CT_ALPHA;
    }

    public void quoteChar(int... chars) {
        for (int c : chars) quoteCharPair(c, c);
    }

    /**
     * open must be below 256, the size of both tables. When open and close differ, a doubled close
     * quote is not read as an escape.
     */
    public void quoteCharPair(int open, int close) {
        ctype[open] = CT_QUOTE;
        closeQuotes[open] = close;
    }

    public void ordinaryChar(int... chars) {
        for (int c : chars) ctype[c] = 0;
    }

    public int nextToken() {
        // Returns the previous token again without reading any input, so sval and tokenLocation
        // also stay as they were.
        if (pushedBack) {
            pushedBack = false;
            return ttype;
        }

        int c = read();
        int ct = typeOf(c);
        while (ct == CT_WHITESPACE) {
            c = read();
            ct = typeOf(c);
        }

        if (ct == CT_ALPHA) {
            ttype = TT_WORD;
            bufferPos = 0;
            // Steps back over the first code point, which may be two chars, so the start offset
            // points at the beginning of the word.
            bufferStart = sourcePos - Character.charCount(c);

            do {
                write(c);
                c = read();
                ct = typeOf(c);
            } while (ct == CT_ALPHA);
            // Puts back the character that ended the word so that the next call sees it. At end of
            // input nothing is put back.
            unread();

            return stringToken();

        } else if (ct == CT_QUOTE) {
            int closeQuote = closeQuotes[c];
            ttype = c;
            bufferPos = 0;
            bufferStart = sourcePos - 1;

            // a doubled quote inside a quoted string stands for one quote character
            while (true) {
                c = read();
                if (c == TT_EOF) return stringToken();

                if (c != closeQuote) write(c);
                else if (ttype != closeQuote) return stringToken();
                else if (read() != ttype) {
                    // Whatever follows a single closing quote belongs to the next token. With ' as
                    // the quote, the input 'it''s' x writes one quote for the doubled pair, then
                    // puts back the space after the final quote, giving sval it's.
                    unread();
                    return stringToken();
                } else write(c);
            }

        } else {
            // Ordinary characters and end of input do not update the range that tokenLocation
            // returns.
            sval = null;
            ttype = c;
        }
        return ttype;
    }

    public int[] tokenLocation() {
        return new int[] { bufferStart, bufferEnd };
    }

    public String source() {
        return source;
    }

    public void pushBack() {
        pushedBack = true;
    }

    private int read() {
        if (sourcePos < source.length()) {
            lastRead = source.codePointAt(sourcePos);
            sourcePos += Character.charCount(lastRead);
        } else {
            lastRead = TT_EOF;
        }
        return lastRead;
    }

    private void unread() {
        if (lastRead >= 0) sourcePos -= Character.charCount(lastRead);
    }

    private void write(int c) {
        // Keeps room for two chars because a supplementary code point is written as a surrogate
        // pair. For example, with length 20 and bufferPos 19 the array doubles to 40.
        if (bufferPos + 2 > buffer.length) buffer = Arrays.copyOf(buffer, buffer.length * 2);
        bufferPos += Character.toChars(c, buffer, bufferPos);
    }

    private int typeOf(int c) {
        if (c < 0) return CT_EOF;
        else return c < ctype.length ? ctype[c] : CT_ALPHA;
    }

    private int stringToken() {
        sval = String.copyValueOf(buffer, 0, bufferPos);
        bufferEnd = sourcePos;
        return ttype;
    }
}
