package com.norlalin.mobilereader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norlalin.mobilereader.MobileReaderRecorder.RecordStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import unnamed.PulseDecoder;

@RunWith(RobolectricTestRunner.class)
public class MobileReaderRecorderTest {

	private static final byte[] FRAME = CardReaderStub.withCrc((byte) 0x02, (byte) 4, (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) 0x03);

	private final BlockingQueue<RecordStatus> statuses = new LinkedBlockingQueue<>();
	private MobileReaderRecorder recorder;

	private void swipe(ShadowAudioRecord.AudioRecordSource reader) throws InterruptedException {
		ShadowAudioRecord.setSource(reader);
		recorder = new MobileReaderRecorder(statuses::add);
		Thread.sleep(300);	// start() only wakes a recorder thread that waits already
		recorder.start();
	}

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
		int bytes = PulseDecoder.decodeFrame(recorder.getRecordedSamples(), recorder.writePos, buffer);
		assertArrayEquals(FRAME, Arrays.copyOf(buffer, bytes));
	}

	@Test
	public void swipeLongerThanTheBufferEndsWhenItIsFull() throws Exception {
		byte[] frame = new byte[400];
		Arrays.fill(frame, (byte) 0x55);
		swipe(new CardReaderStub(frame));
		assertEquals(RecordStatus.BEGIN_RECEIVE, next());
		assertEquals(RecordStatus.RECEIVE_OK, next());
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
		assertEquals(RecordStatus.RECODER_START_ERROR, next());
	}

	@Test
	public void dumpToFileWritesTheCapture() throws Exception {
		swipe(new CardReaderStub(FRAME));
		next();
		assertEquals(RecordStatus.RECEIVE_OK, next());
		recorder.dumpToFile("swipe.pcm");
		byte[] data = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/acme-reader/debug_out/swipe.pcm").toPath());
		short[] samples = recorder.getRecordedSamples();
		assertTrue(recorder.writePos > 0 && data.length >= 2 * recorder.writePos);
		for (int i = 0; i < recorder.writePos; i++) {
			assertEquals(samples[i], (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8)));
		}
	}

	@Test
	public void loggingGoesUnderItsTagOrNowhere() {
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
