/*
 * Checks PulseDecoder directly on sample arrays from CardReaderStub.swipe, without a recorder. It
 * covers round trips of 0x02 and 0x60 frames, frames that decode to zero bytes when malformed, and
 * the sync and end-pulse finders. Every bit in these swipes spans 22 samples after 1000 samples of
 * silence and a 286-sample preamble.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.norlalin.mobilereader.CardReaderStub;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulseDecoderTest {

	/**
	 * Decodes the whole swipe, silence included, and returns just the bytes decodeFrame reports.
	 */
	private static byte[] decode(byte[] frame) {
		short[] samples = CardReaderStub.swipe(frame);
		byte[] buffer = new byte[256];
		int bytes = PulseDecoder.decodeFrame(samples, samples.length, buffer);
		return Arrays.copyOf(buffer, bytes);
	}

	@Test
	public void decodesStxAnd60Frames() {
		byte[] stx = CardReaderStub.withCrc((byte) 0x02, (byte) 5, (byte) 'H', (byte) 'E', (byte) 'L', (byte) 'L', (byte) 'O', (byte) 0x03);
		assertArrayEquals(stx, decode(stx));

		byte[] body = new byte[130];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (i * 7);
		}
		// A 0x60 frame must be 131 bytes: these 130 varied bytes plus CRC.
		body[0] = 0x60;
		byte[] frame60 = CardReaderStub.withCrc(body);
		assertArrayEquals(frame60, decode(frame60));
	}

	@Test
	public void rejectsBrokenFrames() {
		byte[] wrongCrc = CardReaderStub.withCrc((byte) 0x02, (byte) 1, (byte) 'A', (byte) 0x03);
		// Index 4 is the CRC of this 4-byte frame, so flipping its low bit breaks only the check.
		wrongCrc[4] ^= 0x01;
		assertEquals("wrong CRC", 0, decode(wrongCrc).length);
		// The length byte says 2 but one payload byte follows.
		assertEquals("wrong length", 0, decode(CardReaderStub.withCrc((byte) 0x02, (byte) 2, (byte) 'A', (byte) 0x03)).length);
		assertEquals("no 0x03", 0, decode(CardReaderStub.withCrc((byte) 0x02, (byte) 1, (byte) 'A', (byte) 0x04)).length);
		assertEquals("0x60 not 131 bytes", 0, decode(CardReaderStub.withCrc((byte) 0x60, (byte) 1, (byte) 2)).length);
	}

	@Test
	public void findsSyncAndEndPulses() {
		byte[] payload = new byte[32];
		Arrays.fill(payload, (byte) 0x5A);
		short[] samples = CardReaderStub.swipe(CardReaderStub.withCrc(payload));

		int sync = PulseDecoder.findSyncAny(samples, 0, samples.length);
		// Sync must fall after the leading 1000 silent samples, within the 286-sample preamble, on
		// a nonzero sample. All-zero input yields 0.
		assertTrue(sync > CardReaderStub.SILENCE && sync < CardReaderStub.SILENCE + 400);
		assertNotEquals(0, samples[sync]);
		assertEquals(0, PulseDecoder.findSyncAny(new short[4410], 0, 4410));

		assertTrue(PulseDecoder.hasEndPulse(samples, samples.length - CardReaderStub.SILENCE, samples.length));
		// The 33-byte frame's bits run from sample 1286 to 7094, so 2000–4000 lies inside the
		// data, where no end pulse may be found.
		assertFalse(PulseDecoder.hasEndPulse(samples, 2000, 4000));
	}
}
