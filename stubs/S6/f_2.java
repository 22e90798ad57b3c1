/*
 * Stands for Flutter's BinaryMessenger.BinaryReply (minified S6.f_2): a(reply) takes the encoded
 * reply envelope of one incoming message, or null when the call is not implemented.
 */
package S6;

import java.nio.ByteBuffer;

public interface f_2 {
    void a(ByteBuffer reply);
}
