/*
 * Records microphone audio to an AMR-NB file and reports elapsed time and volume level while
 * recording. startRecord configures a MediaRecorder and, on success, starts a background task.
 * Every 100 ms that task adds to the elapsed time, buckets the peak amplitude into a level from 0
 * to 4, and signals a Handler that passes time, file path and level to the listener. The state
 * field links the threads: stopRecord sets it to finished, which ends the polling loop, then stops
 * and releases the recorder and returns the elapsed milliseconds.
 */
package com.lordara.lordara.helper;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.lordara.lordara.listener.OnRecordChangeListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordManager {
	private MediaRecorder mMediaRecorder;  
    private final String TAG = "RecordManager";  
  
    private static final int RECORD_NO = 0; // 不在录音  
    private static final int RECORD_ING = 1; // 正在录音  
    private static final int RECORD_ED = 2; // 完成录音  
    public static final int MAX_LENGTH = 1000 * 60;// 最大录音时长  
    /**
     * Written by both the caller's thread and the timer thread; the polling loop runs only while
     * it equals RECORD_ING.
     */
    private int mRecord_State = RECORD_NO; // 录音的状态  
    private long mRecord_Time; // 录音的时间  
    private int mRecord_Volume; // 麦克风音量等级 0-4  
    private File file;
    private OnRecordChangeListener changeListener;
    public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	public void setOnRecordChangeListener(OnRecordChangeListener changeListener ){
		this.changeListener=changeListener;
	}
	public void startRecord(File file) {  
		this.file=file;
        // The recorder is set back to null after a failed start or a stop, so each new recording
        // after those builds a fresh one here.
        if (mMediaRecorder == null) {  
            mMediaRecorder = new MediaRecorder();  
        }  
        // MediaRecorder requires this order: source, output format, encoder, output file, prepare,
        // then start; calling them out of order throws IllegalStateException.
        try {  
            // 设置麦克风  
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
            // 设置输出文件的格式：THREE_GPP/MPEG-4/RAW_AMR/Default  
            mMediaRecorder  
                    .setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);  
            // 设置音频编码格式  
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
  
            // 设置输出文件  
            mMediaRecorder.setOutputFile(file.getAbsolutePath());  
            mMediaRecorder.prepare();  
            mMediaRecorder.start();  
            mRecord_State = RECORD_ING;  
            // 开启一个计时的Task.  
            startTimeRecord();  
        } catch (IllegalStateException e) {  
            // On failure the recorder is released and cleared and the state is left unchanged, so
            // no timer starts and the listener is never called.
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (IOException e) {  
            mMediaRecorder.release();
            mMediaRecorder = null;
        }  
    }  
  
    /** 
     * 启动录音Task 
     */  
    private void startTimeRecord() {  
    	// A fresh single-thread executor per recording; shutdown right after execute lets the one
    	// queued task finish and then frees the thread.
    	ExecutorService executor = Executors.newSingleThreadExecutor();
    	executor.execute(new Runnable(){

			@Override
			public void run() {
                // 重新设置状态  
                mRecord_Time = 0;   
                while (mRecord_State == RECORD_ING) {  
                    // 录音的事件记录  
                    try {  
                        Thread.sleep(100);  
                        mRecord_Time += 100;  
                    } catch (InterruptedException e) {  
                        e.printStackTrace();  
                        continue;
                    }  
  
                    // The state is checked again after sleeping so a stop during the sleep does
                    // not sample a recorder that stopRecord is releasing.
                    if (mRecord_State != RECORD_ING) {  
                        break;  
                    }  
                    // Copied to a local so a concurrent stopRecord setting the field to null
                    // cannot change it between the null check and the call.
                    MediaRecorder recorder = mMediaRecorder;
                    if (recorder != null) {  
                        double volume;
                        try {
                            volume = recorder.getMaxAmplitude();  
                        } catch (IllegalStateException e) {
                            break;
                        }
  
                     // 音量小于1000
                        if (volume < 1000) {  
                            mRecord_Volume = 0;
                        } else if (volume >= 1000 && volume <= 5000) {// 音量在1000和5000之间  
                            mRecord_Volume = 1;  
                        } else if (volume > 5000 && volume <= 10000) {// 音量在5000和10000之间  
                            mRecord_Volume = 2;  
                        } else if (volume > 10000  
                                && volume <= 20000) {// 音量在10000和20000之间  
                            mRecord_Volume = 3;  
                        } else if (volume > 20000) {// 音量大于20000  
                            mRecord_Volume = 4;  
                        }  
                        // The listener is invoked from the Handler, not from this worker thread,
                        // so it runs on the Handler's looper thread.
                        mUpdateMicStatusTimer.sendEmptyMessage(0);  
                    } else {  
                        mRecord_State = RECORD_ED;// 直接结束  
                    }  
                }  
				
			}	
    	});
    	executor.shutdown();
    }  
    /** 
     * 停止录音 
     * @return 录音时长
     */  
    public long stopRecord() {  
        try {  
            // Set before touching the recorder so the polling loop exits on its next check.
            mRecord_State = RECORD_ED;  
  
            if (mMediaRecorder == null) {  
                return mRecord_Time;   
            }  
  
            try {
                // stop can throw; the finally block still resets and releases the recorder, and
                // the outer catch swallows the error so the elapsed time is still returned.
                mMediaRecorder.stop();  
            } finally {
                mMediaRecorder.reset();  
                mMediaRecorder.release();  
                mMediaRecorder = null;  
            }
        } catch (Exception e) {  
        }  
        return mRecord_Time;
    }  
  
    /** 
     * 在主线程通知录音时长和音量变化 
     */  
    Handler mUpdateMicStatusTimer = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            switch (msg.what) {  
            case 0:  
            	if(changeListener!=null){
            		// file is the one passed to the latest startRecord.
            		changeListener.onTimeChanged(mRecord_Time,file.getAbsolutePath());
            		changeListener.onVolumnChanged(mRecord_Volume);
            	}
                break;  
            }  
        }  
    };
}
