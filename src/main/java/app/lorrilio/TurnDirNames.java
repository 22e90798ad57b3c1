/*
 * The form of a call's directory name under call_turns: the call start as 8 lower-case hex digits
 * of epoch seconds, then '_' or '-' and the call id (see CallDirs.dirName).
 */
package app.lorrilio;

import kotlin.text.Regex;

public final class TurnDirNames {
    public static final Regex dirNamePattern = new Regex("[0-9a-f]{8}[_-].+");

    private TurnDirNames() {
    }
}
