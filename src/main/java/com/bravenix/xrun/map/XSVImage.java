/*
 * Builds a street-view panorama bitmap out of square tiles. A request by position or pano id
 * stamps itself with the current time and sizes a shared bitmap, then asks the summary object for
 * the panorama. summaryResult computes the list of tiles in x and hands each one to the tile
 * downloader. Each imageResult draws its tile into the bitmap at a computed offset and removes it
 * from x. When x is empty, the bitmap goes to the finish callback or the image view. Callbacks
 * whose stamp differs from timestamp are dropped, and totalPicture chooses between the view-sized
 * strip mode and the panorama mode that _image sets.
 */
package com.bravenix.xrun.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.street.StreetImageBuffer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XSVImage implements GoogleSVSummaryInterface, ImageResult {
    /**
     * Tile layout type: at zoom 3, TYPE_GOOGLE uses 7 columns with a half-width last column, and
     * any other type uses 8 full columns.
     */
    public static final int TYPE_GOOGLE = 0;
    public static final int TYPE_TENCENT = 1;
    public static String GOOGLE_MAP_URL = "http://maps.google.cn/cbk";
    public static String GOOGLE_CN_URL = "http://www.google.cn";
    private ImageView mSv;
    private Bitmap mBitmap;

    private Canvas canvas;
    private double heading;
    private double centerHeading;
    private Long timestamp;
    private String panoId;
    /**
     * Receives whether a panorama was found for a queried position.
     */
    public interface ISVExist {
        void exist(boolean isExist);
    }

    /**
     * True while idle; _image drops any new request while this is false, without calling back.
     */
    private boolean downloadFinished = true;

    private String depth;
    private IPrepareDownload prepareDownload;

    private int mRetry;

    /**
     * One tile to fetch and where it goes. x and y are the tile column and row, pixel is the
     * destination x, and sourcePixel..sourceEndPixel is the horizontal slice of the tile that is
     * drawn. The *2 fields give a second placement, used only for the column that holds north,
     * whose left part wraps to the right end of the panorama.
     */
    class ImageIndex {
        public int x;
        public int y;
        public int pixel;
        public int sourcePixel;
        public int sourceEndPixel;
        public int zoom;

        public int pixel2;
        public int sourcePixel2;
        public int sourceEndPixel2;

        public String toString() {
            return String.format("%d:%d:%d:%d",
                    x, pixel, sourcePixel, sourceEndPixel);
        }

        /**
         * zoom is not copied; callers set it on each clone.
         */
        public ImageIndex clone() {
            ImageIndex i = new ImageIndex();
            i.x = x;
            i.y = y;
            i.pixel = pixel;
            i.sourcePixel = sourcePixel;
            i.sourceEndPixel = sourceEndPixel;

            i.pixel2 = pixel2;
            i.sourcePixel2 = sourcePixel2;
            i.sourceEndPixel2 = sourceEndPixel2;

            return i;
        }
    }

    /**
     * pic_len is the degrees of heading shown in strip mode. maxIndex is the panorama width in
     * tiles (fractional when the last column is half wide), carTile is the tile position where
     * centerHeading lands, maxiindex is the whole column count and range is the degrees for
     * partial panoramas.
     */
    int pic_len = 90;
    double maxIndex = 6.5;
    double carTile = 3.25;
    int range = 512;
    private boolean totalPicture = false;
    int zoom = 2;
    int maxiindex = 7;
    boolean isFullImage = true;


    /**
     * Runs a summary query without a stamp and reports only whether a pano id came back;
     * continuation is always allowed.
     */
    public static void isExist(LatLng v, final ISVExist exist, int type) {
        GoogleSVSummary summary = new GoogleSVSummary(new GoogleSVSummaryInterface() {

            @Override
            public void summaryResult(String panoId, double centerHeading,
                                      Object stamp, String depth, LatLng targetLatlng) {
                exist.exist(panoId != null);
            }

            @Override
            public boolean isContinue(String panoId) {
                return true;
            }
        }, type);
        summary.query(v, null);
    }

    private GoogleSVSummary summary;
    private GoogleSVTile tileDownloader;
    private IDownloadFinish mFinish;

    public interface IDownloadFinish {
        public void downloadFinish(LatLng inputLatlng, Bitmap b, String depth, LatLng targetLatLng, String panoId, double centerHeading, double heading, double startIndex, int retry);
        public void downloadFinish(Bitmap b, String depth, double startIndex, int retry, Object context);
        public void downloadCancel();
    }

    public interface IPrepareDownload {
        public boolean isNeedDownload(String panoId);
    }

    public XSVImage(Context context, int type) {
        mType = type;
        summary = new GoogleSVSummary(this, mType);
        tileDownloader = new GoogleSVTile(context, this, mType);
    }

    public XSVImage(Context context, IDownloadFinish finish, int type) {
        mType = type;
        summary = new GoogleSVSummary(this, mType);
        tileDownloader = new GoogleSVTile(context, this, mType);
        mFinish = finish;
    }

    public XSVImage(Context context, IDownloadFinish finish, IPrepareDownload prepare, int type) {
        mType = type;
        summary = new GoogleSVSummary(this, mType);
        tileDownloader = new GoogleSVTile(context, this, mType);
        mFinish = finish;
        prepareDownload = prepare;
    }

    /**
     * sv must not be null, because its context is taken for the tile downloader.
     */
    public XSVImage(ImageView sv, StreetViewLoadedListener listener, int type) {
        mSv = sv;

        if (mSv != null) {
            mSv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        mType = type;

        summary = new GoogleSVSummary(this, mType);
        tileDownloader = new GoogleSVTile(mSv.getContext(), this, mType);

        sVLListener = listener;
    }


    public XSVImage(ImageView sv, IDownloadFinish finish, int type) {
        mSv = sv;
        if (mSv != null) {
            mSv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        mType = type;
        summary = new GoogleSVSummary(this, mType);
        tileDownloader = new GoogleSVTile(mSv.getContext(), this, mType);
        mFinish = finish;
    }

    private StreetViewLoadedListener sVLListener;


    /**
     * Strip mode: one tile height maps to the view height, so the view shows width/height tiles of
     * 360/maxIndex degrees each. For a 1080x540 view with maxIndex 6.5, pic_len =
     * ceil(388800/3510) = ceil(110.77) = 111 degrees.
     */
    public void street(LatLng p, double heading) {
        OtzLog.i("sv point", String.format("%f,%f,%f", p.latitude, p.longitude, heading));
        timestamp = System.currentTimeMillis();

        this.heading = heading;

        int width = mSv.getWidth();
        int height = mSv.getHeight();

        if (width != 0 && height != 0) {
            if (mBitmap == null) {

                mBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(mBitmap);
                pic_len = (int) Math.ceil(width * 360 / (height * maxIndex));
            } else {

                // The bitmap is only reallocated when the aspect ratio changes; the canvas is
                // rebuilt either way.
                if (width * 1.0 / height != mBitmap.getWidth() * 1.0
                        / mBitmap.getHeight()) {
                    OtzLog.i("reconfigure");
                    mBitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    pic_len = (int) Math.ceil(width * 360 / (height * maxIndex));
                }
                canvas = new Canvas(mBitmap);
            }
        } else {
            // When the view has no size yet, the bitmap is one tile high and as wide as pic_len
            // degrees of tile pixels: 512*6.5*90/360 = 832 px with the defaults.
            mBitmap = Bitmap.createBitmap((int) (single_pic_len * maxIndex * pic_len / 360), single_pic_len,
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(mBitmap);
        }
        // summaryResult accepts the reply only if it carries this same timestamp.
        summary.query(p, timestamp);
    }

    public void image(LatLng p, double heading) {
        image(p, heading, 2, true, 0, 0);
    }

    public boolean isDownloadFinished() {
        return downloadFinished;
    }
    double mStartIndex = 0;


    public void image(LatLng p, double heading, int zoom, boolean fullImage, int range, int retry) {
        inputLatlng = p;
        _isQueryByPanoId = false;
        _image(heading, zoom, fullImage, range, retry);
    }

    /**
     * context must be a StreetImageBuffer.ImageContext, because summaryResult and
     * calculateTotalParameter cast it to that type.
     */
    public void image(String panoId, double heading, int zoom, boolean fullImage, int range, int retry, Object context) {
        this.panoId = panoId;
        _isQueryByPanoId = true;
        _imageContext = context;
        _image(heading, zoom, fullImage, range, retry);
    }

    public void image(LatLng p, double heading, int zoom, boolean fullImage, int range, int retry, Object context) {
        inputLatlng = p;
        _imageContext = context;
        _isQueryByPanoId = false;
        _image(heading, zoom, fullImage, range, retry);
    }


    private boolean _isQueryByPanoId = false;
    private Object _imageContext;

    /**
     * Invalid zoom, heading or partial range returns silently, with no callback. The
     * do/while(false) lets a busy request break out without starting a download.
     */
    public void _image(double heading, int zoom, boolean fullImage, int range, int retry) {
        if (zoom != 2 && zoom != 3) {
            return;
        }

        if (heading < 0 || heading >= 360) {
            return;
        }

        if (!fullImage && (range < 0 || range > 360)) {
            return;
        }

        do {
            if (!downloadFinished) {
                OtzLog.i("sv", "downloading..........");
                break;
            }

            downloadFinished = false;
            totalPicture = true;

            this.heading = heading;


            isFullImage = fullImage;
            this.zoom = zoom;
            this.range = range;
            timestamp = System.currentTimeMillis();

            mRetry = retry;

            // A bitmap is allocated only when none is held; delivery and failure null it, so each
            // new request is sized for its own zoom and mode. Zoom 2 gives 4 columns and
            // 2048x1024, TYPE_GOOGLE zoom 3 gives 7 columns and 4096x2048, other types give 8
            // columns and 4096x2048, and partial mode gives 4096x1024, enough for two tile rows.
            if (mBitmap == null) {
                int width = 0;

                if (zoom == 2) {
                    maxiindex = 4;
                    maxIndex = 3.25;

                    carTile = maxIndex / 2;
                    width = single_pic_len * 4;
                } else if (mType == TYPE_GOOGLE) {
                    maxiindex = 7;
                    maxIndex = 6.5;
                    carTile = maxIndex / 2;

                    width = single_pic_len * (maxiindex + 1);
                } else {
                    maxiindex = 8;
                    maxIndex = 8.0;
                    carTile = maxIndex / 2;

                    width = single_pic_len * maxiindex;
                }

                int height = width / 2;
                if (!isFullImage) {


                    width = single_pic_len * 8;
                    height = single_pic_len * 2;
                }
                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(mBitmap);
            }

            if (!_isQueryByPanoId) {
                summary.query(inputLatlng, timestamp);
            } else {
                summary.query(panoId, timestamp);
            }
        } while (false);
    }

    /**
     * Wraps v into [0, max) by repeated addition or subtraction, so the loop count grows with
     * |v|/max. For example, mod(-30, 360) = 330 and mod(360, 360) = 0.
     */
    public double mod(double v, double max) {
        if (v == max) {
            return 0;
        }

        while (v >= max) {
            v -= max;
        }

        while (v < 0) {
            v += max;
        }

        return v;
    }

    /**
     * Picks the tile slices for a pic_len-degree strip centred on heading. It uses the maxIndex
     * field but a fixed carTile, and always takes row 1.
     */
    private void calculateDownloadParameter(double centerHeading) {
        x.clear();
        // fixed car tile, independent of the current zoom setup
        float carTile = 3.25F;
        // Example with centerHeading 90, heading 0, maxIndex 6.5 and pic_len 90: targetHeading is
        // 90, centerTile is 3.25-1.625 = 1.625, rangeTile is 1.625, start is 0.8125 and end is
        // 2.4375. That yields tile 0 px 416..512 at 0, tile 1 px 0..512 at 96 and tile 2 px 0..224
        // at 608.
        double targetHeading = mod(centerHeading - heading, 360);
        // 中心对应的 tile
        double centerTile = mod(carTile - targetHeading / 360 * maxIndex, maxIndex);

        double rangeTile = pic_len / 360.0 * maxIndex;

        double startTile = mod(centerTile - rangeTile / 2, maxIndex);
        double endTile = startTile + rangeTile;

        // A window that wraps past the end gets half a tile more, to cover the half-width last
        // column.
        if (endTile > maxIndex) {
            endTile += 0.5;
        }

        int startIndex = (int) startTile;
        int endIndex = (int) endTile;

        OtzLog.i("here", String.format("%f:%f:%f", startTile, endTile, rangeTile));
        int startPixel = 0;
        for (int i = startIndex; i < endIndex + 1; i++) {
            int id = i % maxiindex;
            ImageIndex si = new ImageIndex();
            si.x = id;
            si.pixel = startPixel;

            if (i == startIndex) {
                si.sourcePixel = (int) ((startTile - startIndex) * single_pic_len);
            } else {
                si.sourcePixel = 0;
            }

            if (i == endIndex) {
                si.sourceEndPixel = (int) ((endTile - endIndex) * single_pic_len);
            } else {
                si.sourceEndPixel = single_pic_len;
            }


            // In the last column, an end past half a tile is pulled back by half a tile.
            if (i == maxiindex - 1 && si.sourceEndPixel > single_pic_len / 2) {
                si.sourceEndPixel -= single_pic_len / 2;
            }

            // Zero-width slices are skipped; startPixel advances by each slice width so that
            // slices sit edge to edge.
            if (si.sourceEndPixel - si.sourcePixel > 0) {
                si.y = 1;
                x.add(si);

                startPixel += (si.sourceEndPixel - si.sourcePixel);
            }
        }
    }

    /**
     * Tile edge in pixels; imageResult ignores tiles of any other size.
     */
    int single_pic_len = 512;

    private int mType = TYPE_GOOGLE;

    /**
     * Pending tiles. summaryResult fills this list and imageResult drains it; when it is empty,
     * the request is complete.
     */
    private List<ImageIndex> x = new ArrayList<>();

    /**
     * Lays out tiles so that the bitmap starts at heading 0 (north). northTile is the tile
     * position of north, found the same way as centerTile.
     */
    private void calculateTotalParameter(double centerHeading) {
        x.clear();

        double targetHeading = mod(centerHeading - heading, 360);
        // 中心对应的 tile
        double centerTile = mod(carTile - targetHeading / 360 * maxIndex, maxIndex);

        double northHeading = mod(centerHeading, 360);
        // Example, TYPE_GOOGLE zoom 3 with centerHeading 90: northTile is 1.625. Column 1 draws px
        // 320..512 at 0, and its px 0..320 at (1+6.5-1.625)*512 = 3008. Column 2 goes at
        // (2-1.625)*512 = 192, column 0 at 4.875*512 = 2496, and the half-width column 6 at
        // 2240..2496.
        double northTile = mod(carTile - northHeading / 360 * maxIndex, maxIndex);
        int maxiindex = this.maxiindex;

        Set<Integer> downloadTiles = new HashSet<>();
        for (int i = 0, len = this.maxiindex; i < len; i++) {
            downloadTiles.add(i);
        }

        // A partial request whose context has downloadFlag 0 is widened to the full 360 degrees,
        // so every column is fetched.
        if (!isFullImage) {
            if (_imageContext != null) {
                StreetImageBuffer.ImageContext c = (StreetImageBuffer.ImageContext) _imageContext;
                if (c.downloadFlag == 0) {
                    // 获取全图
                    range = 360;
                    OtzLog.i("Street download full", panoId);
                }
            }
        }

        // 获取部分视图
        if (!isFullImage && range != 360) {
            downloadTiles.clear();

            double rangeTile = range / 360.0 * maxIndex;
            double startTile = mod(centerTile - rangeTile / 2, maxIndex);
            double endTile = startTile + rangeTile;

            if (mType == TYPE_GOOGLE) {
                if (endTile > maxIndex) {
                    endTile += 0.5;
                }
            }

            int startIndex = (int) startTile;
            int endIndex = (int) endTile;

            for (int i = startIndex, len = endIndex + 1; i < len; i++) {
                downloadTiles.add(i % this.maxiindex);
            }
        }

        // Zoom 2 has two tile rows and zoom 3 has four; partial mode fetches rows 1 and 2 only.
        int maxVerticalIndex = 2;

        if (zoom == 3) {
            maxVerticalIndex = 4;
        }

        int pixOffset = 0;
        mStartIndex = 0;

        int northIndex = (int) northTile;
        // Columns not in downloadTiles are not queued, so their area of the bitmap is left as it
        // was.
        for (int ii = 0, len = maxiindex; ii < len; ii++) {
            if (!downloadTiles.contains(ii)) {
                pixOffset += single_pic_len;
                continue;
            }

            int i = ii % maxiindex;

            ImageIndex si = new ImageIndex();
            si.x = i;

            if (i == northIndex) {
                int total_width = (int) (maxIndex * single_pic_len);
                int pixel1 = 0;
                int starts1 = (int) ((northTile - northIndex) * single_pic_len);
                int ends1;
                int pixel2;
                int starts2 = 0;
                int ends2;

                // For TYPE_GOOGLE, the last column holds only half a tile of imagery.
                if (mType == TYPE_GOOGLE && i == maxiindex - 1) {
                    ends1 = single_pic_len / 2;
                } else {
                    ends1 = single_pic_len;
                }

                // The remainder of the north column goes to the right end, filling up to
                // total_width = maxIndex*512.
                pixel2 = (int) ((i + maxIndex - northTile) * single_pic_len);
                ends2 = total_width - pixel2;


                si.pixel = pixel1;
                si.sourcePixel = starts1;
                si.sourceEndPixel = ends1;

                si.pixel2 = pixel2;
                si.sourcePixel2 = starts2;
                si.sourceEndPixel2 = ends2;

            } else {
                int pixel;

                if (i < northIndex) {
                    pixel = (int) ((i + maxIndex - northTile) * single_pic_len);
                } else {
                    pixel = (int) ((i - northTile) * single_pic_len);
                }
                si.sourcePixel = 0;
                if (mType == TYPE_GOOGLE && i == maxiindex - 1) {
                    si.sourceEndPixel = single_pic_len / 2;
                } else {
                    si.sourceEndPixel = single_pic_len;
                }
                si.pixel = pixel;
            }
            pixOffset += si.sourceEndPixel - si.sourcePixel;


            if (!isFullImage) {
                int idx = 1;

                for (int j = 1, jlen = idx + 2; j < jlen; j++) {
                    ImageIndex si2 = si.clone();
                    si2.y = j;
                    si2.zoom = zoom;
                    x.add(si2);
                }
            } else {
                for (int j = 0; j < maxVerticalIndex; j++) {
                    ImageIndex si2 = si.clone();
                    si2.y = j;
                    si2.zoom = zoom;
                    x.add(si2);
                }
            }
        }

    }

    /**
     * Stamps that are not Long, or that belong to another request, are ignored. The pending tile
     * is matched by x and y only, not by zoom.
     */
    @Override
    public void imageResult(int x, int y, int zoom, Object stamp, Bitmap b) {
        if (stamp.getClass() != Long.class) {
            return;
        }

        Long l = (Long) stamp;
        if (l != timestamp) {
            return;
        }

        ImageIndex t = null;
        for (ImageIndex i : this.x) {
            if (i.x == x && i.y == y) {
                t = i;
                break;
            }
        }

        if (t == null) {
            return;
        }

        if (b.getWidth() != single_pic_len || b.getHeight() != single_pic_len) {
            // 下载的图像有问题
            return;
        }
        // Strip mode: the slice is cropped, and when the bitmap is not 512 high, both the slice
        // and its destination are scaled to the bitmap height. With a height of 540, a 96 px slice
        // at pixel 96 becomes ceil(101.25) = 102 px wide, drawn at 102.
        if (!totalPicture) {
            Bitmap b2 = BitmapUtils.createDropBitmap(b, t.sourcePixel, 0, t.sourceEndPixel, b.getHeight());


            if (mBitmap.getHeight() != single_pic_len) {
                double rate = (t.sourceEndPixel - t.sourcePixel) * 1.0 / single_pic_len;
                int width = (int) Math.ceil(mBitmap.getHeight() * rate);
                b2 = BitmapUtils.createScaledBitmap(b2, width, mBitmap.getHeight());

                double startRate = mBitmap.getHeight() * 1.0 / single_pic_len;
                t.pixel = (int) Math.ceil(t.pixel * startRate);

            }

            canvas.drawBitmap(b2, t.pixel, 0, null);
            b2.recycle();
        } else {
            // Row y is drawn at y*512; partial mode moves rows 1 and 2 up to 0 and 512 so that
            // they fill the 1024-high bitmap.
            float top = t.y * single_pic_len;
            if (!isFullImage) {
                top = (t.y - 1) * single_pic_len;
            }

            if (t.sourcePixel != 0 || t.sourceEndPixel != single_pic_len) {
                Bitmap b2 = Bitmap.createBitmap(b, t.sourcePixel, 0, t.sourceEndPixel - t.sourcePixel, b.getHeight());
                canvas.drawBitmap(b2, t.pixel, top, null);
                b2.recycle();
            } else {
                canvas.drawBitmap(b, t.pixel, top, null);
            }

            // Second placement of the north column: its leftmost sourceEndPixel2-sourcePixel2
            // pixels go to pixel2.
            if (t.pixel2 != 0 && t.sourceEndPixel2 != 0 && t.sourceEndPixel2 != t.sourcePixel2) {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, t.sourceEndPixel2 - t.sourcePixel2, b.getHeight());
                canvas.drawBitmap(b2, t.pixel2, top, null);
                b2.recycle();
            }

            b.recycle();
        }

        // The tile leaves the pending list only after it has been drawn, so an empty list means
        // every slice is in place.
        this.x.remove(t);

        if (this.x.size() == 0) {

            if (!totalPicture) {
                OtzLog.i("google street picture", "download finish");
                mSv.setImageBitmap(mBitmap);
            } else {
                // In the 4096-wide zoom-3 layout, the imagery spans 13*256 = 3328 px. The first
                // 256 px are repeated right after it, so a crop across the seam stays continuous.
                if (mType == TYPE_GOOGLE && mBitmap.getWidth() == 256 * 16) {
                    // copy the leftmost strip of the panorama to the right-hand seam
                    int rep_len = 256;
                    Bitmap b2 = Bitmap.createBitmap(mBitmap, 0, 0, rep_len, mBitmap.getHeight());
                    canvas.drawBitmap(b2, 256 * 13, 0, null);
                    b2.recycle();
                }

                // Marked finished before the callback, so the callback can start the next request.
                // The bitmap is dropped after delivery so that the next request draws into a new
                // one.
                downloadFinished = true;
                if (mFinish != null) {
                    if (_isQueryByPanoId) {
                        mFinish.downloadFinish(mBitmap, depth, mStartIndex, mRetry, _imageContext);
                    } else {
                        mFinish.downloadFinish(inputLatlng, mBitmap, depth, targetLatLng, this.panoId, centerHeading, heading, mStartIndex, mRetry);
                    }
                    mBitmap = null;
                }
            }

            // When mFinish is set in panorama mode, mBitmap has already been nulled, so this
            // listener receives null.
            if (sVLListener != null) {
                sVLListener.streetViewFinish(mBitmap);
            }
        }
    }

    private LatLng inputLatlng;
    private LatLng targetLatLng;

    /**
     * The first failure of the current request ends it with a null bitmap; further failures of the
     * same request return early because downloadFinished is already true.
     */
    @Override
    public void imageFailure(int x, int y, int zoom, Object stamp) {
        if (!(stamp instanceof Long) || !((Long) stamp).equals(timestamp) || downloadFinished) {
            return;
        }
        downloadFinished = true;
        // The next request makes a fresh bitmap, with its own zoom and mode.
        mBitmap = null;
        if (mFinish != null) {
            if (_isQueryByPanoId) {
                mFinish.downloadFinish(null, null, mStartIndex, mRetry, _imageContext);
            } else {
                mFinish.downloadFinish(inputLatlng, null, null, null, null, 0, heading, mStartIndex, mRetry);
            }

        }
    }

    /**
     * Without a prepareDownload, every panorama is downloaded.
     */
    @Override
    public boolean isContinue(String panoId) {
        return prepareDownload != null ? prepareDownload.isNeedDownload(panoId) : true;
    }

    @Override
    public void summaryResult(String panoId, double centerHeading, Object stamp, String depth, LatLng targetLatlng) {
        OtzLog.i("summaryResult");
        if (stamp.getClass() != Long.class) {
            return;
        }

        // A missing panorama for the current request is reported as a failure, the same way
        // imageFailure reports one.
        if (panoId == null) {
            OtzLog.i("panoId", "null");
            if (!stamp.equals(timestamp)) {
                return;
            }
            downloadFinished = true;
            mBitmap = null;
            if (mFinish != null) {
                if (_isQueryByPanoId) {
                    mFinish.downloadFinish(null, null, mStartIndex, mRetry, _imageContext);
                } else {
                    mFinish.downloadFinish(inputLatlng, null, null, null, null, 0, heading, mStartIndex, mRetry);
                }


            }
            return;
        }

        if (stamp != null && (Long) stamp != timestamp) {
            return;
        }

        // When prepareDownload rejects the panorama, the request is cancelled; mBitmap is kept, so
        // the next request reuses it.
        if (prepareDownload != null && !prepareDownload.isNeedDownload(panoId)) {
            if (mFinish != null) {
                mFinish.downloadCancel();
            }
            downloadFinished = true;
            return;
        }

        this.depth = depth;
        // For a pano-id request, the target and centre heading come from the caller's
        // ImageContext, and the requested panoId is kept.
        if (_isQueryByPanoId) {
            StreetImageBuffer.ImageContext c = (StreetImageBuffer.ImageContext) _imageContext;
            targetLatLng = c.target;
            this.centerHeading = c.centerHeading;
        } else {
            this.panoId = panoId;
            // When the summary gives no target position, the queried position is used instead.
            if (targetLatlng == null) {
                this.targetLatLng = inputLatlng;
            } else {
                this.targetLatLng = targetLatlng;
            }
            this.centerHeading = centerHeading;
        }

        if (!totalPicture) {
            calculateDownloadParameter(this.centerHeading);
        } else {
            calculateTotalParameter(this.centerHeading);
        }

        // Strip mode always asks for zoom 3 tiles; panorama mode uses the zoom stored on each
        // index.
        if (!totalPicture) {
            for (ImageIndex i : x) {
                tileDownloader.get(this.panoId, i.x, i.y, 3, stamp);
            }
        } else {
            for (ImageIndex i : x) {
                tileDownloader.get(this.panoId, i.x, i.y, i.zoom, stamp);
            }
        }

    }
}
