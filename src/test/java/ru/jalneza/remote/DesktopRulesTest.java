/*
 * Plain JUnit tests, without Robolectric, of the pieces under the PC screen: OnsFrame parsing of
 * both header layouts and its rejections, LatestFrameSlot keeping only the newest frame, the
 * InputEngine queue fed to a recording sender, and OnsSocket.endpoint. Packets are built field by
 * field with a big-endian ByteBuffer in packet. Worker threads in the slot and the engine are
 * observed by polling with until. The Pc sender blocks on a semaphore, so each test decides when a
 * command counts as delivered.
 */
package ru.jalneza.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import ru.jalneza.remote.input.InputEngine;
import ru.jalneza.remote.input.InputEngine.Result;
import ru.jalneza.remote.screen.LatestFrameSlot;
import ru.jalneza.remote.screen.OnsFrame;
import ru.jalneza.remote.screen.OnsSocket;

/** The rules the PC screen rests on: the ONS2 packet, the frame slot, the input engine, the stream's address. */
public class DesktopRulesTest {
    /**
     * An ONC2 header is 40 bytes and ONS2 is 32: magic 4, sequence 8, capture time 8, width,
     * height and length 4 each, with ONC2 adding cursor x and y at 4 each.
     */
    private static final int ONC2 = 0x4F4E4332, ONS2 = 0x4F4E5332;
    /**
     * The smallest body here that starts with FF D8 and ends with FF D9.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9};

    /**
     * The length field is written as given, not taken from jpeg.length, so tests can declare a
     * body size that disagrees with the bytes. Any magic other than ONS2, including a bad one,
     * gets the 40-byte layout with cursor fields.
     */
    private static byte[] packet(int magic, long sequence, long captured, int width, int height, int length, int cursorX, int cursorY, byte[] jpeg) {
        ByteBuffer b = ByteBuffer.allocate((magic == ONS2 ? 32 : 40) + jpeg.length)
                .putInt(magic).putLong(sequence).putLong(captured).putInt(width).putInt(height).putInt(length);
        if (magic != ONS2) b.putInt(cursorX).putInt(cursorY);
        return b.put(jpeg).array();
    }

    /**
     * A cursor-bearing packet with fixed sequence 7 and capture time 99.
     */
    private static byte[] screen(int width, int height, int cursorX, int cursorY) {
        return packet(ONC2, 7, 99, width, height, JPEG.length, cursorX, cursorY, JPEG);
    }

