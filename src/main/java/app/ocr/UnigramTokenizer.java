/*
 * Splits text into vocabulary ids with a unigram model and joins ids back into text.
 * Companion.load streams a tokenizer.json file and keeps only the model.vocab list of [piece,
 * score] pairs. From that list it builds three tables with shared indexing, where a piece's
 * position in the list is its id. encode marks word starts with the boundary char and uses a
 * Viterbi search to pick the split whose summed piece scores are highest. decode concatenates
 * pieces and turns boundary chars back into spaces; both methods only read the tables.
 */
package app.ocr;

import android.util.JsonReader;
import android.util.JsonToken;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;

/**
 * Unigram (SentencePiece-style) 分詞器
 * 從 tokenizer.json 讀取 vocab 與 score，用 Viterbi 找最高分數分詞
 */
public final class UnigramTokenizer {

    /**
     * Reserved ids: encode falls back to UNK_ID for pieces it cannot map, and decode drops every
     * id at or below UNK_ID.
     */
    public static final int PAD_ID = 0;
    public static final int BOS_ID = 1;
    public static final int EOS_ID = 2;
    public static final int UNK_ID = 3;

    /**
     * Marks the start of a word: encode puts one before the text and one in place of each space,
     * and decode turns each one back into a space.
     */
    public static final char WORD_BOUNDARY_CHAR = '▁'; // U+2581
    /**
     * Longest piece, in chars, that encode tries to match ending at a position; a vocab entry
     * longer than this is never chosen.
     */
    public static final int MAX_PIECE_LENGTH = 24;

    @NotNull
    public static final Companion Companion = new Companion(null);

    /**
     * Piece text by id, in the order of the JSON vocab list.
     */
    @NotNull
    public final String[] vocab;
    /**
     * Score by id, with the same indexing as vocab; encode adds these along a path, and a null
     * score in the JSON becomes 0.
     */
    @NotNull
    public final float[] scores;
    /**
     * Maps each piece to its id; when a piece occurs twice in vocab, the first, lower id is kept.
     */
    @NotNull
    public final HashMap<String, Integer> pieceToId;

    public UnigramTokenizer(String[] vocab, float[] scores, HashMap<String, Integer> pieceToId) {
        this.vocab = vocab;
        this.scores = scores;
        this.pieceToId = pieceToId;
    }

    /**
     * Delegates to the main constructor; the marker is ignored, and load passes null.
     */
    public UnigramTokenizer(String[] vocab, float[] scores, HashMap<String, Integer> pieceToId, DefaultConstructorMarker marker) {
        this(vocab, scores, pieceToId);
    }

    public int getVocabSize() {
        return vocab.length;
    }

