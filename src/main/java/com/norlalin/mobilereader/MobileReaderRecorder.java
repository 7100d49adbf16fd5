/*
 * Captures microphone audio on a dedicated recording thread into a shared 44100-sample buffer, and
 * reports progress through a second thread that runs the callback. The constructor starts both
 * threads. start() wakes the recording thread, which creates the AudioRecord on demand and reads
 * blocks of 4410 samples. It first waits for a sync preamble found by PulseDecoder.findSyncAny,
 * then keeps appending until PulseDecoder.hasEndPulse sees an end pulse, the buffer fills, or
 * stop() is called. Statuses are queued under resultLock and handed one at a time to the
 * CallInterface on the callback thread; shutdown() ends both loops and releases the recorder.
 */
package com.norlalin.mobilereader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;

import unnamed.PulseDecoder;

public final class MobileReaderRecorder implements Runnable {

	private AudioRecord audioRecord;
	/**
	 * Static, so every instance shares this capture buffer; at the 44100 Hz rate set in
	 * initAudioRecord it holds one second of audio.
	 */
	private static short[] recordedSamples = new short[44100];// 接收缓冲，44100个采样
	/**
	 * Count of valid samples at the front of recordedSamples; run() resets it at each recording
	 * pass and appendSamples advances it.
	 */
	public int writePos = 0;
	/**
	 * One read block of 4410 samples, a tenth of a second at 44100 Hz; also static and shared.
	 */
	private static short[] readBuffer = new short[4410];
		
	/**
	 * BEGIN_RECEIVE is posted when a sync preamble is found, RECEIVE_OK when an end pulse follows,
	 * BUF_OVERFLOW when recordedSamples fills, and RECODER_START_ERROR for creation, start or
	 * read-loop failures.
	 */
	public static enum RecordStatus {
		BEGIN_RECEIVE, RECEIVE_OK, BUF_OVERFLOW, RECODER_START_ERROR
	}

	public static interface CallInterface {
		public void call(RecordStatus status);
	}

	/* 采集线程中状态反馈给回调接口所在线程 */
	private CallInterface callback = null;
	private Thread recorderThread = null;
	private Thread callbackThread = null;
		
    private static String logTag = new String();
    public static void log(String msg) {
    	if(enable) {
    		Log.d(logTag, msg + '\n');
    	}    	
    }
    private static boolean enable = false;
    /**
     * When enabling, an empty TAG falls back to a fixed default tag; when disabling, TAG is stored
     * as given. A null TAG with enableFlag true throws at TAG.length().
     */
    public static void enableLogging(String TAG, boolean enableFlag) {
    	enable = enableFlag;
    	if( enable ) {
    		if(TAG.length() < 1) {
    			MobileReaderRecorder.logTag = "acme-reader";
    		} else {
    			MobileReaderRecorder.logTag = TAG;
    		}
    		
    	} else {
    		MobileReaderRecorder.logTag = TAG;
    	}
    }
    
	/**
	 * Ends the loops of both threads; only shutdown() sets it.
	 */
	private volatile boolean finished = false;
	/**
	 * Starts true and is checked after every read, so the read loop exits on its next pass once
	 * stop() sets it.
	 */
	private volatile boolean stopRequested = true;
	/**
	 * Guarded by startLock so that a start() issued before the recording thread reaches wait() is
	 * not lost.
	 */
	private boolean startRequested = false;
	/* 控制录音线程启动 */
	private Object startLock = new Object();
	private Object resultLock = new Object();

	/**
	 * Both threads start at once, but the recording thread blocks on startLock, so no audio is
	 * captured until start() is called.
	 */
	public MobileReaderRecorder(CallInterface callback) {
		writePos = 0;
		this.callback = callback;
		recorderThread = new Thread(this);

        callbackThread = new Thread( new CallbackThread() );
		
		recorderThread.start();
		callbackThread.start();
	}

	/**
	 * Only raises the flag; the read loop sees it after its current read returns and stops the
	 * AudioRecord itself.
	 */
	public void stop() {
		log("MobileReaderRecorder Stop");
		stopRequested = true;
	}

	/**
	 * stopRequested is cleared before the signal so the woken loop does not exit immediately; the
	 * result is always true, and failures arrive later as RECODER_START_ERROR.
	 */
	public boolean start() {
		log("MobileReaderRecorder Start");
		stopRequested = false;
		// 唤醒录音线程
		synchronized (startLock) {
			startRequested = true;
			startLock.notify();
		}
		log("MobileReaderRecorder Start End");
		return true;
	}