    private static OnsFrame frame(long captured) {
        // A cursor of -1, -1 means no cursor, and only the capture time varies, which is what the
        // slot compares.
        return OnsFrame.parse(packet(ONC2, 1, captured, 4, 3, JPEG.length, -1, -1, JPEG));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails after 5 s of wall-clock time.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("condition never held");
        }
    }

    @Test public void parsesBothHeadersAndTheCursor() {
        OnsFrame frame = OnsFrame.parse(screen(1280, 720, 500_000, 1_000_000));
        assertEquals(7, frame.sequence);
        assertEquals(99, frame.capturedNs);
        assertEquals(1280, frame.width);
        assertEquals(720, frame.height);
        assertArrayEquals(JPEG, frame.jpeg());
        assertTrue(frame.hasCursor());
        // Cursor fields are in millionths of the frame: 500000 reads as .5 and 1000000 as 1.0.
        assertEquals(.5, frame.cursorX, 0);
        assertEquals(1, frame.cursorY, 0);
        assertFalse(OnsFrame.parse(screen(1280, 720, -1, -1)).hasCursor());
        // The ONS2 packet carries no cursor fields, so its JPEG starts right after 32 bytes.
        OnsFrame legacy = OnsFrame.parse(packet(ONS2, 8, 100, 640, 480, JPEG.length, 0, 0, JPEG));
        assertEquals(640, legacy.width);
        assertEquals(480, legacy.height);
        assertArrayEquals(JPEG, legacy.jpeg());
        assertFalse(legacy.hasCursor());
    }

    private static void rejects(String reason, byte[] packet) {
        assertEquals(reason, assertThrows(IllegalArgumentException.class, () -> OnsFrame.parse(packet)).getMessage());
    }

    @Test public void rejectsEveryMalformedPacket() {
        byte[] three = {(byte) 0xFF, (byte) 0xD8, (byte) 0xD9};
        // Null, a 35-byte ONS2 packet and one byte over HEADER plus MAX_JPEG all fail on length,
        // before the magic is read.
        rejects("ONS2 length", null);
        rejects("ONS2 length", packet(ONS2, 1, 1, 4, 3, 3, 0, 0, three));
        rejects("ONS2 length", new byte[OnsFrame.HEADER + OnsFrame.MAX_JPEG + 1]);
        // The bad magic gets 40 header bytes from packet, so its size passes and it fails on the
        // magic.
        rejects("ONS2 magic", packet(0x4F4E5333, 1, 1, 4, 3, JPEG.length, 0, 0, JPEG));
        // A 43-byte ONC2 packet passes the length check but its body is shorter than a cursor
        // header expects.
        rejects("ONS2 truncated", packet(ONC2, 1, 1, 4, 3, 3, -1, -1, three));
        // -1 is accepted only as the pair -1, -1, and values above 1000000 are refused.
        rejects("ONS2 cursor", screen(4, 3, -1, 500_000));
        rejects("ONS2 cursor", screen(4, 3, 1_000_001, 0));
        // Sequence 0, capture time 0, zero width, height 16385, 8192x4096 and a declared length
        // one over the body are all header errors.
        rejects("ONS2 header", packet(ONC2, 0, 1, 4, 3, JPEG.length, -1, -1, JPEG));
        rejects("ONS2 header", packet(ONC2, 1, 0, 4, 3, JPEG.length, -1, -1, JPEG));
        rejects("ONS2 header", screen(0, 3, -1, -1));
        rejects("ONS2 header", screen(4, 16385, -1, -1));
        rejects("ONS2 header", screen(8192, 4096, -1, -1));
        rejects("ONS2 header", packet(ONC2, 1, 1, 4, 3, JPEG.length + 1, -1, -1, JPEG));
        // The body must begin FF D8 and end FF D9; breaking either end is refused.
        rejects("ONS2 JPEG", packet(ONC2, 1, 1, 4, 3, 4, -1, -1, new byte[] {0, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
        rejects("ONS2 JPEG", packet(ONC2, 1, 1, 4, 3, 4, -1, -1, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}));
    }

    @Test public void slotPassesOnlyNewerFramesAndCountsReplacedOnes() throws Exception {
        LatestFrameSlot slot = new LatestFrameSlot();
        // A first frame is accepted, and take hands it out.
        assertTrue(slot.offer(frame(10)));
        assertEquals(10, slot.take().capturedNs);
        // A frame with the same or an older capture time than the last accepted one is refused.
        assertFalse(slot.offer(frame(10)));
        assertFalse(slot.offer(frame(9)));
        assertTrue(slot.offer(frame(11)));
        assertTrue(slot.offer(frame(12)));
        // 11 was replaced by 12 before any take, so one frame is counted as dropped and take
        // yields only 12.
        assertEquals(1, slot.dropped());
        assertEquals(12, slot.take().capturedNs);
    }

    @Test public void closeWakesAWaitingTakeAndRefusesFrames() throws Exception {
        LatestFrameSlot slot = new LatestFrameSlot();
        OnsFrame[] taken = {frame(1)};
        Thread taker = new Thread(() -> { try { taken[0] = slot.take(); } catch (InterruptedException ignored) { } });
        taker.start();
        // Waiting for WAITING makes close happen while take is blocked, which is the case under
        // test.
        until(() -> taker.getState() == Thread.State.WAITING);
        slot.close();
        taker.join(2000);
        // The taker's slot started non-null, so null proves take returned null on close rather
        // than never running.
        assertNull(taken[0]);
        // After close the slot refuses new frames, and take returns null at once without blocking.
        assertFalse(slot.offer(frame(2)));
        assertNull(slot.take());
    }

    /** A PC that records each command; every send or release waits for a permit. */
    private static final class Pc implements InputEngine.Sender {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        /**
         * With no permits at the start, every send blocks until the test releases one, which holds
         * a command in flight.
         */
        final Semaphore permits = new Semaphore(0);
        @Override public void send(String json) throws Exception { got.add(json); permits.acquire(); }
        @Override public void release() throws Exception { got.add("release"); permits.acquire(); }
    }

    private final Pc pc = new Pc();
    /**
     * Fault codes the engine reports, in order.
     */
    private final List<String> faults = Collections.synchronizedList(new ArrayList<>());

    private InputEngine engine(int limit) {
        InputEngine engine = new InputEngine(pc, faults::add, limit);
        // A fresh engine must enable at once.
        assertTrue(engine.enable());
        return engine;
    }

    @Test public void commandsGoInOrderAndMovesMerge() throws Exception {
        InputEngine engine = engine(16);
        assertEquals(Result.ACCEPTED, engine.offer("click", "click"));
        // The click is now stuck inside send, so the next offers queue behind it.
        until(() -> pc.got.size() == 1);
        assertEquals(Result.ACCEPTED, engine.offer("mouse_move", "move 1"));
        // A move right after a queued move replaces it, so move 1 is never sent.
        assertEquals(Result.COALESCED, engine.offer("mouse_move", "move 2"));
        assertEquals(Result.ACCEPTED, engine.offer("key", "enter"));
        // A key in between stops merging, so move 3 queues as its own entry.
        assertEquals(Result.ACCEPTED, engine.offer("mouse_move", "move 3"));
        pc.permits.release(4);
        until(() -> pc.got.size() == 4 && !engine.isBusy());
        // Sent order: click, move 2, enter, move 3, with nothing lost and no fault.
        assertEquals(List.of("click", "move 2", "enter", "move 3"), pc.got);
        assertTrue(faults.isEmpty());
    }

    @Test public void fullQueueRefusesAMoveButDropsEverythingForAnyOtherCommand() throws Exception {
        InputEngine engine = engine(2);
        engine.offer("click", "click");
        until(() -> pc.got.size() == 1);
        // With a limit of 2, enter and text fill the queue while the click is in flight.
        engine.offer("key", "enter");
        engine.offer("text", "a");
        // A move on a full queue is refused alone.
        assertEquals(Result.FULL, engine.offer("mouse_move", "move"));
        // Any other command on a full queue empties the queue and disables the engine, so the next
        // offer is DISABLED.
        assertEquals(Result.FULL, engine.offer("key", "escape"));
        assertEquals(Result.DISABLED, engine.offer("key", "backspace"));
        assertEquals(0, engine.queued());
        pc.permits.release(3);
        until(() -> !engine.isBusy());
        // Only the click that was in flight reaches the PC.
        assertEquals(List.of("click"), pc.got);
    }

    @Test public void staleCommandIsNotSentAndStopsInput() throws Exception {
        InputEngine engine = engine(16);
        engine.offer("click", "click");
        engine.offer("key", "enter");
        until(() -> pc.got.size() == 1);
        // The click is held in send for 2.1 s, which makes the queued enter too old to send.
        Thread.sleep(2100);
        pc.permits.release(2);
        until(() -> !faults.isEmpty());
        // The stale command is dropped with an input_unconfirmed fault and the engine disables
        // itself.
        assertEquals(List.of("input_unconfirmed"), faults);
        assertEquals(List.of("click"), pc.got);
        assertEquals(Result.DISABLED, engine.offer("key", "escape"));
    }

    @Test public void disablingAfterAHeldPressReleasesTheButtonOnce() throws Exception {
        InputEngine engine = engine(16);
        engine.offer("mouse_down", "down");
        pc.permits.release();
        // Once mouse_down is delivered, the engine counts the button as possibly held.
        until(() -> !engine.isBusy() && engine.mayHoldButton());
        engine.disable();
        // Disabling sends a release because the button may be down.
        until(() -> pc.got.size() == 2);
        // The engine cannot be enabled again while the release is still pending.
        assertFalse(engine.enable());
        pc.permits.release();
        until(() -> !engine.mayHoldButton() && !engine.isBusy());
        // Exactly one release follows the press, and enabling works again afterwards.
        assertEquals(List.of("down", "release"), pc.got);
        assertTrue(engine.enable());
        assertTrue(faults.isEmpty());
    }

    @Test public void streamAddressFollowsTheHttpsBase() {
        // https becomes wss, and "screen/v2/live" is appended under the base path, with a slash
        // added when the base lacks one.
        assertEquals(URI.create("wss://api.remote-desk.example/mobile/screen/v2/live"), OnsSocket.endpoint("https://api.remote-desk.example/mobile/"));
        assertEquals(URI.create("wss://localhost:8443/codex-remote/screen/v2/live"), OnsSocket.endpoint("https://localhost:8443/codex-remote"));
        assertEquals(URI.create("wss://host/screen/v2/live"), OnsSocket.endpoint("https://host"));
        // Refused: any scheme other than https, a missing host, user info, a query and a fragment.
        for (String base : List.of("http://host/mobile/", "wss://host/mobile/", "https:///mobile/", "https://user@host/mobile/",
                "https://host/mobile/?a=1", "https://host/mobile/#top")) {
            assertThrows(base, IllegalArgumentException.class, () -> OnsSocket.endpoint(base));
        }
    }
}
