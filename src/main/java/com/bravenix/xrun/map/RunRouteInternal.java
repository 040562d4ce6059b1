/*
 * Moves a simulated runner along a route at a set speed in metres per second, driven by Handler
 * message 0. start() opens a WorkUnit at the tour's latest distance and posts the first message.
 * Each handleMessage adds speed times elapsed seconds to currentDistance, maps that distance to a
 * route point with findPoint, hands the lines and the point to the subclass, and reposts itself
 * after getInterval(). stop and finish fill in the WorkUnit and add it to the tour unless the mode
 * is OFFLINE_CACHE. OFFLINE_CACHE keeps each computed point in runningHistory, and OFFLINE_RUNNING
 * replays them by cursor.
 */
package com.bravenix.xrun.map;

import android.os.Handler;
import android.os.Message;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 按设定速度沿路线推进运动的基类，通过Handler定时刷新当前位置。
 */
public abstract class RunRouteInternal extends Handler {

	/**
	 * Modes choose how handleMessage gets each point: computed from distance, computed and also
	 * stored in runningHistory, or read back from runningHistory.
	 */
	public static final int NORMAL_RUNNING = 0;
	public static final int OFFLINE_CACHE = 1;
	public static final int OFFLINE_RUNNING = 2;

	/**
	 * Metres along the whole tour, not just this session; the session's own distance is
	 * currentDistance minus startDistance.
	 */
	protected float currentDistance;
	protected LatLng currentPoint;
	private double mSpeed = 0d;
	protected Tour mTour;
	/**
	 * Time of the previous tick in ms; zero means the next tick only stamps the time and moves
	 * nothing.
	 */
	private long lastTime;
	private float mInstance;
	/**
	 * Set only by start and cloneFrom, not by resume, so elapsed time, cost and speed include
	 * paused time.
	 */
	private long beginTime;

	private WorkUnit mWUnit;
	private float startDistance;
	protected Status status = Status.READY;
	protected int runningMode = NORMAL_RUNNING;
	protected double cost;
	private int weight = 60;
	protected List<PointResult> runningHistory = new ArrayList<PointResult>();

	private PositionRecoder mPositionRecorder;

	/**
	 * Point for startDistance, looked up once on the first tick after start; it stays null when
	 * startDistance is zero.
	 */
	private PointResult mStart = null;
	/**
	 * Index into runningHistory for OFFLINE_RUNNING; advanced at the end of handleMessage except
	 * on the zero-speed and tour-end returns.
	 */
	private int cursor = 0;

	public static enum Status {
		READY, RUNNING, PAUSE, RESUME, STOPPED, FINISH;
	}

	/**
	 * Makes a resumed tour continue from its latest recorded distance; does nothing if the map is
	 * invalid.
	 */
	protected void init() {
		if (mTour.isValidMap()) {
			this.startDistance = mTour.getLatestWU();
			this.currentDistance = mTour.getLatestWU();
		}
	}

	/**
	 * Returns -1 for an invalid map, 1 if the status is not READY, otherwise 0. lastTime is not
	 * set here, so if it is zero the first tick only records the time.
	 */
	public int start() {

		int result = 0;

		if (mTour.isValidMap() == false)
			return -1;
		if (status != Status.READY)
			return 1;

		mInstance = mTour.getDistance();
		mWUnit = new WorkUnit();

		mWUnit.setStart(mTour.getLatestWU());
		mWUnit.setStartTime(System.currentTimeMillis());
		mWUnit.setCost(cost);
		startDistance = mTour.getLatestWU();
		currentDistance = mTour.getLatestWU();
		mWUnit.setSpeed(mSpeed);
		beginTime = System.currentTimeMillis();

		status = Status.RUNNING;

		sendEmptyMessage(0);
		started();

		return result;
	}

	/**
	 * 停止运动
	 */
	public void stop() {
		// Pending ticks are removed first so none can move the runner after the work unit is
		// closed.
		removeMessages(0);
		// makeWorkUnit must run before clear(), because clear zeroes currentDistance, which the
		// unit's end, distance and speed are read from.
		makeWorkUnit();
		status = Status.STOPPED;
		clear();

		// In OFFLINE_CACHE mode the run is only being cached, so its unit is not added to the
		// tour.
		if (runningMode != OFFLINE_CACHE) {
			mTour.addWorkUnit(mWUnit);
		}
		stopped();
	}