    /**
     * Returns the ids of the highest-scoring split: dp and back are filled left to right, then
     * back links are followed from the end. For empty or all-space text the input is just one
     * boundary char, so the result is that piece's id if it is in vocab, else a single UNK_ID.
     */
    @NotNull
    public int[] encode(@NotNull String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Trims first so outer spaces add no boundaries, then replaces only ' ' (tabs and newlines
        // inside the text stay); e.g. ' hi there ' becomes '▁hi▁there'.
        String normalized = WORD_BOUNDARY_CHAR + StringsKt.trim(text).toString().replace(' ', WORD_BOUNDARY_CHAR);
        final int n = normalized.length();
        // dp[i] is the best total score for splitting the first i chars; negative infinity means
        // no split reaches i yet.
        double[] dp = new double[n + 1];
        Arrays.fill(dp, Double.NEGATIVE_INFINITY);
        // back[i] is where the last piece of that best split starts, and it stays -1 while none is
        // known.
        int[] back = new int[n + 1];
        Arrays.fill(back, -1);
        dp[0] = 0.0;
        for (int i = 1; i <= n; i++) {
            // Only starts within MAX_PIECE_LENGTH of i are tried; for i = 30 that is j = 6 to 29.
            int minLen = Math.max(0, i - MAX_PIECE_LENGTH);
            for (int j = minLen; j < i; j++) {
                // A piece can only extend a prefix that some split already reaches.
                if (dp[j] == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                String piece = normalized.substring(j, i);
                Intrinsics.checkNotNullExpressionValue(piece, "substring(...)");
                Integer idObj = pieceToId.get(piece);
                if (idObj != null) {
                    int id = idObj;
                    double score = dp[j] + scores[id];
                    // The strict comparison keeps the earliest j on a tie, and since j rises, the
                    // longer last piece wins.
                    if (score > dp[i]) {
                        dp[i] = score;
                        back[i] = j;
                    }
                }
            }
            // 無 piece 在 [0,i) 結尾時：改為從上一個位置接 UNK，讓 Viterbi 能繼續
            if (back[i] == -1 && dp[i - 1] != Double.NEGATIVE_INFINITY) {
                // The bridge is one char wide and sits a fixed 20 below dp[i-1], e.g. dp[i-1] =
                // -5.0 gives dp[i] = -25.0. It applies only when no vocab piece ends at i.
                dp[i] = dp[i - 1] - 20.0;
                back[i] = i - 1;
            }
        }
        // Ids are collected from the end backwards, hence the reverse before returning.
        ArrayList<Integer> ids = new ArrayList();
        for (int pos = n; pos > 0; pos = back[pos]) {
            // A position without a back link turns the whole result into a single UNK_ID rather
            // than a partial list.
            if (back[pos] < 0) {
                return new int[]{UNK_ID};
            }
            String piece = normalized.substring(back[pos], pos);
            Intrinsics.checkNotNullExpressionValue(piece, "substring(...)");
            Integer idObj = pieceToId.get(piece);
            // A bridged char has no vocab entry and yields UNK_ID, so each unknown char gets its
            // own UNK_ID; two unknown chars in a row give two.
            ids.add(idObj != null ? idObj : UNK_ID);
        }
        CollectionsKt.reverse(ids);
        return CollectionsKt.toIntArray(ids);
    }

    @NotNull
    public String decode(@NotNull int[] ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            if (id > UNK_ID && id < vocab.length) {
                sb.append(vocab[id]);
            }
        }
        String s = sb.toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        return StringsKt.trim(s.replace(WORD_BOUNDARY_CHAR, ' ')).toString();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public UnigramTokenizer load(@NotNull File file) throws IOException {
            Intrinsics.checkNotNullParameter(file, "file");
            // 64100 is only an initial capacity; the lists grow past it.
            ArrayList<String> vocabList = new ArrayList(64100);
            ArrayList<Float> scoresList = new ArrayList(64100);
            JsonReader jr = new JsonReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file), 65536), Charsets.UTF_8));
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if (Intrinsics.areEqual(name, "model")) {
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String modelName = jr.nextName();
                            if (Intrinsics.areEqual(modelName, "vocab")) {
                                jr.beginArray();
                                while (jr.hasNext()) {
                                    jr.beginArray();
                                    vocabList.add(jr.nextString());
                                    float score;
                                    if (jr.peek() == JsonToken.NULL) {
                                        jr.nextNull();
                                        score = 0.0f;
                                    } else {
                                        score = (float) jr.nextDouble();
                                    }
                                    scoresList.add(score);
                                    jr.endArray();
                                }
                                jr.endArray();
                            } else {
                                jr.skipValue();
                            }
                        }
                        jr.endObject();
                    } else {
                        jr.skipValue();
                    }
                }
                jr.endObject();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(jr, e);
                }
            }
            // Reached only after a full parse; closes the reader with no pending error.
            CloseableKt.closeFinally(jr, null);
            // Three or more entries are required, which also rejects a file without model.vocab,
            // since that leaves the list empty.
            if (vocabList.size() <= 2) {
                throw new IllegalArgumentException("tokenizer.json vocab too small: " + vocabList.size());
            }
            String[] vocab = vocabList.toArray(new String[0]);
            // Unboxes into a primitive array with the same indexing as vocab.
            float[] scores = new float[scoresList.size()];
            for (int i = 0; i < scores.length; i++) {
                Float f = scoresList.get(i);
                Intrinsics.checkNotNullExpressionValue(f, "get(...)");
                scores[i] = f;
            }
            // A capacity of twice the size keeps the map under its load factor, so filling it
            // causes no rehash.
            HashMap<String, Integer> pieceToId = new HashMap<>(vocab.length * 2);
            for (int i = 0; i < vocab.length; i++) {
                pieceToId.putIfAbsent(vocab[i], i);
            }
            return new UnigramTokenizer(vocab, scores, pieceToId, null);
        }
    }
}
