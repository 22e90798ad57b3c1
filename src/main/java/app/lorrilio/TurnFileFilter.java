/*
 * TurnTranscriber's name for IndexedFileFilter: kinds 0, 3, 5, 7 accept turn JSONs, 1 whisper
 * models, 4 and 6 call directories.
 */
package app.lorrilio;

public final class TurnFileFilter extends IndexedFileFilter {
    public TurnFileFilter(int kind) {
        super(kind);
    }
}