	/**
	 * Returns the shared array itself; only the first writePos entries belong to the current pass.
	 */
	public short[] getRecordedSamples() {
		return recordedSamples;
	}

	/**
	 * FIFO of statuses waiting for delivery, guarded by resultLock.
	 */
	private final ArrayDeque<RecordStatus> results = new ArrayDeque<RecordStatus>();

	// 把状态交给回调线程
	private void postStatus(RecordStatus result) {
		synchronized (resultLock) {
			results.add(result);
			resultLock.notify();
		}
	}
	
	// 构建回调线程
	class CallbackThread extends Thread {
		@Override
		public void run() {
			// Waits while the queue is empty; after shutdown the final notify in run() wakes it,
			// poll() yields null on an empty queue, no callback fires and the loop ends. The
			// callback runs outside the lock, so a slow callback does not block postStatus.
			while (!finished) {
				log("mCallback Wait ....");
				RecordStatus result = null;
				try {
					synchronized (resultLock) {
						while (results.isEmpty() && !finished) {
							resultLock.wait();
						}
						result = results.poll();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				log("RecoderScaner Wakeup ");
				if (callback != null && result != null) {
					callback.call(result);
				}
			}
		}
	}

	/**
	 * The 441000-byte buffer holds 220500 16-bit mono samples, five seconds at 44100 Hz. On
	 * failure RECODER_START_ERROR is posted and run() returns to waiting for the next start().
	 */
	private boolean initAudioRecord() {
		try {
			// 麦克风输入，采样率44100，单声道（旧式常量2），16位PCM，缓冲区441000字节
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					441000);
			log("AudioRecord new +++++++");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log("AudioRecord new +++++++ ERROR !");
		}
		if (audioRecord == null) {
			log("<<<<<<<<<<<<<<<<AudioRecord is null>>>>>>>>>>>>>>!");
			postStatus(RecordStatus.RECODER_START_ERROR);
			return false;
		}
		// 检查初始化是否成功
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			// 这个地方特别注意，一旦初始化失败了一定要进行释放
			audioRecord.release();
			// Nulling it makes the next start() try to create the AudioRecord again.
			audioRecord = null;
			log("<<<<<<<<<<<<<<<<AudioRecord is UNINITIALIZED>>>>>>>>>>>>>>!");
			postStatus(RecordStatus.RECODER_START_ERROR);
			return false;
		}
		return true;
	}

