/*
 * Prefetches street panoramas into the app cache directory and hands them to a consumer in order.
 * Callers push DownloadItems onto a bounded queue, and run() drives a looper thread that ticks
 * about every 10 ms, starting one download at a time while the buffer is below capacity and
 * deleting files marked for removal. Downloader callbacks post results back to that thread, which
 * writes a bitmap file and a JSON meta file per pano id and appends a BufferItem, or re-requests
 * on failure. Consumers read BufferItems with getItem and pop and load their files with
 * getStreetInfo, which marks them for deletion; after stop() ends the loop, every still-cached
 * file is deleted.
 */
package com.bravenix.xrun.street;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.map.MixRunRoute;
import com.bravenix.xrun.map.Tour;
import com.bravenix.xrun.map.XSVImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StreetImageBuffer implements XSVImage.IDownloadFinish, XSVImage.IPrepareDownload {



	/**
	 * Passed as the range argument of every image request.
	 */
	private int range = 90;

	private LinkedBlockingQueue<DownloadItem> _queue = new LinkedBlockingQueue<DownloadItem>();
	private ArrayList<BufferItem> _buffer = new ArrayList<BufferItem>();
	/**
	 * Pano ids whose files are cached and not yet consumed; isNeedDownload skips them.
	 */
	private HashSet<String> _panoIdSet = new HashSet<String>();
	/**
	 * Ids whose files wait for deletion; drained on the looper thread by _removeCaches.
	 */
	private ArrayList<String> _beRemovePanoId = new ArrayList<String>();
	private XSVImage _svDownloader;
	private Context _context;
	private int _bufferSize;
	private int _queueSize;
	private int _zoom = 3;
	private boolean isInitial = false;
	/**
	 * Last item sent to the downloader, compared with the current one for heading changes.
	 */
	private DownloadItem previousItem = null;
	
	private Type _type;
	
	/**
	 * Set when a request is issued and cleared when a result (message 1) or cancel (message 2)
	 * arrives, so a tick starts a new download only when none is running.
	 */
	private boolean _isdownloading = false;
	
	private StreetLinkPrepare _linkPrepare;

	/**
	 * The downloader's last argument is 0 for GOOGLE and 1 for TENCENT, the same mapping
	 * _getStreetInfo reports as svType.
	 */
	public StreetImageBuffer(Context context, int bufferSize, int queueSize, Type type) {
		_context = context;
		_bufferSize = bufferSize;
		_queueSize = queueSize;
		_type = type;
		if(_type == Type.GOOGLE) {
			_svDownloader = new XSVImage(_context, this, this, 0);
		}
		else if(_type == Type.TENCENT) {
			_svDownloader = new XSVImage(_context, this, this, 1);
		}
	}

	/**
	 * getBytes encodes with the platform default charset.
	 */
	public static String saveFile(Context context, String filename, String meta) {
		return saveFile(context, filename, meta.getBytes());
	}

	/**
	 * Writes content to a file of that name in the internal cache directory, replacing any old
	 * one, and returns its path, or null if the write fails.
	 */
	public static String saveFile(Context context, String filename,
			byte[] content) {
		String path = null;
		File path2 = context.getCacheDir();
		File file = new File(path2, filename);

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content, 0, content.length);
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
		Uri imgUri = Uri.fromFile(file);
		path = imgUri.getPath();
		return path;
	}
	
	public static String getFullFileName(Context context, String filename) {
		File file = new File(context.getCacheDir(), filename);
		return Uri.fromFile(file).getPath();
	}
 
	/**
	 * Reads in 1024-byte chunks: the loop goes on while a full chunk comes back, and the last
	 * partial chunk is appended after it; returns null if the file cannot be opened or read.
	 */
	public static byte[] readFile(Context context, String filename) {
		byte[] data = null;
		File path2 = context.getCacheDir();
		File file = new File(path2, filename);

		try {
			FileInputStream is = new FileInputStream(file);
			byte[] cache = new byte[1024];
			int len = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			while((len = is.read(cache)) == cache.length) {
				os.write(cache);
			}
			
			if(len > 0) {
				os.write(cache, 0,   len);
			}
			is.close();
			data = os.toByteArray();
			
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return data;
		}
	}

	private static StreetImageBuffer _imageBuffer;

	/**
	 * Creates the shared instance on the first call; later calls return it and ignore their
	 * arguments.
	 */
	public static StreetImageBuffer getBuffer(Context context, int bufferSize, int queueSize, Type type) {
		if (_imageBuffer == null) {
			_imageBuffer = new StreetImageBuffer(context, bufferSize, queueSize, type);
		}
		return _imageBuffer;
	}
	
	/**
	 * Posts message 3 so StreetLinkPrepare is created and started on the looper thread; before
	 * run() has created the handler the request is dropped.
	 */
	public void initial(MixRunRoute runContext, LatLng point, float distance) {
		if(mainHandler != null) {
			InitialContext c = new InitialContext();
			c.runContext = runContext;
			c.point = point;
			c.distance = distance;
			Message msg = new Message();
			msg.what = 3;
			msg.obj = c;
			mainHandler.sendMessage(msg);
		}
		
		if(!isInitial) {
			OtzLog.d("RunRoute", "prepare initial");
			isInitial = true;
		}
	}

	public Type getType() {
		return _type;
	}

	private Handler mainHandler;

	/**
	 * Quitting the looper lets run() go on to delete the remaining cache files; clearing the
	 * handler makes later callbacks drop their results.
	 */
	public void stop() {
		if (mainHandler != null) {
			mainHandler.getLooper().quit();
			mainHandler = null;
		}
	}

	public synchronized BufferItem getItem(int index) {
		return index >= _buffer.size() ? null : _buffer.get(index);
	}

	/**
	 * Drops the oldest buffered item; its files stay until getStreetInfo or removeStreetInfo
	 * releases the id.
	 */
	public synchronized void pop() {
		if (_buffer.size() > 0) {
			_buffer.remove(0);
		}
	}

	public synchronized void remove(int index) {
		if (_buffer.size() > index) {
			_buffer.remove(0);
		}
	}

	private synchronized void _add(BufferItem item) {
		_panoIdSet.add(item.panoId);
		_buffer.add(item);
	}

	public synchronized StreetInfo getStreetInfo(BufferItem item) {
		return getStreetInfo(item, true);
	}
	
	/**
	 * Loads meta and image from the cache; when removeFromCache is true the id becomes
	 * downloadable again and its files are deleted on the next tick.
	 */
	public synchronized StreetInfo getStreetInfo(BufferItem item, boolean removeFromCache) {
		StreetInfo info = _getStreetInfo(item.panoId);
		if(removeFromCache) {
			removeStreetInfo(item);
		}
		return info;
	}

	public synchronized void removeStreetInfo(BufferItem item) {
		_panoIdSet.remove(item.panoId);
		_beRemovePanoId.add(item.panoId);
	}

	/**
	 * Copies and clears the pending list under the lock so file deletion can run without holding
	 * it.
	 */
	private synchronized ArrayList<String> _getBeRemovedIds() {
		ArrayList<String> ids = new ArrayList<String>();
		ids.addAll(_beRemovePanoId);
		_beRemovePanoId.clear();
		return ids;
	}

	public synchronized int getBufferSize() {
		return _buffer.size();
	}

	/**
	 * Rejects the item and returns false once the queue holds _queueSize items; put does not block
	 * because the queue has no fixed capacity.
	 */
	public boolean push(DownloadItem item) {
		boolean results = false;
		if (_queue.size() < _queueSize) {
			try {
				_queue.put(item);
				results = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return results;
	}

	public int getQueueSize() {
		return _queue.size();
	}

	private boolean _isDownloading() {
		return _isdownloading;
	}

	class InitialContext {
		public LatLng point;
		public MixRunRoute runContext;
		public float distance;
	}
	
	private double calculateTheta(DownloadItem item) {
		double base = 270.0;
		return (base - item.heading) / 180.0 * Math.PI;
	}

	/**
	 * Starts one download only when the buffer is below _bufferSize and at least two items are
	 * queued, since the following item is peeked to compare headings; returns whether a request
	 * was issued.
	 */
	private boolean _internalDownload() {
		boolean results = false;
		int bufferSize = getBufferSize();
		if (bufferSize < _bufferSize) {
			int queueSize = _queue.size();
			if(queueSize < 2) return results;
			DownloadItem item = _queue.poll();
			DownloadItem next = _queue.peek();

			_isdownloading = true;
			// Sharp heading changes to the previous or next item disable the flag
			int downloadFlag = 1;
			if(previousItem != null) {
				double deltaHeading = Math.abs(item.heading - previousItem.heading);
				if(deltaHeading > 20) {
					downloadFlag = 0;
				}
			}
			
			// Plain absolute difference, e.g. headings 90 and 115 give 25, which sets the flag to
			// 0.
			double deltaHeading = Math.abs(item.heading - next.heading);
			if(deltaHeading > 20) {
				downloadFlag = 0;
			}
			
			// Point-based requests carry no context, so target, distance and the flag are not
			// sent; pano-based requests carry an ImageContext that the downloader hands back with
			// the result.
			if (item.point != null) {
				_svDownloader.image(item.point, item.heading, _zoom, false,
						range, 0);
			} else {
				ImageContext ctx = new ImageContext(item.panoId, item.heading,
						item.centerHeading, item.target, item.distance, downloadFlag);
				_svDownloader.image(item.panoId, item.heading, _zoom, false,
						range, 0, ctx);
			}
			
			results = true;
			
			previousItem = item;
		}
		return results;
	}

	/**
	 * Deletes the image and meta files of every id released since the last call.
	 */
	private void _removeCaches() {
		ArrayList<String> ids = _getBeRemovedIds();
		for (String id : ids) {
			String bmFilename = _getImageFilename(id);
			String metaFilename = _getMetaFilename(id);
			
			_removeFile(getFullFileName(_context, bmFilename));
			_removeFile(getFullFileName(_context, metaFilename));
		}
	}
	
	private void _removeFile(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
	}
 
	private String _getImageFilename(String panoId) {
		return String.format("%s.bm", panoId);
	}
	
	private String _getImageFullname(String panoId) {
		File file = new File(_context.getExternalCacheDir(),
				_getImageFilename(panoId));
		return Uri.fromFile(file).getPath();
		
	}

	private String _getMetaFilename(String panoId) {
		return String.format("%s.meta", panoId);
	}

	/**
	 * Saves the image file first and recycles the bitmap, then the meta file; the BufferItem is
	 * added only after both writes succeed, so false means nothing was buffered and the caller
	 * re-requests.
	 */
	private boolean _cache(LatLng point, Bitmap bm, String depth, LatLng target, String panoId, double centerHeading, double heading, double startIndex, double nextDistance) {
		if (bm == null) {
			return false;
		}

		{
			byte[] byteArray = StreetView.bm2ByteArray(bm);

			String fullfilename = saveFile(_context, _getImageFilename(panoId), byteArray);
			bm.recycle();
			
			if (fullfilename == null) {
				return false;
			}
			
			String metaString = StreetInfo.toMetaString(depth, target, panoId, centerHeading, heading, startIndex, nextDistance);
			
			if(metaString == null) {
				return false;
			}
			
			String metaFilename = saveFile(_context, _getMetaFilename(panoId), metaString);
			
			if(metaFilename == null) {
				return false;
			}

			BufferItem i = new BufferItem();
			i.point = point;
			i.panoId = panoId;
			_add(i);
		}

		return true;
	}

	/**
	 * A queued request holding either a point and heading, or a pano id with heading,
	 * centerHeading, target and distance; distance becomes the nextDistance of the result.
	 */
	public static class DownloadItem {
		public LatLng point;
		public double heading;
		
		public String panoId;
		public double distance;
		public LatLng target;
		
		public double centerHeading;

		public DownloadItem() {

		}

		public DownloadItem(LatLng point, double heading) {
			this.point = point;
			this.heading = heading;
		}
		
		public DownloadItem(String panoId, double heading, double distance, double centerHeading, LatLng target) {
			this.panoId = panoId;
			this.heading = heading;
			this.distance = distance;
			this.target = target;
			this.centerHeading = centerHeading;
		}
	}

	public static class StreetCache {
		public String meta;
		public byte[] bm;
	}
	
	/**
	 * Cached data for one pano; the fields written by toMetaString round-trip through the .meta
	 * file, while bmContent and svType are filled by _getStreetInfo.
	 */
	public static class StreetInfo {
		public String depth;
		public LatLng target;
		public String panoId;
		public double centerHeading;
		public double heading;
		public double startIndex;
		public Bitmap bm;
		public byte[] bmContent;
		public int svType;
		public double nextDistance;
		
		public static String toMetaString(String depth, LatLng target, String panoId, double centerHeading, double heading, double startIndex, double nextDistance) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("depth",  depth);
				obj.put("target", Tour.latLng2String(target));
				obj.put("panoId", panoId);
				obj.put("centerHeading", centerHeading);
				obj.put("heading", heading);
				obj.put("startIndex", startIndex);
				obj.put("nextDistance", nextDistance);
			} catch (JSONException e) {
				e.printStackTrace();
				OtzLog.e("toMetaFailure", String.format("%s:%f:%f", panoId, centerHeading, heading));
				return null;
			}
			
			return obj.toString();
		}
		
		/**
		 * Returns null when the text is not a JSON object or any of the seven keys is missing or
		 * of the wrong type.
		 */
		public static StreetInfo fromMetaString(String metaString) {
			JSONTokener token = new JSONTokener(metaString);
			StreetInfo info;
			try {
				JSONObject obj = new JSONObject(token);
				info = new StreetInfo();
				info.depth = obj.getString("depth");
				info.target = Tour.string2LatLng(obj.getString("target"));
				info.panoId = obj.getString("panoId");
				info.centerHeading = obj.getDouble("centerHeading");
				info.heading = obj.getDouble("heading");
				info.startIndex = obj.getDouble("startIndex");
				info.nextDistance = obj.getDouble("nextDistance");
			} catch (JSONException e) {
				e.printStackTrace();
				OtzLog.e("fromMetaFailure", "failure");
				return null;
			}
			
			return info;
		}
		
	}

	public static class BufferItem {
		public LatLng point;
		public String panoId;

		public BufferItem() {

		}

		public BufferItem(LatLng point, String panoId) {
			this.point = point;
			this.panoId = panoId;
		}
	}

	/**
	 * Carries the request parameters through the downloader so downloadFinish can rebuild them;
	 * the five-argument constructor leaves downloadFlag 0.
	 */
	public static class ImageContext {
		public String panoId;
		public double heading;
		public double centerHeading;
		public LatLng target;
		public double nextDistance;
		public int downloadFlag;

		public ImageContext(String panoId, double heading,
				double centerHeading, LatLng target, double nextDistance) {
			this.panoId = panoId;
			this.heading = heading;
			this.centerHeading = centerHeading;
			this.target = target;
			this.nextDistance = nextDistance;

		}
		
		public ImageContext(String panoId, double heading, double centerHeading, LatLng target, double nextDistance, int downloadFlag) {
			this.panoId = panoId;
			this.heading = heading;
			this.centerHeading = centerHeading;
			this.target = target;
			this.nextDistance = nextDistance;
			this.downloadFlag = downloadFlag;
		}
	}

	/**
	 * v holds the point of point-based requests and stays null for pano-based ones, which decides
	 * how a failed result is re-requested.
	 */
	public static class ImageItem {
		public LatLng v;
		public Bitmap bm;
		public String depth;
		public LatLng target;
		public String panoId;
		public double centerHeading;
		public double heading;
		public double startIndex;
		public int retry;
		public double nextDistance;
		public int downloadFlag;
	}
	
	/**
	 * Must run on its own thread: it installs a looper, blocks in Looper.loop until stop(), then
	 * marks every still-cached id and deletes its files.
	 */
	public void run() {

		Looper.prepare();
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3: {
					InitialContext c = (InitialContext)msg.obj;
					if(_linkPrepare == null) {
						_linkPrepare = new StreetLinkPrepare(c.runContext, StreetImageBuffer.this, _type);
					}
					_linkPrepare.start(c.point, c.distance);
					break;
				}
				case 1:
					_isdownloading = false;
					ImageItem item = (ImageItem) msg.obj;
					
					// A null bitmap means the download failed; both failure paths re-request with
					// the same retry count and mark the downloader busy again.
					if (item.bm != null) {
						// Caching failed: download the image again
						if (!_cache(item.v, item.bm, item.depth,  item.target, item.panoId, item.centerHeading, item.heading, item.startIndex, item.nextDistance)) {
							_isdownloading = true;
							if (item.v != null) {
								_svDownloader.image(item.v, item.heading,
										_zoom, false, range, item.retry);
							} else {
								ImageContext c = new ImageContext(item.panoId,
										item.heading, item.centerHeading,
										item.target, item.nextDistance, item.downloadFlag);
								_svDownloader.image(item.panoId, item.heading,
										_zoom, false, range, item.retry, c);
							}
						}
						// Releases the bitmap whether or not caching succeeded.
						item.bm.recycle();
					} else {
						OtzLog.e("Image download", "download error");
						_isdownloading = true;
						if (item.v != null) {
							_svDownloader.image(item.v, item.heading,
									_zoom, false, range, item.retry);
						} else {
							ImageContext c = new ImageContext(item.panoId,
									item.heading, item.centerHeading,
									item.target, item.nextDistance, item.downloadFlag);
							_svDownloader.image(item.panoId, item.heading,
									_zoom, false, range, item.retry, c);
						}
					}
					break;
				case 2:
					_isdownloading = false;
					break;
				// Tick: issue the next request if idle, then delete released files.
				case 0:
					if (!_isDownloading()) {
						_internalDownload();
					}
					_removeCaches();
					break;
				default:
					break;
				}
				// Every handled message schedules another tick, so message 0 repeats while the
				// loop runs; the download callbacks remove pending ticks before posting so they do
				// not pile up.
				sendEmptyMessageDelayed(0, 10);
			}
		};

		mainHandler.sendEmptyMessage(0);
		
		Looper.loop();
		
		_beRemovePanoId.addAll(_panoIdSet);
		_removeCaches();
	}
	
	/**
	 * Reads the meta file, then the image bytes; any missing or unreadable piece logs and returns
	 * null.
	 */
	private StreetInfo _getStreetInfo(String panoId) {
		byte[] meta = readFile(_context, _getMetaFilename(panoId));
		if(meta == null) {
			OtzLog.e("get error1", panoId);
			
			return null;
		}
		
		String metaString = new String(meta, 0, meta.length);
		StreetInfo info = StreetInfo.fromMetaString(metaString);
		if(info == null) {
			OtzLog.e("get error2", panoId);
			return null;
		}
		
		byte[] bmContents = readFile(_context, _getImageFilename(panoId));
		if(bmContents == null) {
			OtzLog.e("get error3", panoId);
			return null;
		}
		
		info.bmContent = bmContents;
		info.svType = _type == Type.GOOGLE ? 0 : 1;

		return info;
	}

	/**
	 * Result of a point-based request, posted to the looper thread; nextDistance and downloadFlag
	 * stay 0.
	 */
	@Override
	public void downloadFinish(LatLng point, Bitmap bm, String depth, LatLng target,
			String panoId, double centerHeading, double heading, double startIndex, int retry) {
		if (mainHandler != null) {
			mainHandler.removeMessages(0);
			ImageItem item = new ImageItem();
			item.v = point;
			item.bm = bm;
			item.depth = depth;
			item.target = target;
			item.panoId = panoId;
			item.centerHeading = centerHeading;
			item.heading = heading;
			item.startIndex = startIndex;
			item.retry = retry;

			Message msg = new Message();
			msg.what = 1;
			msg.obj = item;
			if (mainHandler != null) {
				mainHandler.sendMessage(msg);
			}
		}
		
	}

	/**
	 * Lets the downloader skip panos that are already cached and not yet consumed.
	 */
	@Override
	public boolean isNeedDownload(String panoId) {
		return !_panoIdSet.contains(panoId);
	}

	/**
	 * Clears the busy flag on the looper thread so the next tick can issue another request.
	 */
	@Override
	public void downloadCancel() {

		Message msg = new Message();
		msg.what = 2;
		if (mainHandler != null) {
			mainHandler.sendMessage(msg);
		}
	}

	/**
	 * Result of a pano-based request; imageContext must be the ImageContext sent with it, from
	 * which the item's parameters are restored.
	 */
	@Override
	public void downloadFinish(Bitmap bm, String depth, double startIndex, int retry, Object imageContext) {
		if (mainHandler != null) {
			mainHandler.removeMessages(0);
			
			ImageContext c = (ImageContext)imageContext;
			ImageItem item = new ImageItem();
			item.bm = bm;
			item.depth = depth;
			item.target = c.target;
			item.panoId = c.panoId;
			item.centerHeading = c.centerHeading;
			item.heading = c.heading;
			item.startIndex = startIndex;
			item.retry = retry;
			item.nextDistance = c.nextDistance;
			item.downloadFlag = c.downloadFlag;

			Message msg = new Message();
			msg.what = 1;
			msg.obj = item;
			if (mainHandler != null) {
				mainHandler.sendMessage(msg);
			}
		}
		
	}
	
	public enum Type {
		GOOGLE,
		TENCENT
	};
}
