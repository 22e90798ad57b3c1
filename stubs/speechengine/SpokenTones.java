/*
 * Stand-in acoustic model shared by the speech engine stand-ins (ML Kit GenAI speech recognition and
 * whisper.cpp), which no registry serves. It "hears" 16 kHz mono PCM as a tone alphabet: every
 * 100 ms frame louder than the silence floor is one character, picked by the frame's pitch
 * (zero crossings); quiet frames separate words. synthesize writes such audio for a text.
 */
package speechengine;

public final class SpokenTones {
    public static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
            + "\u0915\u0916\u0917\u0918\u091a\u091b\u091c\u091d\u091f\u0920\u0921\u0922\u0923\u0924\u0925\u0926\u0927\u0928"
            + "\u092a\u092b\u092c\u092d\u092e\u092f\u0930\u0932\u0935\u0936\u0938\u0939\u093e\u093f\u0940\u0941\u0942\u0947\u0948\u094b\u094c\u0902\u094d";
    public static final int FRAME = 1600;
    private static final double BASE_HZ = 400, STEP_HZ = 40;
    private static final double SILENCE_RMS = 300;

    private SpokenTones() {
    }

    /** The words heard in the samples, separated by single spaces; "" when nothing is heard. */
    public static String hear(short[] pcm, int from, int to) {
        StringBuilder out = new StringBuilder();
        boolean gap = false;
        for (int at = from; at + FRAME <= to; at += FRAME) {
            double energy = 0;
            int crossings = 0;
            for (int i = at; i < at + FRAME; i++) {
                energy += (double) pcm[i] * pcm[i];
                if (i > at && (pcm[i - 1] < 0) != (pcm[i] < 0)) {
                    crossings++;
                }
            }
            if (Math.sqrt(energy / FRAME) < SILENCE_RMS) {
                gap = out.length() > 0;
                continue;
            }
            double hz = crossings * 16000.0 / (2.0 * FRAME);
            int index = (int) Math.round((hz - BASE_HZ) / STEP_HZ);
            if (index < 0 || index >= ALPHABET.length()) {
                continue;
            }
            if (gap) {
                out.append(' ');
                gap = false;
            }
            out.append(ALPHABET.charAt(index));
        }
        return out.toString();
    }

    /** 16 kHz mono PCM that hear() reads back as text: one tone frame per character, a quiet frame per space. */
    public static short[] synthesize(String text) {
        short[] pcm = new short[(text.length() + 1) * FRAME];
        for (int c = 0; c < text.length(); c++) {
            int index = ALPHABET.indexOf(Character.toLowerCase(text.charAt(c)));
            if (index < 0) {
                continue;
            }
            double hz = BASE_HZ + STEP_HZ * index;
            for (int i = 0; i < FRAME; i++) {
                pcm[c * FRAME + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (i + 0.5) / 16000.0));
            }
        }
        return pcm;
    }
}
