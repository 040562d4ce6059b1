/*
 * Walks a chain of street panoramas along the run route and feeds consecutive pairs of them into a
 * StreetImageBuffer. start() creates a Handler on the calling thread. The linker and meta
 * callbacks only post messages to that Handler, so every state change runs in handleMessage. The
 * status moves from READY to INITIAL, where the first query is made from a map point. It then
 * passes through META, where an optional meta lookup resolves the first id, and reaches RUNNING.
 * In RUNNING each answer is buffered, a next link near the route is chosen and queried, and this
 * repeats until routeDistance reaches _distance.
 */
package com.bravenix.xrun.street;

import android.os.Handler;
import android.os.Message;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.map.AMapServicesUtil;
import com.bravenix.xrun.map.MixRunRoute;
import com.bravenix.xrun.map.RunRouteInternal;
import com.bravenix.xrun.utils.RotateQueue;

import java.util.List;

public class StreetLinkPrepare implements LinkerResult, MetaResult
{
    /**
     * Carries the start point and its offset along the route through the EVENT_INITIAL message's
     * obj.
     */
    class InitialMessage
    {
        public LatLng point;
        public float distance;

        public InitialMessage(LatLng p, float f)
        {
            point = p;
            distance = f;
        }
    }
    
    /**
     * Values of _status; it is READY before run() and again after EVENT_STOP.
     */
    private final int READY = 0;
	private final int INITIAL = 1;
	private final int META = 2;
	private final int RUNNING = 3;

    /**
     * Message codes for mainHandler; the public callbacks only post these, so the work they
     * trigger runs on the handler's thread.
     */
    private final int EVENT_INITIAL = 0;
    private final int EVENT_NEXT = 1;
    private final int EVENT_LINK_RESULT = 2;
    private final int EVENT_META_RESULT = 3;
    private final int EVENT_STOP = 4;
    private final int EVENT_PUSH = 5;

    private Handler mainHandler;

    private StreetImageBuffer _buffer;
    private Linker _linker;
    private MixRunRoute _runContext;

    /**
     * Target length: preparation stops scheduling queries once routeDistance is no longer below
     * it.
     */
    private double _distance;
    private int _status;
    private StreetImageBuffer.Type _type;
	/**
	 * Holds pano ids queried by _next; selectLinks skips any link already in it, so the walk does
	 * not return to a recent panorama.
	 */
	private RotateQueue _dupQueue;
    
    /**
     * True while a linker query is outstanding; _initial ignores a second start while it is set.
     */
    private boolean _isLinkDownloading = false;
    private String currentPanoId;
	private PanoItem currentItem;
	private PanoItem	previousItem;

    /**
     * routeDistance is the position along the tour that the chain has reached, and previousPoint
     * is the route point matching it. realDistance is the last step length, kept only for logging.
     */
    private double totaldistance = 0.0;
    private double routeDistance = 0.0;
    private RunRouteInternal.PointResult previousPoint = null;
    private float mInitialDistance;

	/**
	 * Counts buffered pairs only to log the first two.
	 */
	private int _pushCount = 0;
    private double realDistance = 0.0;

    /**
     * When _meta is set, the first panorama's id is resolved through it, with metaCount limiting
     * it to three answers.
     */
    private GoogleMeta _meta;
    private int metaCount = 0; 
	private String metaPanoId;

    /**
     * Without a route context the target length is 500.
     */
    public StreetLinkPrepare(MixRunRoute runContext, StreetImageBuffer buffer, StreetImageBuffer.Type type)
    {
        // Google type gets a GoogleLinker and any other type a QQLinker, both reporting back
        // through this object's LinkerResult methods.
        _runContext = runContext;
        if (_runContext != null) {
            _distance = _runContext.getmTour().getDistance();
        } else {
            _distance = 500;
        }

		_dupQueue = new RotateQueue(10);

        _buffer = buffer;
        _status = READY;
        _type = type;

        if (_type == StreetImageBuffer.Type.GOOGLE)
            _linker = new GoogleLinker(this);
        else
            _linker = new QQLinker(this);
    }

