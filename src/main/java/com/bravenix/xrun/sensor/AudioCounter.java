/*
 * Captures microphone audio on a background thread, shrinks it by averaging, and hands one-second
 * windows to AudioAnalyze for step counting. startRecording opens an AudioRecord at 8000 Hz mono
 * 16-bit PCM and starts a thread that loops in writeAudioDataToFile while isRecording is true.
 * stopRecording clears that flag, stops the recorder and joins the thread before releasing it.
 * Each averaged value is also appended as text to run.pcm. Each full window produces a Handler
 * message (what = 1) carrying the step count, a speed value and the elapsed milliseconds.
 */
package com.bravenix.xrun.sensor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;

import com.bravenix.xrun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioCounter {

    private Context mContext;
    Handler mHandler;

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Volatile because the caller of stopRecording writes it while the recording thread's loop
     * reads it.
     */
    private volatile boolean isRecording = false;
    private List<Short> sig = new ArrayList<Short>();
    int recordtime = 0;
    /**
     * Window length in averaged values: 800 averages of 10 raw samples each is 8000 samples, one
     * second at 8000 Hz.
     */
    int NSAMPLES = 800;
    /**
     * Only every third window asks for a speed; the other windows report -1.
     */
    int SPEED_INTERVAL = 3;

    private int bufferSize;
    int BufferElements2Rec = 1024;
    int BytesPerElement = 2; // 2 bytes in 16bit format
    private AudioAnalyze sa;
    private int n_record = 0;
    private Time ts = null;

    public AudioCounter(Context context,Handler mHandler){
    	mContext = context;
        // The same value is used as the AudioRecord buffer size in bytes and as the number of
        // shorts each read requests.
        bufferSize = 20000;
        
        this.mHandler = mHandler;
        sa = new AudioAnalyze(context);
    	
    }
    
    public void startRecording(){
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING,
                bufferSize);
        
        try {
			// Blocks the calling thread for one second before recording begins.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        recorder.startRecording();
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            public void run() {
                writeAudioDataToFile();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }

    //convert short to byte
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        // Little-endian packing puts the low byte first, then the high byte from an arithmetic
        // shift; each source element is zeroed once it has been packed.
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    private void writeAudioDataToFile(){
    	File f = new File(Utils.getSDPath(mContext)+"run.pcm");
        short sData[] = new short[bufferSize];

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        ts = new Time();
        ts.setToNow();
        

        while(isRecording){
            // reads the microphone samples into the short buffer
            int readbytes = recorder.read(sData, 0, bufferSize);
            // readbytes counts shorts, not bytes, and a negative error code skips the loop. avg
            // and avg_i restart for each read, so a trailing group of fewer than 10 samples is
            // dropped.
            int avg = 0;
            short avg_i = 0;
            for (int ii = 0; ii < readbytes; ii++){

                try {
	    	    		short v = sData[ii];
	    	    		avg += v;
	    	    		avg_i += 1;
                    // every 10 samples are averaged into one
                    if (ii%10==9){
    	    	    		// Signed average, not magnitude: for example, 10 samples summing to
    	    	    		// -350 give -35.
    	    	    		short vv = (short)(avg/avg_i);
    	    	    		sig.add(Short.valueOf(vv));
        	    	    	avg = 0;
        	    	    	avg_i = 0;
        	                if (os != null) {
        	                    os.write(String.format("%d\n", vv).getBytes());
        	                }
                    }
                    
                    // This is checked after every raw sample, but sig only grows on every tenth,
                    // so the window fires once, when the 800th average is added.
                    if (sig.size()==NSAMPLES){
                    	
                		Time now = new Time();
                		now.setToNow();
                		// Milliseconds since the previous window, or since the loop began for the
                		// first window.
                		long dt = now.toMillis(false) - ts.toMillis(false);
                		ts = now;
                		
                    	float[] _sig = new float[NSAMPLES];
                    	for(int i=0;i<sig.size();i++){
                    		_sig[i] = ((float)sig.get(i))*1.0f;
                    	}
                    	final float[] _sig1 = _sig;
                    	sig.clear();
                    	n_record += 1;
                    	int step = sa.countStepOrig(_sig1);
                    	float sp = -1f;
                    	// With SPEED_INTERVAL 3, windows 3, 6, 9 and so on carry a speed.
                    	if(n_record%SPEED_INTERVAL == 0){
                    		sp = sa.speed();
                    	}
                    	Message msg = new Message();
                    	msg.what = 1;
                    	Bundle data = new Bundle();
                    	data.putInt("COUNT", step);
                    	data.putFloat("speed", sp);
                    	data.putLong("dt", dt);
                    	msg.setData(data);
                    	mHandler.sendMessage(msg);
                    }              
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed write to run.pcm ends only this read's loop; the outer loop keeps
                    // reading while isRecording holds.
                    break;
                }
            }
        }
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording(){
        if (recorder !=null){
            // The flag is cleared before stop so that a read blocked in the thread returns and the
            // loop exits. join must finish before release so the thread does not read from a
            // released recorder.
            isRecording = false;
            recorder.stop();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            recordingThread = null;
        }

    }


}
