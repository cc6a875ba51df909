package vrx.nexcore.network.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BridgeProtocolTest {

    @Test
    void partsWithSeparatorsAndNonAsciiSurviveTheWire() {
        String[] parts = {"a|b", "back\\slash\\", "", "Grüße 日本 😀 \n\t\u0000", "|", "\\|"};
        byte[] wire = BridgeMessageCodec.encode("PRIVATE_MESSAGE_DELIVER", BridgePayload.of(parts));
        BridgeMessageCodec.Message message = BridgeMessageCodec.decode(wire).orElseThrow();
        assertEquals("PRIVATE_MESSAGE_DELIVER", message.action());
        assertArrayEquals(parts, BridgePayload.read(message.payload(), parts.length));
        assertEquals(3, BridgePayload.read(BridgePayload.of("id", "target", "uuid"), 2).length);
    }

    @Test
    void malformedInputIsRejected() {
        assertThrows(RuntimeException.class, () -> BridgePayload.read("only|two", 3));
        assertThrows(RuntimeException.class, () -> BridgePayload.read("dangling\\", 1));
        assertThrows(RuntimeException.class, () -> BridgePayload.read(null, 1));
        byte[] wire = BridgeMessageCodec.encode("HELLO", "payload");
        assertTrue(BridgeMessageCodec.decode(Arrays.copyOf(wire, wire.length - 1)).isEmpty());
        assertTrue(BridgeMessageCodec.decode("garbage".getBytes(StandardCharsets.UTF_8)).isEmpty());
        assertTrue(BridgeMessageCodec.decode(new byte[0]).isEmpty());
        assertTrue(BridgeMessageCodec.decode(null).isEmpty());
    }
}
