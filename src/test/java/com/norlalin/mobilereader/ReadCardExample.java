/*
 * Shows an app reading one swipe end to end. It builds a frame from the card system property
 * (0x02, length, the ASCII text, 0x03, then CRC) and feeds it as audio. It then starts a recorder
 * whose callback decodes the frame on RECEIVE_OK, prints it in hex and as text, and dumps the
 * capture. A latch lets the test thread wait until a final status arrives.
 */
package com.norlalin.mobilereader;

import android.os.Environment;

import com.norlalin.mobilereader.MobileReaderRecorder.RecordStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.PulseDecoder;

/**
 * The library's example: an app reads one swipe of the card reader.
 * Run it with: mvn -q test -Dtest=ReadCardExample -Dcard="your card text"
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	/**
	 * A field because the anonymous callback reads it. The constructor has returned before
	 * start(), so it is set before any status is delivered.
	 */
	private MobileReaderRecorder recorder;

	@Test
	public void readCard() throws Exception {
		// the host's side: external storage under target/, and the card reader's stand-in swiped with the card
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
		byte[] card = System.getProperty("card", "4111111111111111").getBytes(StandardCharsets.US_ASCII);
		// A 16-character card gives 19 bytes, and 20 once withCrc appends the CRC.
		byte[] frame = new byte[card.length + 3];
		frame[0] = 0x02;
		frame[1] = (byte) card.length;
		System.arraycopy(card, 0, frame, 2, card.length);
		frame[frame.length - 1] = 0x03;
		ShadowAudioRecord.setSource(new CardReaderStub(CardReaderStub.withCrc(frame)));

		// the app's side
		final CountDownLatch done = new CountDownLatch(1);
		recorder = new MobileReaderRecorder(new MobileReaderRecorder.CallInterface() {
			public void call(RecordStatus status) {
				System.out.println(status);
				// Returns before the latch, so only a later status, success or failure, ends the
				// wait.
				if (status == RecordStatus.BEGIN_RECEIVE) {
					return;
				}
				if (status == RecordStatus.RECEIVE_OK) {
					byte[] buffer = new byte[256];
					int bytes = PulseDecoder.decodeFrame(recorder.getRecordedSamples(), recorder.writePos, buffer);
					StringBuilder hex = new StringBuilder();
					for (int i = 0; i < bytes; i++) {
						hex.append(String.format("%02X ", buffer[i]));
					}
					System.out.println("frame: " + hex.toString().trim());
					if (bytes > 4) {
						// Skips the 0x02 and length bytes at the front and the 0x03 and CRC at the
						// end: 20 decoded bytes give 16 characters. A rejected frame decodes to 0
						// bytes, which the guard skips.
						System.out.println("card: " + new String(buffer, 2, bytes - 4, StandardCharsets.US_ASCII));
					}
					recorder.dumpToFile("swipe.pcm");
					System.out.println("capture: " + new File(Environment.getExternalStorageDirectory(),
							"Android/data/acme-reader/debug_out/swipe.pcm"));
				}
				done.countDown();
			}
		});
		recorder.start();
		// After 10 s the wait gives up and shutdown runs regardless of outcome.
		done.await(10, TimeUnit.SECONDS);
		recorder.shutdown();
	}
}
