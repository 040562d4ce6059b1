/*
 * Hosts a native street-view renderer: it loads the "main" library, keeps SDL-style state in
 * static fields shared by every instance, and passes frame updates to StreetCore. Constructing the
 * view, or calling sInit, resets that state and creates the StreetSurface and a joystick handler;
 * quit stops the native side, joins the SDL thread and resets the state again. Static helpers
 * drive pause/resume, input polling and an AudioTrack that audioInit must create before the write
 * methods are used. image turns a frame's heading and the runner's heading into angles, a distance
 * and texture offsets for nativeSVImage, tracking the last applied heading between calls.
 */
package com.bravenix.xrun.street;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.map.StreetCore;

import java.nio.ByteBuffer;

import org.libsdl.app.SDLActivity;

public class StreetView extends RelativeLayout {

    protected static SDLJoystickHandler mJoystickHandler;
    /**
     * Shared by all instances; handlePause and handleResume read these so pause and resume are not
     * repeated.
     */
    public static boolean mIsPaused, mIsSurfaceReady, mHasFocus;

    public static boolean mExitCalledFromJava;
    public static StreetSurface mSurface;
    protected static Thread mSDLThread;
    protected static AudioTrack mAudioTrack;

    public static Context mContext;
    private boolean isFirst = true;
    private float _last_heading = 0;

    // Load the .so
    static {
        Log.i("load", "main");
        System.loadLibrary("main");
    }


    /**
     * Resets every static to its starting value; mHasFocus starts true so a resume is allowed
     * without a focus event. mSurface becomes null, so getNativeSurface fails until a surface is
     * created again.
     */
    public static void initialize() {
        mSurface=null;
        mJoystickHandler=null;
        mSDLThread=null;
        mExitCalledFromJava=false;

        mAudioTrack=null;
        mContext=null;

        mIsPaused=false;
        mIsSurfaceReady=false;
        mHasFocus=true;
    }

    public static Surface getNativeSurface() {
        Log.i("native surface", mSurface.getNativeSurface().toString());
        return mSurface.getNativeSurface();
    }


    public static void flipBuffers() {
        SDLActivity.nativeFlipBuffers();
    }

    public static boolean handleJoystickMotionEvent(MotionEvent event) {
        return mJoystickHandler.handleMotionEvent(event);
    }

    public static void pollInputDevices() {
        if (StreetView.mSDLThread != null) {
            StreetView.mJoystickHandler.pollInputDevices();
        }
    }