    /**
     * run() must come first because it creates mainHandler; the no-argument Handler binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    public void start(LatLng point, float distance)
    {
        run();

        Message msg = new Message();
        msg.what = EVENT_INITIAL;
        InitialMessage im =new InitialMessage(point, distance);
        msg.obj = im;
        mainHandler.sendMessage(msg);
    }

    /**
     * Only resets the status on the handler thread; the query already in flight still completes,
     * but _nextResult ignores answers when not INITIAL or RUNNING, so the chain stops there.
     */
    public void stop()
    {
        mainHandler.sendEmptyMessage(EVENT_STOP);             
    }

    private void run()
    {
        // From any other status this does nothing, so a repeated start reuses the existing handler
        // and status.
        if (_status == READY) {
            OtzLog.d("RunRoute", "prepare start");

            mainHandler = new android.os.Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case EVENT_INITIAL: {
                        InitialMessage point = (InitialMessage)msg.obj;
                        _initial(point.point, point.distance);
                    }
                    break;
                    case EVENT_NEXT:
                    _next();
                    break;
                    case EVENT_LINK_RESULT:
                    _nextResult((PanoItem)msg.obj);
                    break;
                    case EVENT_META_RESULT:
					_metaResult((String)msg.obj);
					break;
                    case EVENT_STOP:
                    _status = READY;
                    break;
                    case EVENT_PUSH:
                    _push(false, false);
                    break;
                    }

                }
            };

            _status = INITIAL;        }
    }

    /**
     * The distance given with the point is its offset along the route; it is added to
     * routeDistance only when the first answer arrives.
     */
    private void _initial(LatLng point, float distance)
    {
        if (_status == INITIAL && !_isLinkDownloading) {
            OtzLog.d("prepare initial2", point.toString());
            mInitialDistance = distance;
            _isLinkDownloading = true;
            _linker.query(point);
        }
    }

    /**
     * Moves the current panorama to previousItem so the next answer can be paired with it, and
     * records the queried id for duplicate checks.
     */
    private void _next()
    {
        if (currentItem != null) {
			previousItem = currentItem;
        }

        _isLinkDownloading = true;
        _dupQueue.add(currentPanoId);
		_linker.query(currentPanoId);
    }

    private void next(int delay)
    {
        mainHandler.sendEmptyMessageDelayed(EVENT_NEXT, delay);
    }
    
    private void _nextResult(PanoItem item)
    {
        // A null item is a linker fault posted by fault().
        _isLinkDownloading = false;
        if (item != null) {
            // The first successful answer from the start point accounts for the initial offset
            // along the route.
            if (_status == INITIAL) {
                _status = META;
                routeDistance = routeDistance + mInitialDistance;
				totaldistance = totaldistance + mInitialDistance;

				if (_meta != null) {
					metaPanoId = item.panoId;
					_meta.query(metaPanoId);
				} else {
					_status = RUNNING;
					currentPanoId = item.panoId;
                    currentItem = item;
					_push(true, true);
				}
            } else if (_status == RUNNING) {
                currentItem = item;
				_push(true, false);
            }
        } else {
            // Faults in INITIAL leave the status unchanged, so a new start() can query again.
            if (_status == RUNNING) {
                OtzLog.e("link error", "fetch link error");
                
                // A null currentPanoId means the failed query was by point, so step 10 further
                // along the route and try there. For example, routeDistance 120 queries the route
                // point at 130. Otherwise retry the same pano id after one second.
                if (currentPanoId == null) {
                    routeDistance += 10;
                    realDistance = 10;
                    previousPoint = RunRouteInternal.findPoint(_runContext.getmTour(), (float)routeDistance);
                    _isLinkDownloading = true;

                    _linker.query(previousPoint.getTargetPoint());
                } else {
                    next(1000);
                }
            }
        }
    }

    /**
     * Chooses, among the panorama's links, the one lying nearest to the next 300 of the route from
     * previousPoint. Links more than 30 from the panorama's position, or already in _dupQueue, are
     * skipped. Each remaining link is measured against every route segment, and the overall
     * minimum wins if it is under 30. Returns null when no link qualifies.
     */
    private String selectLinks(PanoItem pano, boolean real_push){
		String panoId = pano.panoId;
		LinkItem[] links = pano.links;
		LatLng target = pano.target;

        String link = null;

        if (links != null) {
			// Lazily places the search start on the route at routeDistance.
			if (previousPoint == null) {
				OtzLog.d("link prepare", String.valueOf(routeDistance));
				previousPoint = RunRouteInternal.findPoint(_runContext.getmTour(), (float)routeDistance);
			}

			List<RunRouteInternal.PointResult> points = RunRouteInternal.getPoints(_runContext.getmTour(), previousPoint, 300);
                
			// 确定直线长度
			Line l;
			// One segment per pair of consecutive points; with a single point there are no
			// segments and no link can be selected.
			Line[] lines = new Line[points.size() - 1];

			OtzLog.d("link point", previousPoint.toString());

			for (int i = 1; i < points.size(); i ++) {
                l = Line.makeLine(points.get(i-1).getTargetPoint(), points.get(i).getTargetPoint());
                lines[i-1] = l;
            }

            LinkItem litem;
            double d;
			Line.MinResult minResult;
			Line.MinResult select = null;
			LinkItem selectLink = null;
			boolean intersection = false;
			boolean sub_intersec = false;
			int lineIndex = 0;

			OtzLog.d("link panoid", pano.panoId);

            for(int i = 0; i < links.length; i++){
                litem = links[i];
                d = AMapUtils.calculateLineDistance(target, litem.target);

				if (d > 30.f) { 
					continue;
				}

				if (_dupQueue.isExist(litem.link))
					continue;

				OtzLog.d("link sub", String.format("%f %s %s", links[i].heading, links[i].link, links[i].target.toString()));

				// The intersection flags are only logged and do not affect the choice.
				sub_intersec = false;
				for (int j = 0; j < lines.length; j ++) {
					l  = lines[j];
					if (l == null)
						continue;

					minResult = l.getMinDistance(litem.target);
					sub_intersec = l.isIntersection();
					if (sub_intersec)
						intersection = true;

					// Tracks the smallest distance over all links and segments, together with the
					// segment index where it occurred.
					if (select == null) {
						select = minResult;
						lineIndex = j;
						selectLink = litem;
					} else if (minResult.minDistance < select.minDistance) {
						select = minResult;
						lineIndex = j;
						selectLink = litem;
					}
				}
            }

			if (select != null && select.minDistance < 30.0) {
				link = selectLink.link;

				OtzLog.d("heading result", link);

				// Only when the buffer really accepted the pair does the route position advance.
				// previousPoint becomes the winning segment's start point, with its target moved
				// to the projected point. For example, routeDistance 200 recomputed as 212 gives
				// realDistance 12.
				if (real_push) {
					previousPoint = points.get(lineIndex);
					previousPoint.setTargetPoint(select.intersection);

					double routeDistance2 = RunRouteInternal.getDistance(_runContext.getmTour(),previousPoint);
					realDistance = routeDistance2 - routeDistance;
					routeDistance = routeDistance2;
				}

				String text = String.format("%s:%s %f %s",
						select.toString(),selectLink.target.toString(), routeDistance, String.valueOf(intersection));
				
				OtzLog.d("link result", text);
			} else if (select != null) {
				OtzLog.d("link failure", String.format("%f %s", select.minDistance, String.valueOf(intersection)));
			} else {
                OtzLog.d("link failure2", "null");
            }

        } else 
            link = null;

        return link;
    }
    
    /**
     * Buffers the previous panorama with its heading and distance toward the current one, then
     * picks the next link. If the buffer refuses the item, the same pair is retried after one
     * second through EVENT_PUSH, unless this is the first push.
     */
    private void _push(boolean newItem, boolean first)
    {
		boolean is_push = true;
        boolean real_push = false;

        // On the first panorama there is nothing to pair, so is_push stays true and control goes
        // straight to link selection.
        if (previousItem != null){
			// 计算距离
			double heading = AMapServicesUtil.getHeading(previousItem.target, currentItem.target);
            double d = AMapUtils.calculateLineDistance(previousItem.target, currentItem.target);

            // A NaN heading skips buffering this pair, but the chain still continues.
            if (Double.isNaN(heading)) {
                OtzLog.e("invalid heading", String.format("%s %s", previousItem.panoId, currentItem.panoId));
				is_push = true;
			} else {

                _pushCount ++;
                if (_pushCount == 1) {
                    OtzLog.d("RunRoute", "prepare 1");
                }
                if (_pushCount == 2) {
                    OtzLog.d("RunRoute", "prepare ok");
                }
				StreetImageBuffer.DownloadItem di = new StreetImageBuffer.DownloadItem(previousItem.panoId, heading, d, previousItem.centerHeading, previousItem.target);

				// Without a buffer, real_push stays false, so selectLinks does not move the route
				// position.
				if (_buffer != null){
					is_push = _buffer.push(di);
                    real_push = is_push;
                }

				if (is_push) {
                    if (d > 20.f) {
                        OtzLog.e("distance compare", String.format("%f %f", d, realDistance));
                    } else {
                        OtzLog.d("distance compare", String.format("%f %f", d, realDistance));
                    }

					OtzLog.d(
							"buffer",
							String.format("%s %s %f %f %f", previousItem.panoId,
									currentItem.panoId, heading, d,
									previousItem.centerHeading));
				}
            }
		}

		if (!is_push && !first) {
			push(1000);
		} else {
			String link = selectLinks(currentItem, real_push);
			
			OtzLog.d("distance", String.format("%f %f %f %f", _runContext.getmTour().getDistance(), routeDistance, totaldistance, _distance)); 

			if (routeDistance < _distance) {
				// No usable link: jump 10 along the route and query by point. currentPanoId is set
				// to null so that a fault takes the point-stepping branch. currentItem becomes
				// previousItem so the answer is paired with it.
				if (link == null) {
					routeDistance += 10;
                    realDistance = 10;

					previousPoint = RunRouteInternal.findPoint(
							_runContext.getmTour(), (float) routeDistance);
					OtzLog.e(
							"next point",
							String.format("use point %s",
									previousPoint.getTargetPoint().toString()));
					_isLinkDownloading = true;

                    if (currentItem != null) {
                        previousItem = currentItem;
                    }
					currentPanoId = null;
					_linker.query(previousPoint.getTargetPoint());
				} else {
					// next(0) posts EVENT_NEXT, whose _next queries this link id.
					currentPanoId = link;

					next(0);
				}

			} else {
				OtzLog.i("LinkPrepare", "finished");
			}
		}
    }

	private void push(int delay){
		mainHandler.sendEmptyMessageDelayed(EVENT_PUSH, delay);
	}

	/**
	 * Each answer counts toward three. A returned id is followed at once, the first two failures
	 * re-query, and the third falls back to the linker's own id. For example, null, null, null
	 * ends with metaCount 3 and uses metaPanoId.
	 */
	private void _metaResult(String panoId){
		metaCount ++;
		if (panoId != null) {
			currentPanoId = panoId;
		
			_status = RUNNING;
			next(0);
		} else if (metaCount < 3) {
			_meta.query(metaPanoId);
		} else {
			currentPanoId = metaPanoId;
			
			_status = RUNNING;
			next(0);
		}
	}

    /**
     * Wraps the linker answer in a PanoItem and posts it; fault() posts the same code with a null
     * obj, which _nextResult treats as failure.
     */
    public void result(String panoId, LinkItem[] links, LatLng target, double centerHeading)
    {
        Message msg = new Message();
        msg.what = EVENT_LINK_RESULT;
        msg.obj = new PanoItem(panoId, links, target, centerHeading);
        mainHandler.sendMessage(msg);
    }
    
    public void fault() {
        Message msg = new Message();
        msg.what = EVENT_LINK_RESULT;
        mainHandler.sendMessage(msg);
    }

	 /**
	  * A null panoId, as from metaFault(), takes the retry branch of _metaResult.
	  */
	 public void metaResult(String panoId) {
        Message msg = new Message();
        msg.what = EVENT_META_RESULT;
	    msg.obj = panoId;
        mainHandler.sendMessage(msg);
	}
    
    public void metaFault() {
        Message msg = new Message();
            msg.what = EVENT_META_RESULT;
        mainHandler.sendMessage(msg);
	}

	/**
	 * One panorama: its id, its neighbour links, its position and its center heading.
	 */
	public static class PanoItem {
		public String panoId;
		public LinkItem[] links;
		public LatLng target;
		public double centerHeading;

		public PanoItem(String panoId, LinkItem[] links, LatLng target,
				double centerHeading) {
			this.panoId = panoId;
			this.links = links;
			this.target = target;
			this.centerHeading = centerHeading;
		}
	}

}
