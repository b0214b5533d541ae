/*
 * Replacement for the MP3Recorder library class (com.kubility.demo), which no registry here serves.
 * It records for real: 16-bit mono PCM from android.media.AudioRecord, encoded to MP3 with
 * jump3r's LameEncoder on its own thread. Handler messages: -1 the sample rate is not supported,
 * -8 recording is refused.
 */
package com.kubility.demo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Recorder {
    private static final int MSG_RATE_NOT_SUPPORTED = -1;
    private static final int MSG_RECORDING_REFUSED = -8;

    private final String filePath;
    private final int sampleRate;
    private Handler handler;
    private Thread thread;
    private volatile boolean isRecording;
    private volatile boolean isPause;

    public MP3Recorder(String filePath, int sampleRate) {
        this.filePath = filePath;
        this.sampleRate = sampleRate;
    }

    public void setHandle(Handler handler) {
        this.handler = handler;
    }

    public void start() {
        if (isRecording) {
            return;
        }
        isRecording = true;
        isPause = false;
        thread = new Thread(this::record, "MP3Recorder");
        thread.start();
    }

    public void pause() {
        isPause = true;
    }

    public void restore() {
        isPause = false;
    }

    /** Ends the recording; returns once the encoder is flushed and the file closed. */
    public void stop() {
        isRecording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPaus() {
        return isPause;
    }

    private void record() {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            send(MSG_RATE_NOT_SUPPORTED);
            return;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            send(MSG_RATE_NOT_SUPPORTED);
            return;
        }
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false),
                64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                send(MSG_RECORDING_REFUSED);
                return;
            }
            byte[] pcm = new byte[Math.min(minBufferSize, encoder.getPCMBufferSize()) & ~1];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            while (isRecording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    send(MSG_RECORDING_REFUSED);
                    return;
                }
                if (read > 0 && !isPause) {
                    out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
                }
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (IOException | IllegalStateException e) {
            send(MSG_RECORDING_REFUSED);
        } finally {
            encoder.close();
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }

    private void send(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
