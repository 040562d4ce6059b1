/*
 * Polls a route's state every 100 ms through a Handler and, once the loader and the image buffer
 * exist, starts street-image loading at the runner's current position. The handler keeps
 * rescheduling itself while StreetLoadMain reports not running, then hands each tick to _loop,
 * whose return value decides whether polling continues. _loop initialises once at the current
 * route distance, then forwards speed changes while the route is RUNNING, and ends polling when
 * the route is STOPPED.
 */
package com.bravenix.xrun.street;

import android.os.Handler;
import android.os.Message;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.map.AMapServicesUtil;
import com.bravenix.xrun.map.MixRunRoute;
import com.bravenix.xrun.map.RunRouteInternal;
import com.bravenix.xrun.map.Tour;

public class StreetPrepare {
    /**
     * Created with the no-argument constructor, so the handler binds to the Looper of the thread
     * that constructs StreetPrepare; messages carry no data and each tick posts at most one
     * follow-up.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!StreetLoadMain.isRunning()){
                handler.sendEmptyMessageDelayed(0, 100);
            } else {
                if(_loop()){
                    handler.sendEmptyMessageDelayed(0, 100);
                }
            }
        }
    };

    private MixRunRoute _runContext;
    /**
     * Route distance already used for downloads; -1 means not yet set, which the download branch
     * checks before choosing a start point.
     */
    private float _downloadDistance = -1;

    private int _downloadInterval = 5;
    private boolean _isInitialized = false;

    private double _currentSpeed = 0.0;

    public StreetPrepare(MixRunRoute mmc) {
        _runContext = mmc;
    }

    public void start(){
        handler.sendEmptyMessage(0);
    }

    /**
     * Runs one polling step and returns true to keep polling, false only when the route is
     * STOPPED. Branches are checked in order, so a null buffer keeps polling even for a stopped
     * route.
     */
    private boolean _loop() {

        boolean ret = true;
        final StreetImageBuffer buffer=StreetBufferMain.getBuffer();
        // downloading through the tencent buffer is switched off
        boolean tencent = false;
        /** add to tencentBuffer
         *
         */
        if(buffer==null){

            ret=true;

        }else if(_runContext.getStatus()== RunRouteInternal.Status.STOPPED){

            ret=false;

        }else if(!_isInitialized){

            // Initialisation waits for READY or RUNNING; in any other status ret stays true and
            // the next tick tries again.
            if(_runContext.getStatus()== RunRouteInternal.Status.READY ||
                    _runContext.getStatus()== RunRouteInternal.Status.RUNNING){

                _downloadDistance = _runContext.getCurrentDistance();
                Tour tour = _runContext.getmTour();
                RunRouteInternal.PointResult result = RunRouteInternal.findPoint(tour, _downloadDistance);

                if(result != null) {
                    double angle = 0;

                    if(result.getNextPoint() != null){
                        angle = AMapServicesUtil.getHeading(result.getTargetPoint(), result.getNextPoint());
                    }

                       if(tencent && buffer.getType()== StreetImageBuffer.Type.TENCENT ){
                           StreetImageBuffer.DownloadItem di =
                                   new StreetImageBuffer.DownloadItem(result.getTargetPoint(), angle);
                           buffer.push(di);
                       }
                       OtzLog.i("StreetPrepare","initialx");
                       StreetBufferMain.initial(_runContext,result.getTargetPoint(), _downloadDistance);
                }
                // Set even when findPoint returns null, so initialisation is attempted only once
                // and StreetBufferMain.initial is then skipped.
                _isInitialized = true;
                OtzLog.i("StreetPrepare", "initial");
                /**let node and run later*/;
                StreetLoadMain.initialRunning();
            }

        }else if(_runContext.getStatus() != RunRouteInternal.Status.RUNNING){

        } else {

            if(_runContext.getSpeed() != _currentSpeed){
                StreetLoadMain.setSpeed((float) _runContext.getSpeed());
                _currentSpeed = (float) _runContext.getSpeed();
            }

            if(buffer.getType()== StreetImageBuffer.Type.TENCENT && tencent){

                float distance = 0;

                Tour tour = _runContext.getmTour();
                // The first pass records the current distance with zero look-ahead; later passes
                // look ahead by interval times speed, using 2.0 when speed is not positive, e.g. 5
                // × 2.0 = 10 further along the tour.
                if (_downloadDistance == -1) {
                    _downloadDistance = _runContext.getCurrentDistance();
                } else {

                    double speed = 2.0;
                    if (_runContext.getSpeed() > 0) {
                        speed = _runContext.getSpeed();
                    }
                    distance = (float) (_downloadInterval * speed);
                }

                if (_downloadDistance <= _runContext.getmTour().getDistance()) {
                    RunRouteInternal.PointResult result = RunRouteInternal.findPoint(tour, _downloadDistance + distance);

                    if (result != null) {
                        double angle = 0;

                        if (result.getNextPoint() != null) {
                            angle = AMapServicesUtil.getHeading(result.getTargetPoint(), result.getNextPoint());
                        }

                        // A NaN heading is logged and the point is skipped by advancing the
                        // distance anyway, so the step cannot stick on the same spot.
                        if (Double.isNaN(angle)) {
                            _downloadDistance = _downloadDistance + distance;
                            OtzLog.e("DownloadItem ERROR", String.format("%s %s %f", result.getTargetPoint().toString(), result.getNextPoint() != null ? result.getNextPoint().toString() : "null", angle));
                        } else {
                            StreetImageBuffer.DownloadItem di =
                                    new StreetImageBuffer.DownloadItem(result.getTargetPoint(), angle);

                            // Distance advances only when the buffer accepts the item, so a
                            // refused push is retried at the same point on the next tick.
                            if (buffer.push(di)) {
                                _downloadDistance = _downloadDistance + distance;
                            }

                        }

                    }
                }
            }

            ret = true;

        }
        return ret;

    }

}