	/**
	 * 停止运动，并记录街景文件
	 */
	public void stop(String fileName) {
		removeMessages(0);
		makeWorkUnit();
		// The street view file name is set after makeWorkUnit has filled in the rest of the unit.
		mWUnit.setStreetView(fileName);
		status = Status.STOPPED;
		clear();

		if (runningMode != OFFLINE_CACHE) {
			mTour.addWorkUnit(mWUnit);
		}
		stopped();
	}

	/**
	 * 生成本次运动的WorkUnit。
	 */
	private void makeWorkUnit() {
		// The route drawn into the unit runs from the point at startDistance to the point at
		// currentDistance.
		PointResult pr_start = RunRouteInternal.findPoint(mTour, startDistance);
		PointResult pr_end = RunRouteInternal.findPoint(mTour, currentDistance);
		List<LatLng> points = getPoints(mTour, pr_end, pr_start);
		if (mWUnit != null) {
			mWUnit.setEnd(currentDistance);
			mWUnit.setEndTime(System.currentTimeMillis());
			mWUnit.setDuration((int) ((System.currentTimeMillis() - beginTime) / 1000));
			mWUnit.setDistance(currentDistance - startDistance);
			mWUnit.addFriends(mPositionRecorder.getAllMeetPersons());
			mWUnit.setCost(cost);
			mWUnit.setPoints(points);
			// Average speed over whole seconds, e.g. 1200 m in 400 s gives 3 m/s; under one second
			// gives 0.
			float speed = mWUnit.getDuration() > 0 ? (currentDistance - startDistance) / mWUnit.getDuration() : 0f;
			mWUnit.setSpeed(speed);
		}
	}

	/**
	 * Unlike stop, pending ticks are not removed and clear() is not called, so currentDistance
	 * keeps its value.
	 */
	public void finish() {
		makeWorkUnit();
		if (runningMode != OFFLINE_CACHE) {
			mTour.addWorkUnit(mWUnit);
		}
		status = Status.FINISH;
		stopped();
	}

	/**
	 * 暂停运动路线记录
	 */
	public void pause() {
		// Pending ticks are always removed, but the status changes only from RUNNING.
		removeMessages(0);
		if (status == Status.RUNNING)
			status = Status.PAUSE;
	}

	/**
	 * 设置状态
	 * 
	 * @param status
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * 从暂停状态返回，恢复运动路线的记录
	 */
	public void resume() {
		if (status == Status.PAUSE) {
			OtzLog.i("resule", String.valueOf(currentDistance));
			status = Status.RUNNING;
			// Restarting the clock here keeps the paused interval from turning into distance on
			// the next tick.
			lastTime = System.currentTimeMillis();
			sendEmptyMessage(0);
		}
	}

	public void clear() {
		// With lastTime zero the next tick after a new start only records the time.
		mInstance = 0;
		currentDistance = 0;
		lastTime = 0;
	}

	/**
	 * 注意：速度单位为：米/秒
	 * 
	 * @param v_mps
	 */
	public void setSpeed(double v_mps) {
		this.mSpeed = v_mps;
	}

	/**
	 * 返回速度，单位为米/秒
	 * 
	 * @return 速度数值
	 */
	public double getSpeed() {
		return mSpeed;
	}

	public float getmInstance() {
		return mInstance;
	}

	public LatLng getCurrentPoint() {
		return currentPoint;
	}

	public long getLastTime() {
		return lastTime;
	}

	public Status getStatus() {
		return status;
	}

	public Tour getmTour() {
		return mTour;
	}

	public void setmTour(Tour mTour) {
		this.mTour = mTour;
	}

	public float getCurrentDistance() {
		return currentDistance;
	}

	/**
	 * Delay in ms between ticks, as passed to sendEmptyMessageDelayed.
	 */
	public abstract int getInterval();