	/**
	 * Nulling audioRecord after release makes run() create a fresh one on the next start().
	 */
	private void releaseRecorder() {
		stopRecording();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	// 函数功能：停止采样并释放AudioRecord
	public void shutdown() {
		// Order matters: flags first, then wake a thread parked on startLock so it can see
		// finished and exit.
		stop();
		finished = true;
		synchronized (startLock) {
			startLock.notify();
		}
		try {
			// The pause gives the recording thread time to leave its read loop, where each read
			// covers about 0.1 s of audio, before the AudioRecord is released under it.
			Thread.sleep(150);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		releaseRecorder();
	}

	// 函数功能：停止采样 调用api：AudioRecord.getRecordingState()获取当前是否在采样
	// AudioRecord.RECORDSTATE_STOPPED：未开始采样
	// AudioRecord.RECORDSTATE_RECORDING：正在采样
	private void stopRecording() {
		// Stops only while actually recording, so the several exit paths may each call this
		// without harm.
		if (audioRecord != null
				&& AudioRecord.RECORDSTATE_RECORDING == audioRecord
						.getRecordingState()) {
			audioRecord.stop();
		}
	}

	/**
	 * length is an end index, not a count: buffer[offset..length) is copied at writePos. The call
	 * fails without copying when the block does not fit, e.g. writePos 41000 plus 4410 samples
	 * gives 45410, more than 44100.
	 */
	private boolean appendSamples(short[] buffer, int offset, int length) {
		if (offset < 0 || length > recordedSamples.length || length < offset) {
			return false;
		}
		if (writePos + (length - offset) > recordedSamples.length) {
			return false;
		}
		System.arraycopy(buffer, offset, recordedSamples, writePos, length
				- offset);
		writePos += (length - offset);
		return true;
	}

	public void run() {
		// THREAD_PRIORITY_AUDIO（-16）：录音线程使用的高优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		int count = 0;
		boolean begin = false;
		while (!finished) {
			try {
				log("Wait ---> mSingal");
				synchronized (startLock) {
					// The loop guards against spurious wakeups, and clearing startRequested
					// consumes the request so one start() triggers one pass.
					while (!startRequested && !finished) {
						startLock.wait();
					}
					startRequested = false;
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (finished) {
				break;
			}
			// The AudioRecord is kept between passes and created only when absent.
			if (audioRecord == null) {
				if (!initAudioRecord()) {
					continue;
				}
			}
			// 开始录音
			log("Wakeup ....");
			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				log("startRecording Error xxxxxxxxxxxxxxxxxxxxxxxxxx!");
				e.printStackTrace();
				stopRecording();
				postStatus(RecordStatus.RECODER_START_ERROR);
				continue;
			}

			// 等待启动完成，最多20次，每次100毫秒
			for (int f = 0; f < 20; f++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					break;
				}
			}
			// 是否启动成功
			if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				// 启动失败，释放AudioRecord
				releaseRecorder();
				postStatus(RecordStatus.RECODER_START_ERROR);
				continue;
			}
			
			begin = false;
			writePos = 0;
			// 循环读取，直到停止、缓冲满或检测到结束脉冲
			try {
				while (true) {
					// 读取数据
					int loadLength = audioRecord.read(readBuffer, 0, readBuffer.length);
					// A zero or negative read result is retried unless a stop is pending.
					if (loadLength < 1 && !stopRequested) {
						// 本次采样没有读取到有效数据
						continue;
					}
					// 先判断是否要结束了
					if (stopRequested) {
						// 启动停止请求了，这里就不要再处理数据了
						stopRecording();
						break;
					}

					if (++count > 8) {
						count = 0;
						log("Recording......");
					}

					if( !appendSamples(readBuffer, 0, loadLength) ) {
						log("Receive Buf Flow +++");
						// 缓存满了
						stopRecording();
						postStatus(RecordStatus.BUF_OVERFLOW);
						break;
					}

					// 判断状态
					if (!begin) {
						// Before sync, the whole buffer from index 0 is searched. With no sync,
						// only the latest block is kept, so the next search covers two blocks
						// (8820 samples) and a preamble spanning a block boundary can still be
						// found. A sync found at index 0 counts as not found.
						if (PulseDecoder.findSyncAny(recordedSamples, 0,
								writePos) <= 0) {
							// 重新把读取的内容写入接收缓中
							writePos = 0;
							appendSamples(readBuffer, 0, loadLength);
							writePos = loadLength;
							continue;
						} else {
							log("Recorder Begin +++ dataLength:"+ loadLength);
							begin = true;
							postStatus(RecordStatus.BEGIN_RECEIVE);
						}
					} else {
						log("Recording +++ dataLength:"+ loadLength);
						// After sync, only the newly read block is scanned for the end pulse.
						if (PulseDecoder.hasEndPulse(readBuffer, 0, loadLength)) {
							// 停止录音
							log("Recorder End +++++++++++++++++++++++ ");
							stopRecording();
							postStatus(RecordStatus.RECEIVE_OK);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				postStatus(RecordStatus.RECODER_START_ERROR);
			}
			// Every exit from the read loop leaves the recorder stopped before the thread waits
			// for the next start().
			stopRecording();
		}
		// Wakes the callback thread so it can see finished and exit.
		synchronized (resultLock) {
			resultLock.notify();
		}
	}

	public void dumpToFile(String fileName) {
		log("Write --> " + fileName);
		// Only the first writePos samples, those of the latest pass, are written.
		saveBufferToFile(recordedSamples, writePos, fileName);
	}

	@Override
	protected void finalize() {
		shutdown();
	}

	/**
	 * Writes raw 16-bit little-endian PCM with no header, two bytes per sample, under the external
	 * storage directory; sample 0x1234 becomes bytes 0x34, 0x12. It returns silently if the
	 * directory cannot be created and prints I/O errors.
	 */
	private static void saveBufferToFile(short[] audioData, int sampleNum, String fileName) {
		if (audioData == null) {
			log("Buffer is NULL!");
			return;
		}

		String STORE_DIRECTORY = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/acme-reader/debug_out/";
		
		try {
			byte[] bData = new byte[ 2 * sampleNum];
			for (int i = 0; i < sampleNum; i++) {
				bData[i * 2 + 1] = (byte) ( (audioData[i] >>> 8) & 0x000000FF);
				bData[i * 2] = (byte) (audioData[i] & 0x000000FF);
			}

			String filename = STORE_DIRECTORY + fileName;
			log(filename);
			File file = new File(filename);
			if (!file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					return;
				}
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			OutputStream os = new FileOutputStream(filename);
			try {
				os.write(bData);
			} finally {
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
