/*
 * Stands for the surface processors' output close listener (minified merged lambda L.d_2): kind 1
 * serves a DefaultSurfaceProcessor (Q.f_2), kind 2 a DualSurfaceProcessor (R.e_2). On the close
 * request it closes the output and takes its surface out of the processor and its renderer.
 */
package L;

import android.view.Surface;

import java.util.Map;

public class d_2 implements C0.a_2<Object> {
    private final int kind;
    private final Object processor;
    private final Q.o_2 output;

    public d_2(int kind, Object processor, Q.o_2 output) {
        this.kind = kind;
        this.processor = processor;
        this.output = output;
    }

    @Override
    public void accept(Object event) {
        Map<Q.o_2, Surface> outputs = kind == 1 ? ((Q.f_2) processor).L : ((R.e_2) processor).L;
        Q.h_2 renderer = kind == 1 ? ((Q.f_2) processor).a : ((R.e_2) processor).a;
        output.close();
        Surface removed = outputs.remove(output);
        if (removed != null) {
            renderer.unregisterOutputSurface(removed);
        }
    }
}
