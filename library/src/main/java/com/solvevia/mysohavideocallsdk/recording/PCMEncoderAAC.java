/*
 * Encodes mono PCM chunks to AAC with a MediaCodec encoder and hands each encoded frame, behind a
 * 7-byte ADTS header, to its listener. The constructor configures and starts the codec once. encodeData then queues one input and drains
 * every output ready at that moment, so output can trail input by one or more calls. release frees the codec.
 */
package com.solvevia.mysohavideocallsdk.recording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PCMEncoderAAC {
    /**
     * Receives each ADTS frame as it comes out of the codec.
     */
    public interface EncoderListener {
        void encodeAAC(byte[] data);
    }
    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    /**
     * Array fetched once after start; indexes from dequeueOutputBuffer select entries here.
     */
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    private EncoderListener listener;
    private int sampleRateIndex;

    public PCMEncoderAAC(int sampleRate, EncoderListener listener) {
        this.listener = listener;
        initEncoder(sampleRate);
    }

    private void initEncoder(int sampleRate) {
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1 /* channel */);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            sampleRateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sampleRate);

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    public void encodeData(byte[] pcmData) {
        // A timeout of -1 waits until an input slot is free, so this call can block the caller's
        // thread while the codec is busy.
        int inputBufferIndex = codec.dequeueInputBuffer(-1 /* timeout */);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(pcmData);

            inputBuffer.limit(pcmData.length);
            codec.queueInputBuffer(inputBufferIndex, 0 /* offset */, pcmData.length, 0 /* pts */, 0 /* flags */);
        }

        // A zero timeout polls, and any negative result, such as try-again or format-changed, ends
        // the loop without waiting.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0 /* timeout */);
        while(outputBufferIndex >= 0) {
            // The ADTS frame length counts the header, so 7 is added; a 364-byte payload gives
            // chunk.length 371.
            byte[] chunk = new byte[bufferInfo.size + 7];
            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            // ADTS Header (first 7 bytes)
            chunk[0] = (byte) 0xFF; // Sync word (first 8 bits)
            chunk[1] = (byte) 0xF9; // Sync word (next 4 bits) + ID (1) + Layer (0) + Protection absent (1)
            chunk[2] = (byte) (0x40 + (sampleRateIndex << 2)); // Profile (LC) + Sampling frequency index
            // For 371: 371 >> 11 is 0, so this byte is 0x40; the next byte is (371 & 0x7FF) >> 3,
            // which is 46; and byte 5 is ((371 & 7) << 5) + 0x1F, which is 127.
            chunk[3] = (byte) ((chunk.length >> 11) + 0x40); // Channel configuration bits (mono) + Frame length (top 2 bits)
            chunk[4] = (byte) ((chunk.length & 0x7FF) >> 3); // Frame length (next 8 bits)
            chunk[5] = (byte) (((chunk.length & 0x7) << 5) + 0x1F); // Frame length (last 3 bits), buffer fullness (first 5 bits)
            chunk[6] = (byte) 0xFC; // Buffer fullness (last 6 bits) + number of raw data blocks

            outputBuffer.get(chunk, 7, bufferInfo.size);
            outputBuffer.position(bufferInfo.offset);
            if (listener != null) {
                listener.encodeAAC(chunk);
            }
            // Returns the slot to the codec; without this the output buffers run out and encoding
            // stalls.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0 /* timeout */);
        }
    }

    /**
     * Stops the codec and frees it; the encoder is not used again afterwards.
     */
    public void release() {
        codec.stop();
        codec.release();
    }


}