	/**
	 * Receives the current point, a distance and the elapsed time in ms; on non-final ticks
	 * returning false stops further ticks.
	 */
	public abstract boolean point(PointResult pr, float distance, long ms);

	public abstract void line(LatLng s, LatLng e);

	/**
	 * Receives the path from the session start to the current point, and the path from the route
	 * start to the session start (null when there is no session start point).
	 */
	public abstract void line(List<LatLng> l, List<LatLng> runnedPoints);

	public abstract void loop();

	public abstract void started();

	public abstract void stopped();

	/**
	 * 给定此距离查找其对应的点。
	 */
	public static PointResult findPoint(Tour t, float distance) {
		PointResult rs = null;

		// Exactly zero skips the walk and returns the first three route points with all indices 0.
		if (distance == 0) {
			List<LatLonPoint> original = t.getAllPoints();
			rs = new PointResult(0, 0, 0, original.size() > 0 ? AMapServicesUtil.convertToLatLng(original.get(0)) : null,
					original.size() > 1 ? AMapServicesUtil.convertToLatLng(original.get(1)) : null,
					original.size() > 2 ? AMapServicesUtil.convertToLatLng(original.get(2)) : null, false);
		} else {
			int pIndex = 0;
			int sIndex = 0;
			int pointIndex = 0;
			LatLng result = null;
			LatLng thirdPoint = null;
			LatLng nextPoint = null;
			boolean isCenter = false;
			float previousPathDistance = 0;

			for (int i = 0; i < t.getPathes().size(); i++) {

				if (t.getPathes().get(i).getDistance() + previousPathDistance > distance) {
					pIndex = i;

					float prev_dpstep = 0;
					DrivePath p = t.getPathes().get(i);
					for (int ii = 0; ii < p.getSteps().size(); ii++) {
						if (p.getSteps().get(ii).getDistance() + prev_dpstep + previousPathDistance > distance) {
							sIndex = ii;
							DriveStep step = p.getSteps().get(ii);
							float prev_dpoint = 0;
							float staticDistance = 0;
							for (int iii = 1; iii < step.getPolyline().size(); iii++) {
								float cpdistance;
								LatLng start = AMapServicesUtil.convertToLatLng(step.getPolyline().get(iii - 1));
								LatLng end = AMapServicesUtil.convertToLatLng(step.getPolyline().get(iii));
								cpdistance = AMapUtils.calculateLineDistance(start, end);
								staticDistance += cpdistance;
								// prev_dpoint is the length up to this segment's start, so s is
								// the offset into it: with 500 m of earlier paths, 200 m of
								// earlier steps, 80 m of earlier segments and distance 810, s is
								// 30, and a 60 m segment gives factor 0.5.
								if (previousPathDistance + prev_dpstep + staticDistance > distance) {
									pointIndex = iii - 1;

									float s = distance - previousPathDistance - prev_dpstep - prev_dpoint;
									float factor = s / cpdistance;
									result = new LatLng((end.latitude - start.latitude) * factor + start.latitude, (end.longitude - start.longitude) * factor + start.longitude);
									nextPoint = end;
									if (iii + 1 < step.getPolyline().size()) {
										thirdPoint = AMapServicesUtil.convertToLatLng(step.getPolyline().get(iii + 1));
									}
									isCenter = true;
									break;
								}
								prev_dpoint = staticDistance;
							}
							// When the hit segment was the step's last, the third point falls back
							// to the first point of the next step.
							if (thirdPoint == null) {
								if (ii + 1 < p.getSteps().size()) {
									thirdPoint = AMapServicesUtil.convertToLatLng(p.getSteps().get(ii + 1).getPolyline().get(0));
								}
							}
							// The step's reported distance can exceed the sum of its segment
							// lengths; then the point snaps to the step's last vertex and the next
							// point is the second vertex of the following step or path.
							if (result == null) {
								pointIndex = step.getPolyline().size() - 1;
								result = AMapServicesUtil.convertToLatLng(step.getPolyline().get(step.getPolyline().size() - 1));
								LatLonPoint ppp = null;
								if (ii < p.getSteps().size() - 1) {
									ppp = p.getSteps().get(ii + 1).getPolyline().get(1);
								} else {
									if (i < t.getPathes().size() - 1) {
										ppp = t.getPathes().get(i + 1).getSteps().get(0).getPolyline().get(1);
									}
								}
								nextPoint = AMapServicesUtil.convertToLatLng(ppp);
							}
							break;
						}
						prev_dpstep += p.getSteps().get(ii).getDistance();
					}
					// If still no third point, it comes from the first point of the next path.
					if (thirdPoint == null) {
						if (i + 1 < t.getPathes().size()) {
							LatLonPoint ppp = t.getPathes().get(i + 1).getSteps().get(0).getPolyline().get(0);
							thirdPoint = AMapServicesUtil.convertToLatLng(ppp);
						}
					}
					break;
				} else {
					// Reached only on the last path when the total never exceeded distance,
					// including distance exactly equal to the total.
					if (i == t.getPathes().size() - 1) {
						pIndex = t.getPathes().size() - 1;
						DrivePath p = t.getPathes().get(pIndex);
						List<DriveStep> lds = p.getSteps();
						sIndex = lds.size() - 1;
						DriveStep ds = lds.get(sIndex);
						List<LatLonPoint> ll = ds.getPolyline();
						pointIndex = ll.size() - 1;
						result = AMapServicesUtil.convertToLatLng(t.getEndPoint());
					}
				}
				previousPathDistance += t.getPathes().get(i).getDistance();
			}
			if (result != null) {
				rs = new PointResult(pIndex, sIndex, pointIndex, result, nextPoint, thirdPoint, isCenter);
			}
		}

		return rs;
	}

