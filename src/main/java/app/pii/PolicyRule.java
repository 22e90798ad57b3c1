/*
 * The PII text model, read from a "PIIM" file (little-endian): magic "PIIM", version (1 or 2, same
 * layout), buckets (65536), dimensions D, hidden size H, label count L, a scale float, L labels
 * (short length + UTF-8 bytes), a weight per bucket (float[65536]), the int8 bucket embeddings
 * (byte[65536*D]), W1 (float[D*H], row-major [d][h]), b1 (float[H]), W2 (float[H*L], row-major
 * [h][l]) and b2 (float[L]); nothing may follow.
 *
 * score hashes the words of the line (TextTokens.words of the lower-cased text) into the 65536
 * buckets with String.hashCode() & 0xFFFF, and the words of the previous line the same way with a
 * "p:" prefix. The input is the mean over those words of weight[b] * scale * embedding[b]; then
 * h = relu(x W1 + b1) and each label gets its own sigmoid(h W2 + b2), so the scores are
 * independent probabilities (a one-label REFUSE model gives a real refusal probability).
 */
package app.pii;

import app.text.Charsets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PolicyRule {
    public static final int FEATURES = 65536;

    public final int version;
    public final int dimensions;
    public final int hiddenSize;
    public final float scale;
    public final List<String> labels;
    public final float[] bucketWeights;
    public final byte[] embeddings;
    public final float[] w1;
    public final float[] b1;
    public final float[] w2;
    public final float[] b2;

    public PolicyRule(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!new String(magic, Charsets.headerCharset).equals("PIIM")) {
            throw new IllegalArgumentException("not a PII model file");
        }
        version = buffer.getInt();
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("unsupported PII model version " + version);
        }
        int buckets = buffer.getInt();
        dimensions = buffer.getInt();
        hiddenSize = buffer.getInt();
        int labelCount = buffer.getInt();
        scale = buffer.getFloat();
        if (buckets != FEATURES) {
            throw new IllegalArgumentException("model buckets " + buckets + " != features " + FEATURES);
        }
        ArrayList<String> names = new ArrayList<>(labelCount);
        for (int i = 0; i < labelCount; i++) {
            byte[] name = new byte[buffer.getShort()];
            buffer.get(name);
            names.add(new String(name, Charsets.labelCharset));
        }
        labels = Collections.unmodifiableList(names);
        bucketWeights = consume(buckets, buffer);
        embeddings = new byte[buckets * dimensions];
        buffer.get(embeddings);
        w1 = consume(dimensions * hiddenSize, buffer);
        b1 = consume(hiddenSize, buffer);
        w2 = consume(hiddenSize * labelCount, buffer);
        b2 = consume(labelCount, buffer);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("PII model file has " + buffer.remaining() + " extra bytes");
        }
    }

    /** Reads count floats at the buffer's position in its byte order and moves past them. */
    public static float[] consume(int count, ByteBuffer buffer) {
        float[] out = new float[count];
        for (int i = 0; i < count; i++) out[i] = buffer.getFloat();
        return out;
    }

    /** The bucket a word falls in. */
    public static int bucket(String word) {
        return word.hashCode() & (FEATURES - 1);
    }

    /** One probability per label, in label order. */
    public float[] score(String text, String previousText) {
        ArrayList<Integer> features = new ArrayList<>();
        for (String word : TextTokens.words(text.toLowerCase(Locale.ROOT))) features.add(bucket(word));
        for (String word : TextTokens.words(previousText.toLowerCase(Locale.ROOT))) features.add(bucket("p:" + word));
        float[] x = new float[dimensions];
        for (int b : features) {
            float weight = bucketWeights[b] * scale / features.size();
            for (int d = 0; d < dimensions; d++) x[d] += weight * embeddings[b * dimensions + d];
        }
        float[] h = new float[hiddenSize];
        for (int j = 0; j < hiddenSize; j++) {
            float sum = b1[j];
            for (int d = 0; d < dimensions; d++) sum += x[d] * w1[d * hiddenSize + j];
            h[j] = Math.max(0f, sum);
        }
        int labelCount = labels.size();
        float[] out = new float[labelCount];
        for (int l = 0; l < labelCount; l++) {
            float sum = b2[l];
            for (int j = 0; j < hiddenSize; j++) sum += h[j] * w2[j * labelCount + l];
            out[l] = (float) (1.0 / (1.0 + Math.exp(-sum)));
        }
        return out;
    }
}
