package app.ocr;

import android.util.JsonReader;
import android.util.JsonToken;

import ek.t2_2;

import fl.m0_2;
import fl.s1_2;
import fl.x_2;

import gk.o0_2;
import gk.r0_2;

import ip.l_2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import tl.g_2;
import tl.k0_2;
import tl.p0_2;

import yk.b_2;

/**
 * Unigram (SentencePiece-style) 分詞器
 * 從 tokenizer.json 讀取 vocab 與 score，用 Viterbi 找最高分數分詞
 */
public final class UnigramTokenizer {

    /**
     * Reserved ids. decode drops all four, and encode emits UNK_ID for pieces missing from the
     * vocabulary.
     */
    public static final int PAD_ID = 0;
    public static final int BOS_ID = 1;
    public static final int EOS_ID = 2;
    public static final int UNK_ID = 3;

    public static final char WORD_BOUNDARY_CHAR = '▁'; // U+2581
    /**
     * Longest piece encode tries, so each position costs at most 24 map lookups.
     */
    public static final int MAX_PIECE_LENGTH = 24;

    @l_2
    public static final Companion Companion = new Companion(null);

    @l_2
    public final String[] vocab;
    @l_2
    public final float[] scores;
    @l_2
    public final HashMap<String, Integer> pieceToId;

    public UnigramTokenizer(String[] vocab, float[] scores, HashMap<String, Integer> pieceToId) {
        this.vocab = vocab;
        this.scores = scores;
        this.pieceToId = pieceToId;
    }

    /**
     * The marker argument is ignored.
     */
    public UnigramTokenizer(String[] vocab, float[] scores, HashMap<String, Integer> pieceToId, x_2 marker) {
        this(vocab, scores, pieceToId);
    }

    public int getVocabSize() {
        return vocab.length;
    }

    /**
     * Viterbi over character positions: it picks the split of the normalized text whose piece
     * scores sum highest.
     */
    @l_2
    public int[] encode(@l_2 String text) {
        m0_2.p(text, "text");
        // The leading boundary marker makes the first word look like words that follow a boundary.
        String normalized = "▁" + k0_2.y2(p0_2.b6(text).toString(), ' ', WORD_BOUNDARY_CHAR, false, 4, null);
        final int n = normalized.length();
        // dp[i] is the best total score for the first i chars, and stays negative infinity while
        // that prefix is unreachable. back[i] is where its last piece starts.
        double[] dp = new double[n + 1];
        Arrays.fill(dp, Double.NEGATIVE_INFINITY);
        int[] back = new int[n + 1];
        Arrays.fill(back, -1);
        dp[0] = 0.0;
        for (int i = 1; i <= n; i++) {
            // Only pieces up to MAX_PIECE_LENGTH long are tried, so for i = 30, j runs from 6.
            int minLen = Math.max(0, i - MAX_PIECE_LENGTH);
            for (int j = minLen; j < i; j++) {
                if (dp[j] == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                String piece = normalized.substring(j, i);
                m0_2.o(piece, "substring(...)");
                Integer idObj = pieceToId.get(piece);
                if (idObj != null) {
                    int id = idObj;
                    double score = dp[j] + (double) scores[id];
                    // The strict comparison keeps the earliest start j on ties.
                    if (score > dp[i]) {
                        dp[i] = score;
                        back[i] = j;
                    }
                }
            }
            // 無 piece 在 [0,i) 結尾時：改為從上一個位置接 UNK，讓 Viterbi 能繼續
            if (back[i] == -1 && dp[i - 1] != Double.NEGATIVE_INFINITY) {
                // Each unmatched char costs 20. For example, two unknown chars after a prefix
                // scoring -3 give -23, then -43.
                dp[i] = dp[i - 1] - 20.0;
                back[i] = i - 1;
            }
        }
        ArrayList<Integer> ids = new ArrayList();
        // Walks back from the end, so ids are collected last piece first.
        for (int pos = n; pos > 0; pos = back[pos]) {
            if (back[pos] < 0) {
                return new int[]{UNK_ID};
            }
            String piece = normalized.substring(back[pos], pos);
            m0_2.o(piece, "substring(...)");
            Integer idObj = pieceToId.get(piece);
            // Single chars bridged by the fallback are not in the map, and each becomes its own
            // UNK_ID.
            ids.add(idObj != null ? idObj : UNK_ID);
        }
        o0_2.t1(ids);
        return r0_2.Z5(ids);
    }

    /**
     * Ids at or below UNK_ID, negative ids and ids past the vocabulary are skipped, so unknown
     * pieces vanish from the text.
     */
    @l_2
    public String decode(@l_2 int[] ids) {
        m0_2.p(ids, "ids");
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            if (id > UNK_ID && id < vocab.length) {
                sb.append(vocab[id]);
            }
        }
        String s = sb.toString();
        m0_2.o(s, "toString(...)");
        String replaced = k0_2.y2(s, WORD_BOUNDARY_CHAR, ' ', false, 4, null);
        return p0_2.b6(replaced).toString();
    }