	/**
	 * 计算从路线起点到指定点的距离
	 */
	public static double getDistance(Tour t, PointResult p) {

		// Inverse of findPoint: sums whole earlier paths, earlier steps of its path, segments up
		// to pointIndex, then the straight line to the target. Step and path lengths come from the
		// route data, so the result can differ from the distance given to findPoint. Returns 0 for
		// null p or an invalid map.
		double d = 0;
		if (p != null && t.isValidMap()) {

			int pIndex = p.getPathIndex();
			int sIndex = p.getStepIndex();
			int ptIndex = p.getPointIndex();

			int a = 0;
			while (a < pIndex) {
				d += t.getPathes().get(a).getDistance();
				a += 1;
			}

			List<DriveStep> steps = t.getPathes().get(pIndex).getSteps();

			a = 0;
			while (a < sIndex) {
				d += steps.get(a).getDistance();
				a += 1;
			}

			List<LatLonPoint> points = t.getPathes().get(pIndex).getSteps().get(sIndex).getPolyline();
			a = 0;
			LatLng last = AMapServicesUtil.convertToLatLng(points.get(a));
			while (a < ptIndex) {
				a += 1;
				LatLng current = AMapServicesUtil.convertToLatLng(points.get(a));
				d += AMapUtils.calculateLineDistance(last, current);
				last = current;
			}

			d += AMapUtils.calculateLineDistance(last, p.getTargetPoint());

		}

		return d;
	}

	/**
	 * 
	 * @param distance
	 *            the distance to move from current position
	 */
	public static List<PointResult> getPoints(Tour t, PointResult from, double distance) {
		List<PointResult> r = null;

		if (!t.isValidMap()) {
			return r;
		}

		if (distance == 0) {
			return r;
		}

		r = new ArrayList<PointResult>();
		if (from != null) {
			r.add(from);
		}
		int pIndex = from != null ? from.getPathIndex() : 0;
		int sIndex = from != null ? from.getStepIndex() : 0;
		int ptIndex = from != null ? from.getPointIndex() : 0;
		double tmpDistance = 0;
		LatLng previous = from.getTargetPoint();
		for (int i = pIndex; i < t.getPathes().size(); i++) {
			int sMaxIndex = t.getPathes().get(i).getSteps().size();
			for (int j = i == pIndex ? sIndex : 0; j < sMaxIndex; j++) {
				List<LatLonPoint> pList = t.getPathes().get(i).getSteps().get(j).getPolyline();
				int pMaxIndex = pList.size();
				for (int k = (i == pIndex && j == sIndex ? ptIndex : 0) + 1; k < pMaxIndex; k++) {
					LatLng pt = AMapServicesUtil.convertToLatLng(pList.get(k));
					float dis = AMapUtils.calculateLineDistance(previous, pt);
					if (dis > 0) {
						tmpDistance += dis;
						r.add(new PointResult(i, j, k, pt, null, null, false));
						previous = pt;
					}
					if (tmpDistance >= distance) {
						break;
					}
				}
				if (tmpDistance >= distance) {
					break;
				}
			}
			if (tmpDistance >= distance) {
				break;
			}
		}

		return r;
	}

