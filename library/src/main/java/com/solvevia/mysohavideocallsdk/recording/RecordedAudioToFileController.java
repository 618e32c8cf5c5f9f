/*
 * Local capture samples arrive in onWebRtcAudioRecordSamplesReady and remote ones in the static
 * onDataRemoteAudio; both just post messages to one worker HandlerThread, which queues each as a
 * Frame. Each local message then, under the static lock, opens the output file if needed, pairs
 * the queue heads by timestamp, sums their samples and feeds PCMEncoderAAC, whose callback writes
 * the encoded bytes to the stream. Listener events go through the main-thread handler. Much state
 * is static, so all instances share one file, encoder, flag and worker handler; setRecordConfigs
 * and start must come before the first local frame.
 */
package com.solvevia.mysohavideocallsdk.recording;

import android.media.AudioFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvevia.mysohavideocallsdk.manager.RTCMediaRecordListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Mixes recorded local audio with remote audio and encodes the result into an AAC file.
 */
public class RecordedAudioToFileController implements JavaAudioDeviceModule.SamplesReadyCallback {
    private static final String TAG = "RecordedAudioToFile";
    /**
     * Cap on raw PCM bytes handed to the encoder, as counted by fileSizeInBytes, not on the AAC
     * file's length; once it is reached, frames are skipped while recording stays on.
     */
    private static final long MAX_FILE_SIZE_IN_BYTES = 58348800L;
    @Nullable
    private static volatile boolean isRunning;
    private static String fileName;
    /**
     * Held while frames are mixed and encoded and while stop closes the stream, so the stream and
     * encoder are not released in the middle of a frame.
     */
    private static final Object lock = new Object();
    private static ExecutorService executor;
    /**
     * Not cleared by stop, so the size and free-space getters still report on the last file
     * opened.
     */
    private static File aacOutputFile;
    private static OutputStream aacAudioFileOutputStream;
    private final Handler handlerMainThread;
    private static long fileSizeInBytes2;
    /**
     * Raw PCM bytes fed to the encoder for the current file; reset when a file opens and on stop.
     */
    private static long fileSizeInBytes;
    private static String filePath;
    /**
     * A new encoder is built each time a file is opened and released in stop.
     */
    private static PCMEncoderAAC pcmEncoderAAC;
    private RTCMediaRecordListener rtcMediaRecordListener;

    /**
     * Reports the encoded file's length on disk, which differs from the PCM byte counter; returns
     * 0 until a file has been opened.
     */
    public long getCurrentFileSize() {
        if (aacOutputFile != null)
            return aacOutputFile.length();
        else return 0;
    }

    /**
     * Pausing leaves the stream open, so resuming appends to the same file. This write does not
     * take the lock; the flag is volatile, so the worker sees it.
     */
    public void setPauseRecording(boolean isPause) {
        if (isPause) isRunning = false;
        else isRunning = true;
    }

    public long getAvailableDiskSize() {
        // Free space on the volume holding the output file; returns 0 before any file has been
        // opened, however much space exists.
        if(aacOutputFile != null)
            return aacOutputFile.getFreeSpace();
        else return 0;
    }

    public void setListener (RTCMediaRecordListener listener) {
        this.rtcMediaRecordListener = listener;
    }

    private  int numberOfByte = 960;
    private static long totalDiskSize = 0;
    private static long freeDiskSize = 0;

    /**
     * Queues read and written only on the worker thread; the head of each list is its oldest
     * frame.
     */
    private ArrayList<Frame> localAudioFrameList = new ArrayList<>();
    private ArrayList<Frame> remoteAudioFrameList = new ArrayList<>();
    private final int RECORD_LOCAL_AUDIO = 0;
    private static final int RECORD_REMOTE_AUDIO = 1;
    private static byte[] remoteAudioData;
    /**
     * Points either at a freshly mixed array or directly at a queued frame's bytes, reassigned for
     * every frame written.
     */
    private static byte[] mixedData;
    /**
     * Static so that onDataRemoteAudio can reach it; each constructor call replaces it with a
     * handler on a new thread, so remote data goes to the newest instance's queues.
     */
    private static Handler handlerRecordAudioData;
    private boolean isFirstFrameArrival;

    /**
     * The worker thread starts here, before start, so frames can arrive early; local ones are
     * cleared and remote ones ignored until recording runs.
     */
    public RecordedAudioToFileController(ExecutorService executor, Handler handlerMainThread) {
        Log.d(TAG, "ctor");
        this.executor = executor;
        this.handlerMainThread = handlerMainThread;
        initAudioHandler();
    }

