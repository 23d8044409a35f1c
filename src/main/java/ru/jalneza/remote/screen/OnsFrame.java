/*
 * Validates one binary screen packet and copies its JPEG payload out of it. Two magic values
 * select a 40-byte header with cursor fields or a 32-byte header without them. Every field is
 * big-endian and range-checked before the payload is copied, and any failure throws
 * IllegalArgumentException. Cursor values arrive as millionths and become doubles in 0..1, or NaN
 * when absent.
 */
package ru.jalneza.remote.screen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Parser for the binary ONS screen packet. */
public final class OnsFrame {
    public static final int HEADER = 40;
    public static final int LEGACY_HEADER = 32;
    public static final int MAX_JPEG = 2 * 1024 * 1024;

    public final long sequence;
    public final long capturedNs;
    public final int width;
    public final int height;
    public final double cursorX, cursorY;
    private final byte[] jpeg;

    private OnsFrame(long sequence, long capturedNs, int width, int height, byte[] jpeg, int rawCursorX, int rawCursorY) {
        this.sequence = sequence;
        this.capturedNs = capturedNs;
        this.width = width;
        this.height = height;
        this.jpeg = jpeg;
        // -1 marks a missing coordinate; otherwise, for example, 500000 becomes 0.5.
        cursorX = rawCursorX == -1 ? Double.NaN : rawCursorX / 1_000_000.0;
        cursorY = rawCursorY == -1 ? Double.NaN : rawCursorY / 1_000_000.0;
    }

    public boolean hasCursor() { return Double.isFinite(cursorX) && Double.isFinite(cursorY); }
    /**
     * Returns a copy so callers cannot change the stored bytes.
     */
    public byte[] jpeg() { return jpeg.clone(); }

    public static OnsFrame parse(byte[] packet) {
        // The lower bound is a 32-byte header plus the 4-byte JPEG minimum; the upper bound is a
        // 40-byte header plus MAX_JPEG.
        if (packet == null || packet.length < LEGACY_HEADER + 4 ||
            packet.length > HEADER + MAX_JPEG) throw new IllegalArgumentException("ONS2 length");
        ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        int magic = b.getInt();
        int header;
        if (magic == 0x4F4E4332) header = HEADER;
        else if (magic == 0x4F4E5332) header = LEGACY_HEADER;
        else throw new IllegalArgumentException("ONS2 magic");
        // A 40-byte header needs at least 44 bytes, which the first length check did not ensure.
        if (packet.length < header + 4) throw new IllegalArgumentException("ONS2 truncated");
        long sequence = b.getLong(), captured = b.getLong();
        int width = b.getInt(), height = b.getInt(), jpegLength = b.getInt();
        int cursorX = -1, cursorY = -1;
        if (header == HEADER) { cursorX = b.getInt(); cursorY = b.getInt(); }
        // Both cursor values must be absent, or both must lie within 0..1 000 000; one -1 paired
        // with a set value fails.
        if ((cursorX != -1 || cursorY != -1) &&
            (cursorX < 0 || cursorX > 1_000_000 || cursorY < 0 || cursorY > 1_000_000)) {
            throw new IllegalArgumentException("ONS2 cursor");
        }

        // Reject padding before allocating a decoder target.
        if (sequence <= 0 || captured <= 0 || width < 1 || height < 1 || width > 16384 ||
            height > 16384 || (long) width * height > 16L * 1024 * 1024 || jpegLength < 4 ||
            jpegLength > MAX_JPEG || jpegLength != b.remaining()) {
            throw new IllegalArgumentException("ONS2 header");
        }
        // The payload must start with the JPEG start marker FF D8 and end with the end marker FF
        // D9.
        if ((packet[header] & 0xff) != 0xff || (packet[header + 1] & 0xff) != 0xd8 ||
            (packet[packet.length - 2] & 0xff) != 0xff || (packet[packet.length - 1] & 0xff) != 0xd9) {
            throw new IllegalArgumentException("ONS2 JPEG");
        }
        return new OnsFrame(sequence, captured, width, height,
            Arrays.copyOfRange(packet, header, packet.length), cursorX, cursorY);
    }
}
