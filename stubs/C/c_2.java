/*
 * Stands for an unidentified CameraX config (minified C.c_2) whose collection a PiiTaskRunner
 * kind 28 copies.
 */
package C;

import java.util.Collection;

public class c_2 {
    public final Collection<?> a;

    public c_2(Collection<?> a) {
        this.a = a;
    }
}
