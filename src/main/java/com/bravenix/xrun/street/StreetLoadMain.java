/*
 * Runs a single loader thread with its own Looper that takes panoramas from the shared
 * StreetImageBuffer and hands them to StreetView one at a time. Each image is paced by the
 * distance to the next panorama and the current speed. The static methods post messages to
 * loadHandler and drop them while no handler exists. After LOAD_INITIAL succeeds, a
 * self-rescheduling LOOP message shows an image, prefetches the next one's info and waits for the
 * previous image's interval. Speed messages adjust the pacing and start or pause the view, and a
 * StreetLog records the count of shown images and pause spans as JSON.
 */
package com.bravenix.xrun.street;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.activity.NewRunRouteActivity;
import com.bravenix.xrun.activity.RunRouteActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreetLoadMain implements Runnable
{
    /**
     * Codes for loadHandler; LOOP is the display tick, posted only from the loader thread itself.
     */
    public static final int LOAD_POINT = 0;
    public static final int LOAD_INITIAL = 1;
    public static final int LOAD_RUNNING = 2;
    public static final int LOAD_PAUSE = 3;
    public static final int LOAD_SPEED = 4;

    public static final int LOOP = 5;

    /**
     * Values for _status; LOAD_POINT acts only in Status_Running.
     */
    public static int Status_Ready = 0;
    public static int Status_Running = 1;
    public static int Status_Paused = 2;
	
    private float _speed = 0.0f;    

    private StreetView mSv;

    private int _status = Status_Ready;
    private StreetLog _log = new StreetLog();
    private int _pauseIndex;
    private long _streetPauseStart;

    /**
     * Floor for the pacing speed; a new speed at or below it never triggers changeSpeed.
     */
    private float minSpeed = 1.1111112f;

    /**
     * Set by a speed change so that the next tick is scheduled at once instead of after the old
     * interval.
     */
    private boolean isSpeedChange = false;
    private boolean isInitial = false;
    private int previousInterval;

    /**
     * False while the buffer has run dry; _pauseIndex and _streetPauseStart record where and when
     * that pause began.
     */
    private boolean _isStreetRunning = true;

    /**
     * Static, so at most one loader exists; start() does nothing while mLoaderThread is set.
     */
    static Thread mLoaderThread;
    static Handler loadHandler;

    static StreetLoadMain loadMain = null;

    public static void start(StreetView sv)
    {
        if (mLoaderThread == null) {
            loadMain = new StreetLoadMain(sv);
            mLoaderThread = new Thread(loadMain, "Street Loader Thread");
            mLoaderThread.start();
        }
    }

    /**
     * Returns null without a loader. While paused, getLog appends the ongoing pause again on every
     * call.
     */
    public static String getLogStat()
    {
        String stat = null;
        if (loadMain != null)
            stat = loadMain.getLog().toString();

        return stat;
    }

    public static void go(LatLng p)
    {
        if (loadHandler != null) {
            Message msg = new Message();
            msg.what = LOAD_POINT;
            msg.obj = p;
            loadHandler.sendMessage(msg);
        }
    }

    /**
     * loadHandler is created only once the new thread runs, so messages sent right after start()
     * can be dropped.
     */
    public static boolean isRunning()
    {
        return loadHandler != null;
    }

    public static void initialRunning()
    {
        if (loadHandler != null) {
            Message msg = new Message();
            msg.what = LOAD_INITIAL;
            loadHandler.sendMessage(msg);
        }
    }

    public static void startRunning()
    {
        if (loadHandler != null) {
            Message msg = new Message();
            msg.what = LOAD_RUNNING;
            loadHandler.sendMessage(msg);
        }
    }

    public static void pause()
    {
        if (loadHandler != null) {
            Message msg = new Message();
            msg.what = LOAD_PAUSE;
            loadHandler.sendMessage(msg);
        }
    }

    /**
     * Quitting the Looper discards pending messages; run() then clears loadHandler and
     * mLoaderThread so that start() can create a new thread.
     */
    public static void stop()
    {
        if (loadHandler != null){
            loadHandler.getLooper().quit();
            loadHandler = null;
			loadMain = null;
        }

    }

    public static void setSpeed(float speed)
    {
        if (loadHandler != null) {
            Message msg = new Message();
            msg.what = LOAD_SPEED;
            msg.obj = speed;
            loadHandler.sendMessage(msg);           
        }
    }

    public StreetLoadMain(StreetView sv)
    {
        mSv = sv;
    }

    public void run()
    {
        Looper.prepare();

        OtzLog.i("Street Loader", "running");
        loadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case LOAD_POINT: {
                    if (_status == Status_Running) {
                        try{                        
                            gogo((LatLng)msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case LOAD_INITIAL: {
                    // Retries every second until the buffer is ready; afterwards the status is
                    // Ready, not Running, until LOAD_RUNNING arrives.
                    if (!initial()) {
                        Message m = new Message();
                        m.what = LOAD_INITIAL;
                        loadHandler.sendMessageDelayed(m, 1000);
                    } else {
                        _status = Status_Ready;
                    }

                }
                break;
                case LOAD_RUNNING: {
                    running();
                    _status = Status_Running;
                }
                break;
                case LOAD_PAUSE: {
                    pausing();
                    _status = Status_Paused;
                }
                break;
                case LOAD_SPEED:
                {
                    // The Float posted by setSpeed is unboxed here. For example, with _speed 2.0 a
                    // new 2.3 differs by 0.3 and is ignored, while 3.0 differs by 1.0. In that
                    // case the view changes speed and, once initialised, the pending tick is
                    // replaced by an immediate one.
                    float speed = (float)msg.obj;
                    if (speed > minSpeed) {
                        if (Math.abs(speed - Math.max(_speed, minSpeed)) > 0.5) {
                            mSv.changeSpeed(speed);
                            OtzLog.d("Street speed change", String.format("%f %f", speed, _speed));
                            if (isInitial) {
                                loadHandler.removeMessages(LOOP);
                                loadHandler.sendEmptyMessage(LOOP);
                            }

							isSpeedChange = true;
                        }
                    }

                    // The speed is stored even when no change was applied; zero pauses the view
                    // and any other value resumes it.
                    _speed = speed;

                    if (_speed == 0.0f) {
						pausing();
					} else {
						running();
					}
                }
                break;
                case LOOP:
                {
                    gopoint(null);
                }
                break;
                }
            }
        };

		try {
			// Returns when the Looper quits or a handler throws; either way the statics are
			// cleared below.
			Looper.loop();
		} catch (Exception e) {
			e.printStackTrace();
		}

        loadHandler = null;
        mLoaderThread = null;
    }

    /**
     * Needs a buffer holding more than one item. On success it shows the front item and posts the
     * first LOOP; once isInitial is set it reports ready without loading again.
     */
    private boolean initial()
    {
        boolean ready = false;
        StreetImageBuffer buffer = StreetBufferMain.getBuffer();
        if (buffer == null) {
            ready = false;
        } else {
            if (isInitial) {
                ready = true;
            } else {
                OtzLog.d("Street initial", String.format("%d", buffer.getBufferSize()));

                if (buffer.getBufferSize() > 1) {
                    _make_info();
                    _load_an_image();
                    loadHandler.sendEmptyMessageDelayed(LOOP, 0);
                    OtzLog.d("RunRoute", "ok");
                    ready = true;
                }
            }
        }

        return ready;
    }

    private void running() {
        mSv.start();
    }

    private void pausing() {
        mSv.pause();
    }

    private void gogo(LatLng p)
    {
        if (! isInitial) {
            return;
        }
    }

    /**
     * Only the first call of a pause records the image count and the start time.
     */
    private void _pause()
    {
        if (_isStreetRunning) {
            _pauseIndex = _log.getCount();
            _streetPauseStart = System.currentTimeMillis();
        }
        _isStreetRunning = false;
    }
    
    /**
     * Counts one shown image; when resuming, logs the pause in whole seconds. For example, a pause
     * that began 4.7 s ago is logged as 4.
     */
    private void _running()
    {
        _log.addCount();
        if (! _isStreetRunning) {
            int t = (int)((System.currentTimeMillis() - _streetPauseStart) / 1000);
            _log.addPause(new StreetPause(_pauseIndex, t));
        }
        _isStreetRunning = true;
    }

    public StreetLog getLog()
    {
        if (!_isStreetRunning) {
            int t = (int)((System.currentTimeMillis() - _streetPauseStart) / 1000);
            _log.addPause(new StreetPause(_pauseIndex, t));
        }
        return _log;
    }

    StreetImageBuffer.StreetInfo _info;

    /**
     * Takes the front item's info and removes both the item and its info from the buffer; _info is
     * null when the buffer is missing or empty.
     */
    private void _make_info()
    {
        StreetImageBuffer buffer = StreetBufferMain.getBuffer();
        if (buffer == null) {
            _info = null;
        } else if (buffer.getBufferSize() > 0) {
            StreetImageBuffer.BufferItem item = buffer.getItem(0);
            _info = buffer.getStreetInfo(item);

            buffer.pop();
            buffer.removeStreetInfo(item);
        } else
            _info = null;
    }

	/**
	 * The interval is the time to cover nextDistance at the current speed, at least 2000 ms. For
	 * example, 10 at 2 gives 5000 ms, while 10 at speed 0 uses 5/3.6 and gives 7200 ms. A distance
	 * of 3 at 2 gives 1500 ms, which is raised to 2000. Without info it returns 5000.
	 */
	private int _load_an_image()
    {
        int interval = 5000;
        StreetImageBuffer.StreetInfo info = _info;

        if (_info != null) {
            float translation = (float)info.nextDistance;
            float speed = (float)(_speed != 0.0f ? _speed : 5.0/3.6);
            speed = Math.max(speed, minSpeed);

            interval = (int)((translation / speed) * 1000);

			// An svType of 0 uses decode, and any other value uses decodeqq.
			if (info.svType == 0)
            	DepthDecode.decode(info.depth);
			else
				DepthDecode.decodeqq(info.depth);

            float[] depth = new float[0];

            OtzLog.d("Street load", String.format("%s %f %f", info.panoId, info.heading, info.centerHeading));

            info.centerHeading = 180;
            interval = Math.max(interval, 2000);
            mSv.image(info.bmContent, (float)info.heading,
                      depth, translation, interval, info.centerHeading,
                      info.startIndex);	       

			// Sends the view's TextView and the panorama position to the route activity as message
			// 0.
			if (RunRouteActivity.s_Handler != null) {
				TextItem ti = new TextItem();
				ti.tv = mSv.getTextView();
				ti.lng = info.target;

				Message msg = new Message();
				msg.what = 0;
				msg.obj = ti;
				RunRouteActivity.s_Handler.sendMessage(msg);
			   }
        }

        return interval;
    }

    /**
     * Body of the LOOP tick. The first tick shows an image, later ticks either wait while the
     * speed is zero or show the prefetched image, and every branch posts the next tick.
     */
    private boolean gopoint(LatLng p)
    {
        StreetImageBuffer buffer = StreetBufferMain.getBuffer();

        boolean handled = false;

        if (buffer == null) {
            handled = false;
        } else {
			OtzLog.d("Street Load", String.format("buffer size:%d queue size: %d", buffer.getBufferSize(), buffer.getQueueSize()));
            int interval = 6000;

            // The first tick shows the next image and schedules the second tick after only the
            // time the load took. That second tick then waits out this image's interval.
            if (! isInitial) {
                long current = System.currentTimeMillis();
                _make_info();

                interval = _load_an_image();

                int delay = (int)(System.currentTimeMillis() - current);
                loadHandler.sendEmptyMessageDelayed(LOOP, delay);

                isInitial = true;
                previousInterval = interval;

                // 首次播放
                if (NewRunRouteActivity.s_Handler != null) {
                    NewRunRouteActivity.s_Handler.sendEmptyMessage(1);
                }

                handled = true;
            } else if (_speed == 0) {
				loadHandler.sendEmptyMessageDelayed(LOOP, interval);
				handled = true;
			} else {
                // Shows the prefetched _info, then prefetches the next one. The wait is the
                // previous image's interval minus the time spent here: 5000 with a 300 ms delay
                // waits 4700. If the delay is not smaller, the full interval is used.
                if (buffer.getBufferSize() > 0) {
                    _running();

                    long current = System.currentTimeMillis();                    

                    interval = _load_an_image();

                    int delay2 = (int)(System.currentTimeMillis() - current);
                    _make_info();
                    int delay = (int)(System.currentTimeMillis() - current);

					// A previousInterval of 0 makes the next tick fire immediately after a speed
					// change.
					if (isSpeedChange){
						previousInterval = 0;

						isSpeedChange = false;
					} 

                    OtzLog.d("Street delay", String.format("%d %d %d", delay2, delay, previousInterval));
					loadHandler.sendEmptyMessageDelayed(LOOP, (previousInterval > delay ? (long)(previousInterval - delay) : previousInterval));					
                } else {
                    _pause();
					loadHandler.sendEmptyMessageDelayed(LOOP, previousInterval);
				}

				// In the empty-buffer branch, interval is still 6000, so the next wait becomes
				// 6000.
				previousInterval = interval;

				handled = true;
			}
        }

        return handled;
    }

	public float getSpeed()
	{
		return _speed;
	}

    public static class TextItem
    {
        public TextView tv;
        public LatLng lng;
    }
    
    /**
     * cursor is the image count when the pause began, and time is its length in seconds.
     */
    public static class StreetPause
    {
        public int cursor;
        public int time;

        public StreetPause(int cursor, int time)
        {
            this.cursor = cursor;
            this.time = time;
        }

        public String toString()
        {
            JSONObject obj = new JSONObject();
            try{
                obj.put("cursor", cursor);
                obj.put("time", time);
            } catch (Exception e) {
            }

            return obj.toString();
        }
    }

    /**
     * Serialises as an object holding the image count and an array of pauses.
     */
    public static class StreetLog
    {
        private int _pictureCount;
        private List<StreetPause> _pauses = new ArrayList<StreetPause>();

        public void addCount()
        {
            _pictureCount ++;
        }

        public int getCount()
        {
            return _pictureCount;
        }

        public void addPause(StreetPause pause)
        {
            _pauses.add(pause);
        }

        public String toString()
        {
            JSONObject obj = new JSONObject();
            try {
                obj.put("count", _pictureCount);
                JSONArray array = new JSONArray();
                for (StreetPause pause : _pauses) {
                    array.put(pause).toString();
                }
                obj.put("pause", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj.toString();
        }
    }
}
