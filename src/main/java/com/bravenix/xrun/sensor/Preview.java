package com.bravenix.xrun.sensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravenix.applib.utils.OtzLog;

import java.io.IOException;

/**An extension of SurfaceView which will make sure the image stream from the camera is always visible on screen.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Bitmap backgourndBm;
    private Context mContext;
	/**
	 * Set after the preview is started and cleared before it is stopped.
	 */
	public boolean safeToShoot = false;
	
	

    public Preview(Context context, Camera camera) {
        super(context);
        mContext = context;
        mCamera = camera;

        // Install a SurfaceHolder.Callback (see below) so that we're
        // notified when our surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Required for camera preview before Android 3.0; later versions ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        Log.i("xxx", "surface created");
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("xxx", "Error setting camera preview: " + e.getMessage());
        }
        safeToShoot = true;

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Take care of releasing the Camera in your activity.
        safeToShoot = false;
        try{
        	mCamera.stopPreview();
        }catch(Exception x){
        	x.printStackTrace();
        }
        

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		OtzLog.d("surface changed "+w+","+h);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(android.R.color.holo_blue_bright);
        Paint paint = new Paint();
        paint.setStrokeWidth(0f);
        paint.setARGB(0xFF,0xFF,0x8A,0xFD);
        // Circle centred in the view with a radius of half its width; super.draw then paints the
        // view's own content over it.
        canvas.drawCircle(canvas.getWidth()/2,canvas.getHeight()/2,canvas.getWidth()/2, paint);
        super.draw(canvas);
    }

}
