/*
 * Drives MobileReaderRecorder against simulated audio-jack swipes under Robolectric and checks the
 * statuses it reports, the samples it records, and how it stops, shuts down, dumps and logs. Each
 * test installs a ShadowAudioRecord source, builds a recorder whose callback pushes every status
 * into a blocking queue, calls start(), and then waits on that queue. The @After hook shuts down
 * whichever recorder a test left in the field. Recorded samples are decoded with
 * PulseDecoder.decodeFrame, which reads getRecordedSamples() up to writePos.
 */
package com.norlalin.mobilereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norlalin.mobilereader.MobileReaderRecorder.RecordStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import unnamed.PulseDecoder;

@RunWith(RobolectricTestRunner.class)
public class MobileReaderRecorderTest {

	/**
	 * STX frame with length 4, four digits, ETX and its CRC, 8 bytes in all. At 22 samples per bit
	 * plus preamble and silence it swipes as 3705 samples, about 84 ms of audio.
	 */
	private static final byte[] FRAME = CardReaderStub.withCrc((byte) 0x02, (byte) 4, (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) 0x03);

	/**
	 * Filled from the recorder's own threads, so it must be thread-safe; tests take from it in
	 * arrival order.
	 */
	private final BlockingQueue<RecordStatus> statuses = new LinkedBlockingQueue<>();
	private MobileReaderRecorder recorder;

	/**
	 * The source must be set before the recorder is built, and the recorder is kept in the field
	 * so shutdown() can end it.
	 */
	private void swipe(ShadowAudioRecord.AudioRecordSource reader) {
		ShadowAudioRecord.setSource(reader);
		recorder = new MobileReaderRecorder(statuses::add);
		recorder.start();
	}

	/**
	 * Returns null after 10 s, so a missing status fails the following assertEquals instead of
	 * hanging the test.
	 */
	private RecordStatus next() throws InterruptedException {
		return statuses.poll(10, TimeUnit.SECONDS);
	}

	@After
	public void shutdown() {
		if (recorder != null) {
			recorder.shutdown();
		}
	}

	@Test
	public void swipeIsReceivedAndDecoded() throws Exception {
		swipe(new CardReaderStub(FRAME));
		assertEquals(RecordStatus.BEGIN_RECEIVE, next());
		assertEquals(RecordStatus.RECEIVE_OK, next());
		byte[] buffer = new byte[256];
		// The decoded bytes must equal FRAME including its CRC byte, which shows the recording
		// kept the whole swipe.
		int bytes = PulseDecoder.decodeFrame(recorder.getRecordedSamples(), recorder.writePos, buffer);
		assertArrayEquals(FRAME, Arrays.copyOf(buffer, bytes));
	}

	@Test
	public void noStatusIsLostWhileTheAppIsInACallback() throws Exception {
		ShadowAudioRecord.setSource(new CardReaderStub(FRAME));
		// The callback blocks for 1 s on BEGIN_RECEIVE while the 84 ms swipe finishes, so
		// RECEIVE_OK is raised mid-callback and must still arrive afterwards.
		recorder = new MobileReaderRecorder(status -> {
			if (status == RecordStatus.BEGIN_RECEIVE) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			statuses.add(status);
		});
		recorder.start();
		assertEquals(RecordStatus.BEGIN_RECEIVE, next());
		assertEquals(RecordStatus.RECEIVE_OK, next());
	}

	@Test
	public void swipeLongerThanTheBufferEndsWhenItIsFull() throws Exception {
		// 400 bytes of 0x55 plus CRC give 401 × 8 × 22 + 286 + 11 + 2000 = 72873 samples. That is
		// well past 44100, so capture must stop at a full buffer with writePos at exactly 44100.
		byte[] frame = new byte[400];
		Arrays.fill(frame, (byte) 0x55);
		swipe(new CardReaderStub(frame));
		assertEquals(RecordStatus.BEGIN_RECEIVE, next());
		assertEquals(RecordStatus.BUF_OVERFLOW, next());
		assertEquals(44100, recorder.writePos);
	}

	@Test
	public void failingReadIsAnError() throws Exception {
		swipe(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				throw new IllegalStateException("reader unplugged");
			}
		});
		// An exception thrown from read is expected to surface as this status, spelled as the enum
		// spells it.
		assertEquals(RecordStatus.RECODER_START_ERROR, next());
	}

	@Test
	public void stopEndsARecordingThatReadsNothing() throws Exception {
		final AtomicInteger reads = new AtomicInteger();
		swipe(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				// Returns 0 with no sleep, so the recorder's read loop spins and the count keeps
				// climbing until it stops.
				reads.incrementAndGet();
				return 0;
			}
		});
		Thread.sleep(300);
		recorder.stop();
		Thread.sleep(100);
		// The first 100 ms lets the loop notice stop(). The count must then stay fixed over the
		// next 100 ms, and stopped > 0 proves it was reading at all.
		int stopped = reads.get();
		Thread.sleep(100);
		assertTrue(stopped > 0);
		assertEquals(stopped, reads.get());
	}

	@Test
	public void shutdownEndsTheRecorderAndCallbackThreads() throws Exception {
		// Threads present after construction but not before are taken as the recorder's. The
		// constructor alone must start them, and shutdown() must end each within 1 s.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		recorder = new MobileReaderRecorder(statuses::add);
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		recorder.shutdown();
		for (Thread thread : started) {
			thread.join(1000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void dumpToFileWritesTheCapture() throws Exception {
		swipe(new CardReaderStub(FRAME));
		// Discards BEGIN_RECEIVE.
		next();
		assertEquals(RecordStatus.RECEIVE_OK, next());
		recorder.dumpToFile("swipe.pcm");
		byte[] data = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/acme-reader/debug_out/swipe.pcm").toPath());
		short[] samples = recorder.getRecordedSamples();
		assertTrue(recorder.writePos > 0 && data.length >= 2 * recorder.writePos);
		for (int i = 0; i < recorder.writePos; i++) {
			// Each sample is stored as two little-endian bytes: -12000 is 0xD120, written 0x20
			// then 0xD1. Only the high byte keeps its sign, so the rebuilt short is -12000 again.
			assertEquals(samples[i], (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8)));
		}
	}

	@Test
	public void loggingGoesUnderItsTagOrNowhere() {
		// With logging on, one message from each class must land under tag acme-reader. With
		// logging off, nothing may appear under the tag passed.
		MobileReaderRecorder.enableLogging("", true);
		PulseDecoder.enableLogging("", true);
		MobileReaderRecorder.log("recorder");
		PulseDecoder.log("decoder");
		assertEquals(2, ShadowLog.getLogsForTag("acme-reader").size());

		MobileReaderRecorder.enableLogging("quiet", false);
		PulseDecoder.enableLogging("quiet", false);
		MobileReaderRecorder.log("recorder");
		PulseDecoder.log("decoder");
		assertTrue(ShadowLog.getLogsForTag("quiet").isEmpty());
	}
}
