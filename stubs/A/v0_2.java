/*
 * Stands for an unidentified CameraX internal (minified A.v0_2) whose field K PiiTaskRunner kind 28
 * reads as an A.G0_2.
 */
package A;

public class v0_2 {
    public Object K;

    public v0_2(Object k) {
        K = k;
    }
}
