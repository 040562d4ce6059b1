/*
 * Turns front-camera preview frames into step counts and speed estimates. Each frame goes to a
 * background task that averages its luminance, and each batch of NSAMPLES averages is passed to
 * the analyzer; the result is posted to the handler as a message with what 2 and appended to a
 * text log. startRecording opens the two output streams, then sets up the camera, adds a preview
 * view to the layout and registers the frame callback. stopRecording detaches the callback,
 * removes the view, closes both streams and releases the camera. A listener, when set, hears
 * onCameraFail with CAMERA_NOT_EXIST or CAMERA_REFUSED, or onCameraSuccess.
 */
package com.bravenix.xrun.sensor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoCounter {
	private FileOutputStream videoStream;
	private FileOutputStream infoStream;
	
	/**
	 * Number of per-frame brightness values gathered before one analysis pass.
	 */
	int NSAMPLES = 15;
	/**
	 * Number of batches between speed estimates; processData rewrites it after each estimate so
	 * that estimates come roughly every three seconds.
	 */
	int SPEED_INTERVAL = 3;
	
	private VideoAnalyze analyzer;
	
	private Context mContext;
	
	Handler mHandler;
	FrameLayout mLayout;
	
	private Preview mPreview;
	
	public static int CAMERA_REFUSED = 1;
	public static int CAMERA_NOT_EXIST = 2;
	
	public interface CameraInitListener {
		void onCameraFail(int code);
		void onCameraSuccess();
	}
	
	private CameraInitListener mLsn;
	

    public VideoCounter(Context context, Handler handler, FrameLayout layout, CameraInitListener lsn) {
    	this.mContext = context;
    	mHandler = handler;
    	this.mLayout = layout;
    	
    	this.analyzer = new VideoAnalyze(context);
    	
    	mLsn = lsn;
    }

    private Camera mCamera;
    
    /**
     * Time of the last completed batch, or of camera setup, so dt measures how long one batch of
     * frames took.
     */
    private long ts;
    
    /**
     * Per-frame mean luminance values waiting for the next full batch; cleared once NSAMPLES are
     * reached.
     */
    private List<Float> sig = new ArrayList<Float>();
    private float[][] last_pic = null;
    /**
     * Every preview frame starts its own ImageProcessTask with the frame bytes and the camera that
     * produced it.
     */
    private PreviewCallback previewCallback = new PreviewCallback() {
    	private int i = 0;
    	@Override
    	public void onPreviewFrame(byte[] data, Camera camera) {
    		new ImageProcessTask(data, camera).execute();
    	}
    };
    
    private int n_record = 0;

    /**
     * Adds one brightness value; once NSAMPLES have built up it copies them to an array, clears
     * the buffer, asks the analyzer for a step count and, on every SPEED_INTERVAL-th batch, a
     * speed, then reports both to the handler and the info log.
     */
    private void processData(float intensity) {
     	sig.add(intensity);
    	if (sig.size() == NSAMPLES) {
    		long now = System.currentTimeMillis();
    		long dt = now - ts;
    		ts = now;
    		
        	float[] _sig = new float[NSAMPLES];
     		for (int i = 0; i < sig.size(); i++) {
     			
     			_sig[i] = 1.0f*sig.get(i);
     		}
     		
     		float[] sigCopy = _sig;

    		sig.clear();
    	    		
    		// Batch counter used only in the modulo test that decides when to estimate speed.
    		n_record++;
    		
    		int step = analyzer.countStepOrig(sigCopy);
    		
    		// Stays -1 on batches that carry no speed estimate.
    		float sp = -1;
    		if (n_record % SPEED_INTERVAL == 0) {
    			// The analyzer's speed is divided by the batch time in seconds; then the interval
    			// is reset so the next estimate falls about 3 s later, e.g. dt = 500 ms gives
    			// (int)(3000/500) + 1 = 7 batches.
    			sp = analyzer.speed() / (dt / 1000f);
    			SPEED_INTERVAL = (int)(3000.0 / dt) + 1;
    		}
    		// The receiving handler reads the keys COUNT, speed and dt from the bundle.
    		Message msg = new Message();
    		msg.what = 2;
    		Bundle data = new Bundle();
    		data.putInt("COUNT", step);
    		data.putFloat("speed", sp);
    		data.putLong("dt", dt);
    		msg.setData(data);
    		mHandler.sendMessage(msg);
    		
    		// write
    		String info = "Time "+System.currentTimeMillis()+" Count "+step+" Speed "+sp+ " DT "+ dt+"\r\n";
    		OtzLog.d("txt info "+info);
    		try {
				// One text line per batch; write errors are printed and the batch is still
				// reported.
				infoStream.write(info.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    
    /**
     * Reports whether the package manager lists the camera feature.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }
    
    /** Opens the front camera if needed and sets its orientation and, optionally, its preview size. */
    public void getCameraInstance(int preview_w, boolean isLandscape, boolean changePreview){
    	// mContext must be an Activity; the display rotation in degrees is combined with the
    	// sensor orientation below.
    	int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
    	
    	int degrees = 0;
    	switch (rotation){
    		case Surface.ROTATION_0:
    			degrees = 0;
    			break;
    		case Surface.ROTATION_90:
    			degrees = 90;
    			break;
    		case Surface.ROTATION_180:
    			degrees = 180;
    			break;
    		case Surface.ROTATION_270:
    			degrees = 270;
    			break;
    	}
    	
    	// Walks all cameras; a front-facing one is opened only if mCamera is still null, and the
    	// orientation and parameters are then applied to mCamera using that camera's CameraInfo.
    	for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
    		CameraInfo info = new CameraInfo();
    		Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                if (mCamera == null)
                    mCamera = Camera.open(i);
            	// adjust orientation
            	int result = (info.orientation + degrees) % 360;
            	// Front cameras are mirrored, so the angle is negated: sensor 270 with display 0
            	// gives 270, then (360 - 270) % 360 = 90; sensor 270 with display 90 gives 0, then
            	// 0.
            	result = (360 - result) % 360;  // compensate the mirror
            	mCamera.setDisplayOrientation(result);
            	
            	Camera.Parameters p = mCamera.getParameters();
            	
            	if (changePreview) {
	            	// Picks the supported preview size whose width (landscape) or height
	            	// (portrait) is closest to preview_w; only a strictly smaller difference
	            	// replaces the current pick, so ties keep the size listed first.
	            	int diff = Integer.MAX_VALUE;
	            	int width = 0;
	            	int height = 0;
	            	for (Camera.Size size:p.getSupportedPreviewSizes()) {
	            		if (isLandscape) {
		            		int diffTemp = Math.abs(preview_w - size.width);
		            		if (diffTemp < diff) {
		            			diff = diffTemp;
		            			width = size.width;
		            			height = size.height;
		            		}
	            		} else {
		            		int diffTemp = Math.abs(preview_w - size.height);
		            		if (diffTemp < diff) {
		            			diff = diffTemp;
		            			width = size.width;
		            			height = size.height;
		            		}
	            		}
	            	}
	            	p.setPreviewSize(width, height);
            	}
            	// The same corrected angle is also stored as the parameters' rotation before they
            	// are written back.
            	p.setRotation(result);
            	mCamera.setParameters(p);
            	
            } 
        }
        
    }

    
    /**
     * Reapplies orientation to the already open camera without changing the preview size; any
     * exception is printed and ignored.
     */
    public void onOrientationChange(int preview_w, boolean isLandscape) {
    	try {
    		getCameraInstance(preview_w, isLandscape, false);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    	
    }
    
    /**
     * Opens and configures the camera with a target preview dimension of a quarter of the screen
     * width in pixels, reports the outcome to the listener and starts frame delivery.
     */
    private void setupCamera() {
    	
    	int width = mContext.getResources().getDisplayMetrics().widthPixels;
    	boolean isLandscape = false;
    	if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		isLandscape = true;
        } 
    	
        try {
            // Create an instance of Camera
            getCameraInstance(width / 4, isLandscape, true);
            
            // No front camera was found, so getCameraInstance left mCamera null.
            if (mCamera == null && mLsn != null) {
                mLsn.onCameraFail(CAMERA_NOT_EXIST);
                return;
            }
            
        } catch (Exception ex) {
        	ex.printStackTrace();
            // An exception while opening or configuring is reported as CAMERA_REFUSED.
            if (mLsn != null) {
                mLsn.onCameraFail(CAMERA_REFUSED);
                return;
            }
        }
        
        // Reached with a null camera only when no listener is set, so setup simply stops.
        if (mCamera == null) {
            return;
        }
        Parameters para = mCamera.getParameters();
        OtzLog.d(para.toString());
        
        if (mLsn != null) {
        	mLsn.onCameraSuccess();
        }
        
        // Create our Preview view and add it to the layout.
        mPreview = new Preview(mContext, mCamera);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mPreview.setLayoutParams(params);
        // The preview fills the layout and is placed as a media overlay on the z-order.
        mPreview.setZOrderMediaOverlay(true);
        mLayout.addView(mPreview);
        
        
        // Timer reset so the first batch's dt is measured from the moment the callback is
        // registered.
        ts = System.currentTimeMillis();
        mCamera.setPreviewCallback(previewCallback);
    }
    
    private void  stopCapture() {
    	// The callback is removed first so no further frames start tasks while the preview stops
    	// and the streams close.
    	mCamera.setPreviewCallback(null);
    	mCamera.stopPreview();
    	
    	
    	mLayout.removeView(mPreview);

        try {	        	
			videoStream.close();
			infoStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

    /**
     * refresh true truncates both files; false appends to them and writes a separator line to the
     * info file. The streams are opened before setupCamera registers the callback because the
     * frame tasks and processData write to them.
     */
    public void startRecording(boolean refresh) {
    	
    	// open tmp video file
		String filePath = Utils.getSDPath(mContext) + "v.vid" ;
		File f = new File(filePath);
		try {
			videoStream = new FileOutputStream(f,!refresh);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    	
		// open tmp info file
    	String infoPath = Utils.getSDPath(mContext) + "v.txt" ;
		File fi = new File(infoPath);
		try {
			infoStream = new FileOutputStream(fi,!refresh);
			if (!refresh)
				infoStream.write("----pause some times-----\r\n".getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	setupCamera();
    }
    
    /**
     * Does nothing when no camera is open; clearing mCamera lets a later startRecording open a
     * fresh one.
     */
    public void stopRecording() {
    	if (mCamera != null) {
    		stopCapture();
    		mCamera.release();
    		mCamera = null;
    	}
    }
    
    /**
     * Handles one preview frame off the UI thread: only NV21 frames are processed, their mean
     * luminance is passed to processData and also written as a text line to videoStream; any
     * exception is printed.
     */
    private class ImageProcessTask extends AsyncTask<Void, Void, Void> {
    	private byte[] data;
    	private Camera camera;
    	
    	ImageProcessTask(byte[] data, Camera camera) {
    		this.data = data;
    		this.camera = camera;
    	}
		@Override
		protected Void doInBackground(Void... params) {
        	try {
				if (camera!=null) {
					Parameters parameters = camera.getParameters();
					int imageFormat = parameters.getPreviewFormat();
					Size size = parameters.getPreviewSize();
					if(imageFormat == ImageFormat.NV21){
	                    Rect rect = new Rect(0, 0, size.width, size.height);
	                    // In NV21 the first w*h bytes are the luminance plane, which is all that
	                    // getScalar reads.
	                    YuvImage img=new YuvImage(data, ImageFormat.NV21, size.width, size.height,null);
	                    byte[] d = img.getYuvData();
	                    int w = img.getWidth();
	                    int h = img.getHeight();
	                    
	                    // process it
	                    float s = getScalar(d, w, h);
	                    processData(s);
	                    
	                    String txt = String.format("%f\n", s);
	                    videoStream.write(txt.getBytes());	                	                
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;	
		}
		
		// mean brightness of the luminance plane
		private float getScalar(byte[] d, int w, int h) {
			float s = 0;
			int len = w*h;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Each byte is read unsigned and divided by w*h inside the loop, so the sum is
					// the mean in 0..255, e.g. a 2x2 plane of 0, 0, 255, 255 gives 127.5.
					s += (d[y*w+x] & 255) * 1.0 / len;
				}
			}
			return s;
		}
		
		/**
		 * Copies the luminance plane into h rows of w unsigned float values.
		 */
		private float[][] toTwoDimArray(byte[] d, int w, int h) {
			float[][] r = new float[h][w];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					r[y][x] = (d[y*w+x] & 255) * 1.0f;
				}
			}
			return r;
		}
		
		
    }
}