    @s1_2("SMAP\nUnigramTokenizer.kt\nKotlin\n*S Kotlin\n*F\n+ 1 UnigramTokenizer.kt\ncom/example/handwriting_plugin/UnigramTokenizer$Companion\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n+ 3 ArraysJVM.kt\nkotlin/collections/ArraysKt__ArraysJVMKt\n*L\n1#1,126:1\n1#2:127\n37#3,2:128\n*S KotlinDebug\n*F\n+ 1 UnigramTokenizer.kt\ncom/example/handwriting_plugin/UnigramTokenizer$Companion\n*L\n72#1:128,2\n*E\n")
    public static final class Companion {
        public Companion(x_2 marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Reads only model.vocab, an array of [piece, score] pairs, and every other key is
         * skipped. A piece's id is its index in that array.
         */
        @l_2
        public UnigramTokenizer load(@l_2 File file) throws IOException {
            m0_2.p(file, "file");
            ArrayList<String> vocabList = new ArrayList(64100);
            ArrayList<Float> scoresList = new ArrayList(64100);
            JsonReader jr = new JsonReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file), 65536), g_2.b));
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    if (m0_2.g(name, "model")) {
                        jr.beginObject();
                        while (jr.hasNext()) {
                            String modelName = jr.nextName();
                            if (m0_2.g(modelName, "vocab")) {
                                jr.beginArray();
                                while (jr.hasNext()) {
                                    // Each entry must hold exactly a piece and a score, because
                                    // endArray fails if extra elements follow.
                                    jr.beginArray();
                                    vocabList.add(jr.nextString());
                                    float score;
                                    if (jr.peek() == JsonToken.NULL) {
                                        jr.nextNull();
                                        // A null score counts as 0, which keeps scores the same
                                        // length as vocab.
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
                t2_2 val = t2_2.a;
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    b_2.a(jr, e);
                }
            }
            b_2.a(jr, (Throwable) null);
            // At least three entries are required.
            if (vocabList.size() <= 2) {
                String message = ("tokenizer.json vocab too small: " + vocabList.size()).toString();
                throw new IllegalArgumentException(message);
            }
            String[] vocab = vocabList.toArray(new String[0]);
            float[] scores = new float[scoresList.size()];
            for (int i = 0; i < scores.length; i++) {
                Float f = scoresList.get(i);
                m0_2.o(f, "get(...)");
                scores[i] = f;
            }
            // A capacity of twice the vocabulary size stays under the default 0.75 load factor, so
            // filling the map never rehashes.
            HashMap<String, Integer> pieceToId = new HashMap<>(vocab.length * 2);
            for (int i2 = 0, vocabLength = vocab.length; i2 < vocabLength; i2++) {
                String s = vocab[i2];
                // For duplicate pieces the first id wins. Later copies are never produced by
                // encode but still decode.
                pieceToId.putIfAbsent(s, i2);
            }
            return new UnigramTokenizer(vocab, scores, pieceToId, null);
        }
    }
}