	/**
	 * Lists vertices from fromPoint's vertex up to pr's vertex, then pr's exact target; a null
	 * fromPoint starts at the route's first vertex. Returns null for an invalid map or null pr.
	 */
	public static List<LatLng> getPoints(Tour t, PointResult pr, PointResult fromPoint) {
		List<LatLng> list = null;

		if (!t.isValidMap()) {
			return list;
		}

		if (pr == null) {
			return list;
		}
		list = new ArrayList<LatLng>();

		int pIndex = fromPoint != null ? fromPoint.getPathIndex() : 0;
		int sIndex = fromPoint != null ? fromPoint.getStepIndex() : 0;
		int ptIndex = fromPoint != null ? fromPoint.getPointIndex() : 0;

		// Whole paths before pr's path are listed first; the first of them starts at fromPoint's
		// step and vertex.
		for (int i = pIndex; i < pr.getPathIndex(); i++) {
			for (int j = i == pIndex ? sIndex : 0; j < t.getPathes().get(i).getSteps().size(); j++) {
				for (int k = i == pIndex && j == sIndex ? ptIndex : 0; k < t.getPathes().get(i).getSteps().get(j).getPolyline().size(); k++) {
					list.add(AMapServicesUtil.convertToLatLng(t.getPathes().get(i).getSteps().get(j).getPolyline().get(k)));
				}
			}
		}
		// When both lie in the same path, steps before fromPoint's step are skipped and its own
		// step starts at fromPoint's vertex; otherwise pr's path starts at step 0.
		boolean isPreviousPath = (fromPoint != null && pr.getPathIndex() == fromPoint.getPathIndex()) ? true : false;
		DrivePath currentPath = t.getPathes().get(pr.getPathIndex());
		for (int i = isPreviousPath ? sIndex : 0; i < currentPath.getSteps().size(); i++) {
			if (i < pr.getStepIndex()) {
				for (int k = isPreviousPath && i == sIndex ? ptIndex : 0; k < currentPath.getSteps().get(i).getPolyline().size(); k++) {
					list.add(AMapServicesUtil.convertToLatLng(currentPath.getSteps().get(i).getPolyline().get(k)));
				}
			} else if (i == pr.getStepIndex()) {
				for (int k = isPreviousPath && i == sIndex ? ptIndex : 0; k < pr.getPointIndex() + 1; k++) {
					list.add(AMapServicesUtil.convertToLatLng(currentPath.getSteps().get(i).getPolyline().get(k)));
				}
			} else {
				break;
			}
		}
		list.add(pr.getTargetPoint());
		// The first vertex added is the start of fromPoint's segment, behind its interpolated
		// target; swapping it makes the line begin exactly at fromPoint.
		if (fromPoint != null && list.size() > 0) {
			list.remove(0);
			list.add(0, fromPoint.getTargetPoint());
		}

		return list;
	}

