/*
 * Stands for CameraX's SurfaceOutput.Event (minified A.k_2): the request to close the given output.
 */
package A;

public class k_2 {
    public final Q.o_2 surfaceOutput;

    public k_2(Q.o_2 surfaceOutput) {
        this.surfaceOutput = surfaceOutput;
    }
}
