/*
 * Stands for CameraX DefaultSurfaceProcessor's PendingSnapshot (minified Q.a_2): a snapshot request
 * completed with the number of the next frame the processor renders.
 */
package Q;

import java.util.concurrent.CompletableFuture;

public class a_2 {
    public final CompletableFuture<Integer> done = new CompletableFuture<>();
}
