/*
 * Converts between an action/payload pair and bytes in the layout named by the class comment;
 * decode reads exactly what encode writes. The action comes from DataOutputStream.writeUTF,
 * followed by a 4-byte big-endian length and then the payload bytes.
 */
package vrx.nexcore.network.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

/** Wire format of a NexCoreBridge plug-in message: the action (writeUTF), then the payload as length-prefixed UTF-8. */
public final class BridgeMessageCodec {

    private BridgeMessageCodec() {
    }

    public static byte[] encode(String action, String payload) {
        // A null payload is encoded as an empty body of length zero.
        byte[] body = (payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(body.length + 64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // writeUTF throws a UTFDataFormatException, an IOException, when the encoded action
            // exceeds 65535 bytes; that is rethrown as IllegalArgumentException.
            out.writeUTF(Objects.requireNonNull(action, "action"));
            out.writeInt(body.length);
            out.write(body);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Bridge action too long: " + action.length() + " characters", exception);
        }
        return bytes.toByteArray();
    }

    /** Decodes a message; empty when the bytes are truncated, trailing, not UTF-8 or carry a blank action. */
    public static Optional<Message> decode(byte[] data) {
        if (data == null) return Optional.empty();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            String action = in.readUTF();
            int length = in.readInt();
            // On a byte-array stream available() is the exact remaining count, so one extra
            // trailing byte or a short body makes the message empty.
            if (action.isBlank() || length < 0 || length != in.available()) return Optional.empty();
            byte[] body = in.readNBytes(length);
            // The strict decoder throws CharacterCodingException on malformed UTF-8 rather than
            // substituting characters; as an IOException it yields empty below.
            String payload = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
            return Optional.of(new Message(action, payload));
        } catch (IOException exception) {
            // Also catches EOFException from readUTF or readInt on truncated input.
            return Optional.empty();
        }
    }

    /** One decoded bridge message. */
    public record Message(String action, String payload) {
    }
}