	public void recordPosition() {

		Long current = System.currentTimeMillis();

		// Commits at most once per recorder interval and never while locked; with no recorder
		// nothing is recorded.
		if (mPositionRecorder != null && !mPositionRecorder.isLock() && current - mPositionRecorder.getLastRecordTime() > mPositionRecorder.getRecoderInterval()) {
			mPositionRecorder.setCurrentPoint(currentPoint);
			mPositionRecorder.setLastRecordTime(current);

			mPositionRecorder.commitPosition();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Becomes false only when point() asks to stop on a non-final tick.
		boolean nextTrigger = true;
		if (lastTime == 0) {
			lastTime = System.currentTimeMillis();
		} else {
			// At zero speed lastTime moves on, so time standing still adds nothing.
			if (mSpeed == 0) {
				// The tick is rescheduled here with no move and no cursor step.
				lastTime = System.currentTimeMillis();
				sendEmptyMessageDelayed(0, getInterval());
				return;
			}
			// Elapsed seconds since the last tick; at 3 m/s, 1500 ms adds 4.5 m.
			float s = (System.currentTimeMillis() - lastTime) / 1000f;
			float t = (float) (mSpeed * s);

			currentDistance += t;

			PointResult pr = null;
			switch (runningMode) {
			case NORMAL_RUNNING:
				pr = RunRouteInternal.findPoint(mTour, currentDistance);
				break;
			case OFFLINE_CACHE:
				pr = RunRouteInternal.findPoint(mTour, currentDistance);
				runningHistory.add(pr);
				break;
			case OFFLINE_RUNNING:
				// Replay overrides the speed-based distance with the stored one; past the end of
				// the history pr stays null and currentDistance keeps the increment.
				if (cursor < runningHistory.size()) {
					pr = runningHistory.get(cursor);
					currentDistance = pr.getDistance();
				}
				break;
			}

			lastTime = System.currentTimeMillis();

			// 画起始点到当前点的线
			if (startDistance != 0 && mStart == null) {
				mStart = RunRouteInternal.findPoint(mTour, startDistance);
			}

			if (pr != null) {
				// In OFFLINE_CACHE the same object was just added to runningHistory, so this
				// stamps the distance OFFLINE_RUNNING reads back.
				pr.setDistance(currentDistance);
				currentPoint = pr.getTargetPoint();
				// With mStart null this is null and the current line starts at the route's first
				// vertex.
				List<LatLng> runnedPoints = getPoints(mTour, mStart, null);
				List<LatLng> points = RunRouteInternal.getPoints(mTour, pr, mStart);
				if (points != null) {
					line(points, runnedPoints);
				}
			}

			// Whole seconds since start; point() gets it back in ms.
			int tm = (int) ((System.currentTimeMillis() - beginTime) / 1000);

			// At or past the tour's length point() gets the total distance rather than the
			// session's, and no further tick is scheduled.
			if (currentDistance >= mTour.getDistance()) {
				// time的单位是毫秒
				point(pr, currentDistance, tm * 1000);
				return;
			} else {
				float realSpeed = (currentDistance - startDistance) / tm;
				// Cost uses the session's average speed and the configured weight, 60 unless set.
				cost = Utils.calculateCost(getWeight(), realSpeed, tm);
				// 仅记录本次运动的距离
				nextTrigger = point(pr, currentDistance - startDistance, tm * 1000);
				loop();

				// 记录一次当前位置
				recordPosition();
			}
		}
		if (nextTrigger)
			sendEmptyMessageDelayed(0, getInterval());
		cursor++;
	}

	/**
	 * Copies run state from another instance, including lastTime, so the next tick counts time
	 * since that instance's last tick. Mode, history, cursor, mStart, cost, weight and position
	 * recorder are not copied.
	 */
	public void cloneFrom(RunRouteInternal clone) {
		mInstance = clone.getmInstance();
		currentDistance = clone.currentDistance;
		beginTime = clone.beginTime;
		currentPoint = clone.currentPoint;
		lastTime = clone.lastTime;
		mSpeed = clone.mSpeed;
		mTour = clone.mTour;
		mWUnit = clone.mWUnit;
		startDistance = clone.startDistance;
		status = clone.status;
	}

	public PositionRecoder getsPositionRecoder() {
		return mPositionRecorder;
	}

	public void setsPositionRecoder(PositionRecoder sPositionRecorder) {
		this.mPositionRecorder = sPositionRecorder;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * A route position given by path, step and vertex indices, with its exact target point and up
	 * to two following points.
	 */
	public static class PointResult {

		private int pathIndex;
		private int stepIndex;
		private int pointIndex;
		private float distance;
		// 若指明center则此标识有效
		private boolean isCenter = true;
		private LatLng targetPoint;
		private LatLng nextPoint;
		private LatLng thirdPoint;

		public PointResult() {

		}

		public PointResult(int pathIndex, int stepIndex, int pointIndex, LatLng targetPoint, LatLng nextPoint, LatLng thirdPoint, boolean isCenter) {
			this.pathIndex = pathIndex;
			this.stepIndex = stepIndex;
			this.pointIndex = pointIndex;
			this.targetPoint = targetPoint;
			this.nextPoint = nextPoint;
			this.thirdPoint = thirdPoint;
			this.setCenter(isCenter);
		}

		public int getPathIndex() {
			return pathIndex;
		}

		public void setPathIndex(int pathIndex) {
			this.pathIndex = pathIndex;
		}

		public int getStepIndex() {
			return stepIndex;
		}

		public void setStepIndex(int stepIndex) {
			this.stepIndex = stepIndex;
		}

		public int getPointIndex() {
			return pointIndex;
		}

		public void setPointIndex(int pointIndex) {
			this.pointIndex = pointIndex;
		}

		public LatLng getTargetPoint() {
			return targetPoint;
		}

		public void setTargetPoint(LatLng targetPoint) {
			this.targetPoint = targetPoint;
		}

		public LatLng getNextPoint() {
			return nextPoint;
		}

		public void setNextPoint(LatLng nextPoint) {
			this.nextPoint = nextPoint;
		}

		public LatLng getThirdPoint() {
			return thirdPoint;
		}

		public void setThirdPoint(LatLng thirdPoint) {
			this.thirdPoint = thirdPoint;
		}

		@Override
		public String toString() {
			String r = null;
			try {
				JSONObject o = new JSONObject();
				o.put("path", pathIndex);
				o.put("step", stepIndex);
				o.put("point", pointIndex);
				o.put("distance", distance);
				o.put("iscenter", isCenter);
				o.put("target", Tour.latLng2String(targetPoint));
				if (nextPoint != null) {
					o.put("next", Tour.latLng2String(nextPoint));
				}
				if (thirdPoint != null) {
					o.put("third", Tour.latLng2String(thirdPoint));
				}

				r = o.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return r;
		}

		/**
		 * Returns null when a required field is missing or unreadable; next and third are
		 * optional. isCenter is not read, so it keeps its default true.
		 */
		public static PointResult fromString(String string) {
			PointResult pr;
			JSONObject o;
			try {
				JSONTokener tokener = new JSONTokener(string);
				o = new JSONObject(tokener);
				pr = new PointResult();
				pr.setPathIndex(o.getInt("path"));
				pr.setStepIndex(o.getInt("step"));
				pr.setPointIndex(o.getInt("point"));
				pr.setDistance((float) o.getDouble("distance"));
				pr.setTargetPoint(Tour.string2LatLng(o.getString("target")));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// next与third为可选字段
			try {
				pr.setNextPoint(Tour.string2LatLng(o.getString("next")));
			} catch (Exception e) {

			}
			try {
				pr.setThirdPoint(Tour.string2LatLng(o.getString("third")));
			} catch (Exception e) {

			}
			return pr;
		}

		@Override
		public int hashCode() {
			StringBuilder sb = new StringBuilder();
			sb.append(targetPoint.toString());
			if (nextPoint != null) {
				sb.append(nextPoint.toString());
			}
			if (thirdPoint != null) {
				sb.append(thirdPoint.toString());
			}

			return sb.toString().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			// The same three points as hashCode, so a point read back from a saved route finds
			// its picture.
			if (!(o instanceof PointResult)) return false;
			PointResult p = (PointResult) o;
			return targetPoint.equals(p.targetPoint)
					&& (nextPoint == null ? p.nextPoint == null : nextPoint.equals(p.nextPoint))
					&& (thirdPoint == null ? p.thirdPoint == null : thirdPoint.equals(p.thirdPoint));
		}

		public float getDistance() {
			return distance;
		}

		public void setDistance(float distance) {
			this.distance = distance;
		}

		public boolean isCenter() {
			return isCenter;
		}

		public void setCenter(boolean isCenter) {
			this.isCenter = isCenter;
		}

	}
}
