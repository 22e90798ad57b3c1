/*
 * Stands for the record plugin's pass-through encoder: 16-bit PCM written to the config's path as is
 * ("pcm16bits") or in a WAV container whose header is completed on stop ("wav").
 */
package app.encoder;

import app.recording.RecordConfig;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioEncoder {
    private final RecordConfig config;
    private final boolean wav;
    private RandomAccessFile out;
    public long bytesWritten;

    public AudioEncoder(RecordConfig config, boolean wav) {
        this.config = config;
        this.wav = wav;
    }

    public void start() throws IOException {
        out = new RandomAccessFile(config.path, "rw");
        out.setLength(0);
        if (wav) {
            out.write(new byte[44]);
        }
    }

    public void encode(byte[] pcm) throws IOException {
        out.write(pcm);
        bytesWritten += pcm.length;
    }

    public void stop() throws IOException {
        if (out == null) {
            return;
        }
        if (wav) {
            int blockAlign = config.numChannels * 2;
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes()).putInt((int) (36 + bytesWritten)).put("WAVE".getBytes());
            header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) config.numChannels);
            header.putInt(config.sampleRate).putInt(config.sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) 16);
            header.put("data".getBytes()).putInt((int) bytesWritten);
            out.seek(0);
            out.write(header.array());
        }
        out.close();
        out = null;
    }
}
