/*
 * Stand-in for the whisper.cpp JNI bindings (no registry serves them). A model is a file starting
 * with the ggml magic; transcription hears the given PCM through speechengine.SpokenTones, keeps
 * at most maxTokens words and answers "<lang>|<lang>:<score>\n<text>", the language being the
 * first allowed one whose script matches what was heard.
 */
package whisper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import speechengine.SpokenTones;

public final class WhisperNative {
    private WhisperNative() {
    }

    /** Loads a model; throws when the file is not a ggml model. */
    public static String initContext(File model) throws IOException {
        byte[] magic = new byte[4];
        try (FileInputStream in = new FileInputStream(model)) {
            if (in.read(magic) != 4 || !Arrays.equals(magic, new byte[] {'l', 'm', 'g', 'g'})) {
                throw new IOException("not a ggml model: " + model.getName());
            }
        }
        return model.getAbsolutePath();
    }

    public static String fullTranscribe(String context, short[] pcm, String[] languages, int threads, int audioCtx, int maxTokens) {
        String heard = SpokenTones.hear(pcm, 0, pcm.length);
        String[] words = heard.isEmpty() ? new String[0] : heard.split(" ");
        String text = String.join(" ", Arrays.copyOf(words, Math.min(words.length, maxTokens)));
        boolean devanagari = text.codePoints().anyMatch(c -> c >= 0x0900 && c <= 0x097F);
        String lang = languages.length > 0 ? languages[0] : "en";
        for (String l : languages) {
            if (devanagari == (l.equals("hi") || l.equals("mr") || l.equals("ne"))) {
                lang = l;
                break;
            }
        }
        return lang + "|" + lang + ":1.00\n" + text;
    }

    public static String systemInfo(int threads) {
        return "n_threads = " + threads + " / " + Runtime.getRuntime().availableProcessors() + " | stand-in";
    }
}
