/*
 * Stands for CameraX's DualOpenGlRenderer (type of R.e_2's field `a`): an OpenGlRenderer with a
 * primary (o) and a secondary (p) input texture.
 */
package R;

public class c_2 extends Q.h_2 {
    public int o;
    public int p;

    public void init(int primaryTexture, int secondaryTexture) {
        init(primaryTexture);
        o = primaryTexture;
        p = secondaryTexture;
    }
}
