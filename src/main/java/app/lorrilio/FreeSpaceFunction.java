/*
 * Answers the free bytes of a directory's file system as a Long (kind 0), the free-space probe of
 * TurnTranscriber's low-storage rules.
 */
package app.lorrilio;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class FreeSpaceFunction implements Function0<Object> {
    public final File dir;
    public final int kind;

    public FreeSpaceFunction(File dir, int kind) {
        this.dir = dir;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return dir.getUsableSpace();
    }
}
