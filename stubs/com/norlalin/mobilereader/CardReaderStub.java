/*
 * Stand-in for the audio-jack card reader, a device that is not rebuilt here.
 * It makes the 16-bit samples at 44100 Hz that the reader sends into the
 * microphone input for a frame, by the rules that PulseDecoder reads, and
 * plays them to AudioRecord under Robolectric, then silence.
 */
package com.norlalin.mobilereader;

import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

public final class CardReaderStub implements ShadowAudioRecord.AudioRecordSource {

	/** Samples of silence before and after a swipe. */
	public static final int SILENCE = 1000;
	private static final int SHORT_WAVE = 11;	// samples in a short half-wave
	private static final int PREAMBLE_WAVES = 24;
	private static final short LEVEL = 12000;

	private final short[] samples;
	private int playPos = 0;

	/** A reader that is swiped once with this frame, CRC included. */
	public CardReaderStub(byte[] frame) {
		samples = swipe(frame);
	}

	/** Plays the swipe, then silence; blocks as long as that much audio lasts. */
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++) {
			audioData[offsetInShorts + i] = playPos < samples.length ? samples[playPos++] : 0;
		}
		// isBlocking is ignored, and this stub always sleeps for the audio's length, unlike
		// AudioRecord, whose non-blocking read returns at once.
		try {
			Thread.sleep(sizeInShorts * 1000L / 44100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}

	/** The frame with its CRC-8 (polynomial 0x07) appended, so that the CRC over all of it is 0. */
	public static byte[] withCrc(byte... frame) {
		byte crc = 0;
		for (byte b : frame) {
			crc ^= b;
			for (int i = 0; i < 8; i++) {
				crc = (byte) ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1);
			}
		}
		byte[] out = Arrays.copyOf(frame, frame.length + 1);
		out[frame.length] = crc;
		return out;
	}

	/** One swipe: silence, the sync preamble and its long half-wave, every bit of the frame, silence. */
	public static short[] swipe(byte[] frame) {
		short[] out = new short[2 * SILENCE + (PREAMBLE_WAVES + 3 + frame.length * 16) * SHORT_WAVE];
		int pos = SILENCE;
		short level = LEVEL;
		for (int i = 0; i < PREAMBLE_WAVES; i++) {
			pos = halfWave(out, pos, SHORT_WAVE, level);
			level = (short) -level;
		}
		pos = halfWave(out, pos, 2 * SHORT_WAVE, level);
		level = (short) -level;
		int prevBit = 1;
		for (byte b : frame) {
			for (int i = 7; i >= 0; i--) {
				int bit = (b >> i) & 1;
				// a bit like the one before is two short half-waves, a changed bit one long one
				for (int w = 0; w < (bit == prevBit ? 2 : 1); w++) {
					pos = halfWave(out, pos, bit == prevBit ? SHORT_WAVE : 2 * SHORT_WAVE, level);
					level = (short) -level;
				}
				prevBit = bit;
			}
		}
		// the edge that closes the last half-wave
		pos = halfWave(out, pos, SHORT_WAVE, level);
		return Arrays.copyOf(out, pos + SILENCE);
	}

	private static int halfWave(short[] out, int pos, int width, short level) {
		Arrays.fill(out, pos, pos + width, level);
		return pos + width;
	}
}