    /**
     * One queued chunk: raw little-endian 16-bit bytes, the sender's sample rate and a wall-clock
     * millisecond stamp cut to int, which orders local against remote frames.
     */
    public class Frame {
        byte[] data;
        int timestamp;
        int sampleRate;

        Frame(byte[] data, int sampleRate, int timestamp) {
            this.data = data;
            this.sampleRate = sampleRate;
            this.timestamp = timestamp;
        }
    }

    private void initAudioHandler() {
        HandlerThread handlerThread = new HandlerThread("workerAudioThread");
        handlerThread.start();
        // Messages run one at a time on this looper, so queueing and mixing never overlap; only
        // start and stop, called from other threads, contend for the lock.
        handlerRecordAudioData = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case RECORD_LOCAL_AUDIO:
                        // arg1 carries the sample rate and arg2 the timestamp, matching the Frame
                        // constructor's order.
                        localAudioFrameList.add(new Frame((byte[]) msg.obj, msg.arg1, msg.arg2));
                        recordFrame(true, msg.arg1);
                        break;
                    case RECORD_REMOTE_AUDIO:
                        // Remote frames are queued only while recording runs; local ones clear it.
                        if (isRunning)
                            remoteAudioFrameList.add(new Frame((byte[]) msg.obj, msg.arg1, msg.arg2));
                        recordFrame(false, msg.arg1);
                        break;
                    default:
                        // Only the two codes above are posted, one from each public entry point.
                        throw new IllegalStateException("Unexpected value: " + msg.what);
                }
            }
        };
    }

    /**
     * Forwards the flag as is; recordAudioFrame does work only for local frames, so a remote frame
     * waits in its queue until the next local message drains it.
     */
    private void recordFrame(boolean isLocal, int sampleRateFromMsg) {
        if (isLocal) {
            recordAudioFrame(true, sampleRateFromMsg);
        } else {
            recordAudioFrame(false, sampleRateFromMsg);
        }
    }

    private void recordAudioFrame(boolean isLocal, int sampleRateFromMsg) {
        if (isLocal == true) {
            synchronized (lock) {
                if (isRunning) {

                    // The file is opened lazily on the first local frame after start. If opening
                    // fails, the listener is told and recording stops.
                    if (aacAudioFileOutputStream == null) {
                        openAacAudioOutputFile(sampleRateFromMsg);
                        // The counter restarts with each new file; if opening failed the stream
                        // stays null and the loop below encodes nothing.
                        fileSizeInBytes = 0L;
                    }

                    if(localAudioFrameList.size() > 0) {
                        // Frames are paired from the head of each list, where every pass removes
                        // the local frame. A remote frame is mixed in only when its timestamp is
                        // not later than the local one. Otherwise the local frame is written alone
                        // and the remote frame stays queued.
                        for (int i = 0; i < localAudioFrameList.size(); ) {
                            // Example: a local head stamped 1000 and a remote head stamped 990 are
                            // mixed, while a remote head stamped 1010 leaves the local frame to be
                            // written alone. The stamps are int casts of wall-clock millis, so
                            // they can wrap to negative values.
                            if (remoteAudioFrameList.size() != 0
                                    && ((remoteAudioFrameList.get(i) == null) || (remoteAudioFrameList.get(i).timestamp <= localAudioFrameList.get(i).timestamp))) {
                                // The shorter frame sets the length, so the longer one's tail is
                                // lost: 960 local bytes with 640 remote bytes give 640 mixed
                                // bytes. An odd length leaves its last byte zero, since only whole
                                // byte pairs are summed.
                                int length = Math.min(localAudioFrameList.get(i).data.length, remoteAudioFrameList.get(i).data.length);
                                mixedData = new byte[length];
                                // mix local audio data with remote audio data
                                for (int j = 0; j + 1 < length; j += 2) {
                                    // The low byte is masked to 0..255 and the high byte shifted
                                    // with its sign: bytes 0x10 and 0xFF give 0xFF10, which is
                                    // -240.
                                    short localSample = (short) ((localAudioFrameList.get(i).data[j] & 0xFF) | (localAudioFrameList.get(i).data[j + 1] << 8));
                                    short remoteSample = (short) ((remoteAudioFrameList.get(i).data[j] & 0xFF) | (remoteAudioFrameList.get(i).data[j + 1] << 8));
                                    // Little-endian 16-bit samples are summed and clipped; for
                                    // example, 30000 + 10000 stores 32767.
                                    int sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, localSample + remoteSample));
                                    // The low byte and then the high byte of the clipped sum keep
                                    // the same little-endian layout as the input.
                                    mixedData[j] = (byte) sum;
                                    mixedData[j + 1] = (byte) (sum >> 8);
                                }
                                localAudioFrameList.remove(i);
                                remoteAudioFrameList.remove(i);
                            } else {
                                // An unmixed frame is passed as the queued array itself, with no
                                // copy.
                                mixedData = localAudioFrameList.get(i).data;
                                localAudioFrameList.remove(i);
                            }
                            if (aacAudioFileOutputStream != null) {
                                try {
                                    // Past the cap, the frame has already been removed from its
                                    // queue, so it is lost rather than kept for later.
                                    if (fileSizeInBytes < MAX_FILE_SIZE_IN_BYTES) {
                                        // Encoded output comes back through the listener set in
                                        // openAacAudioOutputFile, which writes it to the stream.
                                        pcmEncoderAAC.encodeData(mixedData);
                                        fileSizeInBytes += mixedData.length;
                                        // Free space is checked after every encoded frame; below
                                        // 500 * 1024 = 512000 bytes the listener is told on the
                                        // main thread and recording stops.
                                        long bytesAvailable = aacOutputFile.getFreeSpace();
                                        if(bytesAvailable < 500 * 1024) {
                                            Log.d(TAG, "Low disk free space");
                                            if (handlerMainThread != null) {
                                                handlerMainThread.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (rtcMediaRecordListener != null)
                                                            rtcMediaRecordListener.onRecordingOutOfCapacity();
                                                    }
                                                });
                                            }
                                            // stop takes the same lock again on this thread,
                                            // closes the stream and nulls it, so the rest of this
                                            // loop encodes nothing.
                                            stop();
                                        }

                                    }
                                } catch (Exception e) {
                                    // An encoder failure is logged and only that frame is skipped;
                                    // recording goes on.
                                    Log.e(TAG, "Failed to write audio to encode: " + e.getMessage());
                                }

                            }
                        }
                    }
                    else  {
                        // Same pairing with the roles swapped, used when the local queue is empty:
                        // remote frames are written alone when they lead, and are mixed with a
                        // local frame when it is not later.
                        for (int i = 0; i < remoteAudioFrameList.size(); ) {
                            if (localAudioFrameList.size() != 0
                                    && ((localAudioFrameList.get(i) == null) || (localAudioFrameList.get(i).timestamp <= remoteAudioFrameList.get(i).timestamp))) {
                                int length = Math.min(localAudioFrameList.get(i).data.length, remoteAudioFrameList.get(i).data.length);
                                mixedData = new byte[length];
                                // mix local audio data with remote audio data
                                for (int j = 0; j + 1 < length; j += 2) {
                                    short localSample = (short) ((localAudioFrameList.get(i).data[j] & 0xFF) | (localAudioFrameList.get(i).data[j + 1] << 8));
                                    short remoteSample = (short) ((remoteAudioFrameList.get(i).data[j] & 0xFF) | (remoteAudioFrameList.get(i).data[j + 1] << 8));
                                    int sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, localSample + remoteSample));
                                    mixedData[j] = (byte) sum;
                                    mixedData[j + 1] = (byte) (sum >> 8);
                                }
                                localAudioFrameList.remove(i);
                                remoteAudioFrameList.remove(i);
                            } else {
                                mixedData = remoteAudioFrameList.get(i).data;
                                remoteAudioFrameList.remove(i);
                            }
                            if (aacAudioFileOutputStream != null) {
                                try {
                                    if (fileSizeInBytes < MAX_FILE_SIZE_IN_BYTES) {
                                        pcmEncoderAAC.encodeData(mixedData);
                                        fileSizeInBytes += mixedData.length;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to write audio to encode: " + e.getMessage());
                                }

                            }

                        }
                    }
                } else {
                    // Frames that come while not running are dropped, not written after a resume.
                    localAudioFrameList.clear();
                    remoteAudioFrameList.clear();
                }

            }
        }
    }

    // this function return false when can not access storage of user device
    // to write audio output
    public boolean start() {
        // Only marks recording as running; the file opens on the next local frame. A storage
        // failure is reported on the calling thread, while onRecordingStart is posted to the main
        // thread.
        Log.d(TAG, "start");

        // Checks only the shared external storage state, not the configured path.
        if (!isExternalStorageWritable()) {
            Log.e(TAG, "Writing to external media is not possible");

            if (rtcMediaRecordListener != null) rtcMediaRecordListener.onRecordingError("Writing to external media is not possible");
            return false;
        }

        synchronized (lock) {
            isRunning = true;
        }
        // this get call to notify main thread that record started
        if (handlerMainThread != null) {
            handlerMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (rtcMediaRecordListener != null) rtcMediaRecordListener.onRecordingStart();
                }
            });
        }
        return true;
    }

    // Stops logging audio to the file.
    public void stop() {
        // A second call finds the stream null and only resets the counter; onRecordingStop is
        // posted only when a file was open.
        Log.d(TAG, "stop");
        synchronized (lock) {
            isRunning = false;
            if (aacAudioFileOutputStream != null) {
                try {
                    aacAudioFileOutputStream.close();
                    pcmEncoderAAC.release();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close aacAudioFileOutputStream: " + e);
                }
                // this function use to notify main thread that file recording stop
                if (handlerMainThread != null) {
                    handlerMainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rtcMediaRecordListener != null) rtcMediaRecordListener.onRecordingStop();
                        }
                    });
                }
                // With the stream nulled, the first local frame after the next start opens the
                // file again, overwriting one with the same name.
                aacAudioFileOutputStream = null;

            }
            fileSizeInBytes = 0L;
        }
    }

    private boolean isExternalStorageWritable() {
        // Only the read-write mounted state counts; read-only or missing media make start fail.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Creates and opens a new output file. If the file already exists it will be overwritten.
    private void openAacAudioOutputFile(int sampleRateFromMsg) {
        try {
            // The path is built from the static fields set by setRecordConfigs, so they must be
            // set before the first local frame after start.
            aacOutputFile = new File(filePath + File.separator + fileName + ".aac");
            aacAudioFileOutputStream = new FileOutputStream(aacOutputFile);
            totalDiskSize = aacOutputFile.getTotalSpace();
            freeDiskSize = aacOutputFile.getFreeSpace();
            // The encoder runs at the rate of the frame that opens the file. Its output
            // goes to the same stream and is skipped once stop has nulled it.
            pcmEncoderAAC = new PCMEncoderAAC(sampleRateFromMsg, new PCMEncoderAAC.EncoderListener() {
                @Override
                public void encodeAAC(byte[] data) {
                    if (aacAudioFileOutputStream != null) {
                        try {
                            aacAudioFileOutputStream.write(data);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to write audio to encode: " + e.getMessage());
                        }
                    }
                }
            });
        } catch (FileNotFoundException e) {
            // The stream stays null and recording stops, so later frames are dropped.
            Log.e(TAG, "Failed to open audio output file: " + e.getMessage());
            isRunning = false;
            if (handlerMainThread != null) {
                handlerMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rtcMediaRecordListener != null) rtcMediaRecordListener.onRecordingError("Failed to open audio output file: " + e.getMessage());
                    }
                });
            }
        }

        // Runs after a failure as well, logging whichever file object was last assigned.
        Log.d(TAG, "Opened file for recording: " + aacOutputFile);

    }

    // Called when new audio samples are ready.
    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        // Only 16-bit PCM is accepted, since the mixer reads two bytes per sample; other formats
        // are logged and dropped.
        if (samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
            Log.e(TAG, "Invalid audio format");
            return;
        }
        // The sample array is handed over as is; mixing, encoding and disk checks run on the
        // worker thread, not on the caller's.
        Message msg = handlerRecordAudioData.obtainMessage(RECORD_LOCAL_AUDIO, samples.getData());
        msg.arg1 = samples.getSampleRate();
        // The stamp is taken at hand-off time, as wall-clock millis cast to int.
        msg.arg2 = (int)System.currentTimeMillis();
        msg.sendToTarget();
    }

    public static void onDataRemoteAudio(byte[] mByte, int sample_rate) {
        // Logs every call. An instance must have been constructed first, since the handler used
        // here is created in the constructor.
        Log.d(TAG, "onDataRemoteAudio: " + mByte.length + " sample rate = " + sample_rate);
        // The worker queues these bytes only if recording is running when it handles the message.
        Message msg = handlerRecordAudioData.obtainMessage(RECORD_REMOTE_AUDIO, mByte);
        msg.arg1 = sample_rate;
        msg.arg2 = (int)System.currentTimeMillis();
        msg.sendToTarget();
    }

    public void setRecordConfigs(String path, String fileName) {
        // Both fields are static, so the values apply to every instance and take effect at the
        // next file open.
        this.filePath = path;
        this.fileName = fileName;
    }
}
