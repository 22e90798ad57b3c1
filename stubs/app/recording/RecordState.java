/*
 * Stands for the record plugin's RecordState: the value sent to Dart for each recorder state.
 */
package app.recording;

public enum RecordState {
    PAUSE(0), RECORD(1), STOP(2);

    public final int value;

    RecordState(int value) {
        this.value = value;
    }
}