    public static void handlePause() {
        // Acts only on a ready surface that is not already paused, so repeated calls pause the
        // native side and stop the accelerometer once.
        if (!StreetView.mIsPaused && StreetView.mIsSurfaceReady) {
            StreetView.mIsPaused = true;
            SDLActivity.nativePause();
            StreetView.mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, false);
        }
    }

    public static void handleResume() {
        // Resuming also needs window focus; a paused view without focus stays paused.
        if (StreetView.mIsPaused && StreetView.mIsSurfaceReady && StreetView.mHasFocus) {
            StreetView.mIsPaused = false;
            SDLActivity.nativeResume();
            StreetView.mSurface.enableSensor(Sensor.TYPE_ACCELEROMETER, true);
        }
    }

    public static void handleNativeExit() {
        StreetView.mSDLThread=null;
        Log.v("SDL", "nativeexit");
    }

    // Audio

    public static int audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame: stereo 16-bit gives 2 × 2 = 4, and mono 8-bit gives 1.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

        Log.v("SDL", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + ((float) sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        // Raises the request to at least the device minimum, rounded up to whole frames: a minimum
        // of 3530 bytes at 4 bytes per frame gives (3530 + 3) / 4 = 883 frames, so a request of
        // 512 becomes 883.
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

        // An existing track is kept as is, so later calls with other parameters still return 0
        // without reconfiguring it.
        if (mAudioTrack == null) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);

            // Instantiating AudioTrack can "succeed" without an exception and the track may still be invalid

            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e("SDL", "Failed during initialization of Audio Track");
                mAudioTrack = null;
                return -1;
            }

            mAudioTrack.play();
        }

        Log.v("SDL", "SDL audio: got " + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + ((float) mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

        return 0;
    }

    public static void audioWriteShortBuffer(short[] buffer) {
        // Writes until the whole array is queued: a zero return waits 1 ms and retries at the same
        // offset, and a negative return logs and drops the rest. Requires a track from a
        // successful audioInit.
        for (int i = 0; i < buffer.length; ) {
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // retry the write
                }
            } else {
                Log.w("SDL", "SDL audio: error return from write(short)");
                return;
            }
        }
    }

    public static void audioWriteByteBuffer(byte[] buffer) {
        for (int i = 0; i < buffer.length; ) {
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // retry the write
                }
            } else {
                Log.w("SDL", "SDL audio: error return from write(byte)");
                return;
            }
        }
    }


    public static void audioQuit() {

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack = null;
        }
    }

    private TextView mTv;

    public StreetView(Context context) {
        super(context);

        init();
    }

    public StreetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StreetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every construction resets the shared statics and replaces the shared surface, so the most
     * recently built StreetView owns mSurface.
     */
    private void init() {

        Log.v("SDL", "onCreate():");
        StreetView.initialize();

        mContext = this.getContext();

        mSurface = new StreetSurface(this.getContext());
        if (Build.VERSION.SDK_INT >= 12) {
            mJoystickHandler = new SDLJoystickHandler_API12();
        } else {
            mJoystickHandler = new SDLJoystickHandler();
        }

        addView(mSurface);

        // With test false the TextView is never created and getTextView returns null.
        boolean test=false;
        if(test){
            mTv=new TextView(getContext());
            mTv.setBackgroundColor(this.getContext().getResources().getColor(R.color.white));
            mTv.setTextColor(this.getContext().getResources().getColor(R.color.black));

            LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,40);

            layoutParams.setMargins(100, 100, 0, 0);
            addView(mTv, layoutParams);
        }
    }
    public TextView getTextView(){
        return this.mTv;
    }
    /**
     * init
     * @param context
     */
    public static void sInit(Context context) {
        // Sets up the same static state as the constructors without creating a view, so the new
        // surface is not attached to any layout.
        Log.v("SDL", "onCreate():");
        StreetView.initialize();

        StreetView.mContext = context;

        StreetView.mSurface = new StreetSurface(context);
        if (Build.VERSION.SDK_INT >= 12) {
            StreetView.mJoystickHandler = new SDLJoystickHandler_API12();
        } else {
            StreetView.mJoystickHandler = new SDLJoystickHandler();
        }



    }


    public void onDestroy() {


        Log.v("SDL", "ondestroy");


    }

    public void onPause() {
        Log.v("SDL", "onpause");
        handlePause();
    }

    public void onResume() {
        Log.v("SDL", "onresume");
        handleResume();

    }

    public void onLowMemory() {
        SDLActivity.nativeLowMemory();
    }

	/**
	 * The exit flag is set before nativeQuit; the UI handler gets message 1 only when an SDL
	 * thread was running and has been joined, and the statics are reset in every case.
	 */
	public static void quit() {

		StreetView.mExitCalledFromJava = true;
        SDLActivity.nativeQuit();

        // Now wait for the SDL thread to quit
        if (StreetView.mSDLThread != null) {
            try {
                StreetView.mSDLThread.join();
            } catch(Exception e) {
                Log.v("SDL", "Problem stopping thread: " + e);
            }
            StreetView.mSDLThread = null;

            if(StreetCore.uiEventHandler!=null){
                StreetCore.uiEventHandler.sendEmptyMessage(1);
            }
        }

        StreetView.initialize();
	}

    public static byte[] bm2ByteArray(Bitmap bm) {

        int mbytes;
        // Above API 12 the exact byte count is used; older versions assume 4 bytes per pixel, e.g.
        // 512 × 512 gives 1,048,576 bytes. The ByteBuffer's backing array is returned directly.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            mbytes = bm.getByteCount();
        } else {
            mbytes = bm.getWidth() * bm.getHeight() * 4;
        }
        ByteBuffer buf = ByteBuffer.allocate(mbytes);
        bm.copyPixelsToBuffer(buf);
        byte[] array = buf.array(); // Get the underlying array containing the data.
        return array;

    }

    /**
     * Does nothing until native setup reports success, or when bitmap is null. The first call
     * passes the full angle v; later calls pass only the signed change from the last applied
     * heading.
     */
    public void image(byte[] bitmap, float heading, float[] roll_pitch, final float d, final int runTime, final double current_heading, final double index) {

        if (this.isInitialized() && bitmap != null) {
            // degree simplifies to current_heading + 90, so with current_heading 0 and heading 90,
            // theta is 0: mu is 0, v is 0 and distance equals d; at heading 45, theta is 45, mu is
            // 1 and distance is about 0.707 × d.
            double degree = 270 - (180 - current_heading);
            double theta = degree - heading;

            float mu = Math.abs((float) Math.tan(theta / 180 * Math.PI));

            float v = (float) (theta / 180 * Math.PI);

            // Equals heading + 180 - current_heading, e.g. 90 + 180 - 0 = 270, and it is reduced
            // with Calculate.mod by 360 before the native call.
            float realHeading = (float) (heading + (180 - current_heading));

            float scaleW = (float) (SDLMain.totalWidth * 1.0 / SDLMain.textureWidth);

            float scaleH = (float) (SDLMain.totalHeight * 1.0 / SDLMain.textureHeight);

            // Because scaleW is totalWidth / textureWidth, offsetW reduces to -512 × index /
            // textureWidth: index 2 with a texture width of 2048 gives -0.5. offsetH is likewise
            // -512 / textureHeight.
            float offsetW = (float) (-(512.0 * index / SDLMain.totalWidth * scaleW));
            float offsetH = (float) (-(512.0 / SDLMain.totalHeight * scaleH));
            float rotatetion_x = Math.abs((float) Math.sin(theta / 180 * Math.PI));
            float rotatetion_z = Math.abs((float) Math.cos(theta / 180 * Math.PI));

            float distance = d * Math.max(rotatetion_x, rotatetion_z);

            float[] translation = new float[1];
            int[] runtime = new int[1];
            translation[0] = distance;
            runtime[0] = runTime;
            int dd = 1;
            boolean update_theta_flag = true;

            if (isFirst) {
                dd = StreetCore.nativeSVImage(bitmap, SDLMain.totalWidth, SDLMain.totalHeight, v, 0, mu, roll_pitch, distance, runTime, (float) Calculate.mod(realHeading,
                        360.0), offsetW, offsetH, translation, runtime);

                isFirst = false;
            }else{

                // Shortest signed turn from the last heading: from 10 to 30 gives 20° with dir -1,
                // so subTheta ≈ -0.349; from 10 to 350 the raw 340 wraps to 20 and flips dir to
                // +1, so subTheta ≈ +0.349.
                float _heading = Math.abs(heading - _last_heading);
                int dir = 1;
                if (heading - _last_heading > 0) {
                    dir *= -1;
                }
                if (_heading > 180) {
                    _heading = 360 - _heading;
                    dir *= -1;
                }
                float subTheta = (float) (_heading / 180.0f * Math.PI);
                subTheta *= dir;

                dd = StreetCore.nativeSVImage(bitmap, SDLMain.totalWidth, SDLMain.totalHeight, 0, subTheta, mu, roll_pitch, distance, runTime, (float) Calculate.mod(realHeading,
                        360.0), offsetW, offsetH, translation, runtime);

                // A native result of 1 keeps _last_heading unchanged, so the next call measures
                // its turn from the older heading; the first call always records its heading.
                if (dd == 1) {
                    update_theta_flag = false;
                }
            }


            OtzLog.d("next2",String.format("%f %f %f %f %f %f",offsetW,offsetH,scaleW,scaleH,v,current_heading));


            if (update_theta_flag) {
                _last_heading = heading;
            }
        }
    }

    /**
     * Converts the bitmap to raw pixel bytes first; the int index is widened to the double that
     * the byte-array overload takes.
     */
    public void image(Bitmap bitmap, float heading, float[] roll_pitch, final float d, final int runTime, final double current_heading, final int index) {
        if (this.isInitialized()) {
            byte[] byteArray = bm2ByteArray(bitmap);
            this.image(byteArray, heading, roll_pitch, d, runTime, current_heading, index);
        }
    }

    public void start() {
        StreetCore.nativeSVStart();
    }

    public void pause() {
        StreetCore.nativeSVStop();
    }

    public void changeSpeed(float s) {
        StreetCore.nativeChangeSpeed(s);
    }

    public boolean isInitialized() {
        return StreetCore.isSVInitializeOk();
    }

}
