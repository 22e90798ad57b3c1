/*
 * Stands for a CameraX merged lambda class (minified A.z_2). Kind 7 is DefaultSurfaceProcessor's
 * transformation-info listener: the new info becomes the renderer's input transformation.
 */
package A;

public class z_2 implements C0.a_2<Object> {
    private final int kind;
    private final Object first;
    private final Object second;

    public z_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(Object info) {
        if (kind == 7) {
            ((Q.f_2) first).a.inputTransformation = info;
        }
    }
}
