/*
 * Builds an arm command with PacketBuilder for a site whose PIN is 12345 and compares the whole
 * buffer with the expected frame, byte by byte.
 */
package au.com.caltezo.ifob_control;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import app.sitedata.SyncEntry;

/**
 * The FORWARD_RAS payload that arms area 1 (protocol.md 3.5 and 3.7), byte by byte.
 */
public class PacketBuilderTest {

    @Test
    public void armCommandFrameCarriesPinAndChecksums() {
        SyncEntry site = new SyncEntry();
        site.setPin("12345");
        // array() returns the entire backing array whatever the position and limit, so the buffer
        // must be allocated to exactly the frame's length for the comparison to pass.
        ByteBuffer frame = new PacketBuilder().buildControlCommand((byte) 5, site, ControlCommand.ARM_ALL_ON.getCode(), 16, 1);
        assertArrayEquals(new byte[]{
                0x01,                                           // message type COMMAND
                0x05, 0x10, 0x01, 0x1D,                         // sequence, length 8 + 8, 01, 29
                0x21, 0x43, (byte) 0xA5, (byte) 0xAA,           // PIN 12345, first digit low, A fills
                0x05, 0x06, 0x01, 0x0E, 0x04, 0x01, 0x10, 0x2F, // inner: seq, len, 01, 14, cmd, target, arg, sum
                0x00,                                           // spare byte
                0x44                                            // outer sum
        }, frame.array());
    }
}
