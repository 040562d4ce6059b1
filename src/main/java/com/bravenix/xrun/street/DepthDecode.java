/*
 * Turns encoded depth-map strings into per-pixel distance arrays. Both decoders read a header, a
 * table of planes (normal n and offset d) and one plane index per pixel, then cast a ray from
 * spherical angles for every pixel and take |d / (n · ray)| as its depth, with 100 where no plane
 * applies. decode reads URL-safe base64 of zlib data with plain indices; decodeqq reads plain
 * base64 with run-length-coded indices. All byte fields go through the little-endian toInt and
 * toFloat helpers, and either decoder returns an empty array if any step throws.
 */
package com.bravenix.xrun.street;

import android.util.Base64;

import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DepthDecode {
    /**
     * One plane as a unit normal n of three floats and a distance d.
     */
    public static class Plane {
        float[] n;
        float d;
        public String toString() {
            return String.format("n0:%.16f n1:%.16f n2:%.16f d:%.16f",this.n[0],this.n[1],this.n[2],this.d);
        }
    }

    public static float[] decode(String content) {
        float[] dlist;
        try {
            // preprocess
            while (true) {
                // Pads with '=' to a multiple of four and maps '-' and '_' back to '+' and '/', so
                // URL-safe base64 decodes with the default alphabet; e.g. length 10 gets two '='.
                if (content.length() % 4 != 0) {
                    content += "=";
                } else {
                    break;
                }
            }
            content = content.replace('-', '+').replace('_', '/');

            // prepare the buffer
            byte[] value = Base64.decode(content, Base64.DEFAULT);
            byte[] out = DepthDecode.zlibDecompress(value);



            int offset = 0;

            // header info parsing
            int header = out[offset];
            offset += 1;
            int number_of_planes = DepthDecode.toInt(out, offset, 2);
            offset += 2;
            int width = DepthDecode.toInt(out, offset, 2);
            offset += 2;
            int height = DepthDecode.toInt(out, offset, 2);
            offset += 2;
            int offset_color = DepthDecode.toInt(out, offset, 2);
            offset += 2;

            // Ensures the width*height index bytes fit after offset_color; the product is formed
            // in long so large sizes cannot wrap.
            if ((long) width * height > (long) out.length - offset_color) {
                throw new IllegalArgumentException("depth map size exceeds data");
            }

            // read color data
            byte[] indices = new byte[width*height];
            for (int i = 0; i < width*height; i++) {
                indices[i] = out[i+offset_color];
            }
            // plane data follows the color data
            offset = offset_color + width*height;

            // read plane data
            Plane[] planes = new Plane[number_of_planes];
            for (int i = 0; i < number_of_planes; i++) {
                Plane plane = new Plane();
                plane.n = new float[3];
                plane.n[0] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.n[1] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.n[2] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.d = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                planes[i] = plane;
            }


            float[] depth = new float[width*height];

            double[] sin_theta = new double[height];
            double[] cos_theta = new double[height];
            double[] sin_phi = new double[width];
            double[] cos_phi = new double[width];

            for (int y = 0; y < height; y++) {
                // Row 0 gets theta = pi and the last row 0, e.g. height 3 gives pi, pi/2, 0.
                double theta = (double)(height - y - 1) / (height - 1) * Math.PI;
                sin_theta[y] = Math.sin(theta);
                cos_theta[y] = Math.cos(theta);
            }
            for (int x = 0; x < width; x++) {
                // Column 0 gets 2.5 pi and the last column pi/2, e.g. width 5 gives 2.5 pi at x =
                // 0 and 1.5 pi at x = 2.
                double phi = (double)(width - x - 1) / (width - 1) * Math.PI * 2 + Math.PI / 2;
                sin_phi[x] = Math.sin(phi);
                cos_phi[x] = Math.cos(phi);
            }

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Index bytes are read signed, so only values 1 to 127 select a plane; 0 and
                    // bytes above 127 get the fallback depth 100.
                    int p = indices[y * width + x];
                    double v0 = sin_theta[y] * cos_phi[x];
                    double v1 = sin_theta[y] * sin_phi[x];
                    double v2 = cos_theta[y];
                    if (p > 0) {
                        Plane plane = planes[p];
                        // Distance along the ray to the plane, e.g. n = (0, 0, 1), d = 2 and a ray
                        // with v2 = 1 gives 2.
                        float t = (float)Math.abs(plane.d / (plane.n[0] * v0 + plane.n[1] * v1 + plane.n[2] * v2));
                        depth[y * width + (width - x - 1)] = t;
                    } else {
                        depth[y * width + (width - x - 1)] = 100;
                    }
                }
            }

            // Writing depth at the mirrored column and reading it back mirrored leaves each
            // column's value at its own x in dlist.
            dlist = new float[width*height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float f = depth[y * width + (width - x - 1)];
                    dlist[y * width + x] = f;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dlist = new float[0];
        }
        return dlist;
    }

    public static float[] decodeqq(String content) {
        float[] dlist;
        int offset = 0;
        try {
            // prepare the buffer
            byte[] out = Base64.decode(content,Base64.DEFAULT);

            // header info reading
            int header = DepthDecode.toInt(out, offset, 2);
            offset += 2;
            int width = (int) DepthDecode.toInt(out, offset, 4);
            offset += 4;
            int height = (int) DepthDecode.toInt(out, offset, 4);
            offset += 4;
            float foot = DepthDecode.toFloat(out, offset, 4);
            offset += 4;
            int number_of_planes = 0;
            number_of_planes = DepthDecode.toInt(out, offset, 1);
            offset += 1;

            // plane info reading
            Plane[] planes = new Plane[number_of_planes];
            for (int i = 0; i < number_of_planes; i++) {
                Plane plane = new Plane();
                plane.n = new float[3];
                plane.n[0] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.n[1] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.n[2] = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                plane.d = DepthDecode.toFloat(out,offset,4);
                offset += 4;
                planes[i] = plane;
            }

            // Byte length of the run-length block; it is read as buflen/2 (length, value) pairs.
            int buflen = DepthDecode.toInt(out, offset, 4);
            offset += 4;
            // each (length, value) pair covers at most 255 pixels
            long maxPixels = (long) Math.max(out.length - offset, 0) / 2 * 255;
            if (width < 0 || height < 0 || width > maxPixels || height > maxPixels
                    || (long) width * height > maxPixels) {
                throw new IllegalArgumentException("depth map size exceeds data");
            }
            int count = 0;
            byte[] indices = new byte[width*height];

            // run-length encoded plane indices: (length, value) byte pairs
            for (int i = 0; i < buflen/2; i++) {
                // Run length is read unsigned (0..255) and the value byte is copied as is, e.g.
                // pairs (3, 5) and (2, 254) fill 5, 5, 5, 254, 254.
                int len = DepthDecode.toInt(out, offset + i * 2, 1);
                byte p = out[offset + i * 2 + 1];
                for (int j = 0; j < len; j++) {
                    if (count + j < 0 || count + j >= indices.length)
                        OtzLog.i("here", String.format("%d %d %d", j, len, count));
                    indices[count + j] = p;
                }
                if (len < 0)
                    OtzLog.i("here2", String.format("%d %d %d", len, count, i));
                count += len;
            }

            float[] depth = new float[width*height];

            double[] sin_theta = new double[height];
            double[] cos_theta = new double[height];
            double[] sin_phi = new double[width];
            double[] cos_phi = new double[width];

            for (int y = 0; y < height; y++) {
                // Latitude-style angle: pi/2 at row 0, falling by pi/height per row, e.g. height 4
                // gives pi/2, pi/4, 0, -pi/4.
                double theta = (0.5 - (double) y * 1 / height) * Math.PI;
                sin_theta[y] = Math.sin(theta);
                cos_theta[y] = Math.cos(theta);
            }
            for (int x = 0; x < width; x++) {
                // Column 0 gets 2 pi, falling by 2 pi/width per column, e.g. width 4 gives 2 pi,
                // 1.5 pi, pi, 0.5 pi.
                double phi = (1 - (double) x * 1 / width) * Math.PI * 2;
                sin_phi[x] = Math.sin(phi);
                cos_phi[x] = Math.cos(phi);
            }

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Here the index is read unsigned, and the ray uses theta as elevation: (cos
                    // theta cos phi, cos theta sin phi, sin theta).
                    int p = DepthDecode.toInt(indices, y*width+x,1);
                    double v0 = cos_theta[y] * cos_phi[x];
                    double v1 = cos_theta[y] * sin_phi[x];
                    double v2 = sin_theta[y];

                    // 254 marks pixels without a plane
                    if (p != 254) {
                        Plane pl = planes[p];
                        float t = (float)Math.abs(pl.d / (pl.n[0] * v0 + pl.n[1] * v1 + pl.n[2] * v2));
                        depth[y * width + (width - x - 1)] = t;
                    } else {
                        depth[y * width + (width - x - 1)] = 100;
                    }
                }
            }

            dlist = new float[width*height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float f = depth[y * width + (width - x - 1)];
                    dlist[y * width + x] = f;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dlist = new float[0];
        }
        return dlist;
    }


    /**
     * Reinterprets a little-endian integer's bits as an IEEE float.
     */
    public static float toFloat(byte[] input, int offset, int size) {
        int i = DepthDecode.toInt(input,offset,size);
        return Float.intBitsToFloat(i);
    }

    /**
     * Same bit reinterpretation as toFloat, returning a float.
     */
    public static float toDouble(byte[] input, int offset, int size) {
        int i = DepthDecode.toInt(input,offset,size);
        return Float.intBitsToFloat(i);
    }

    // little-endian integer of the given byte size
    public static int toInt(byte[] input, int offset, int size) {
        int fint = 0;
        int len = size;
        for (int i = len - 1; i >= 0; i--) {
            int off = (i) * 8;
            int ind = i + offset;
            // Byte i is shifted left by 8*i, e.g. bytes 0x34, 0x12 give 0x1234; with size 4 the
            // top byte sets the sign.
            fint |= (input[ind] & 0xFF) << off;
        }
        return fint;
    }

    /**
     * Inflates in 1024-byte chunks for as long as each chunk comes back full, then appends the
     * first shorter chunk; a DataFormatException is printed rather than thrown, and the bytes
     * gathered so far are returned.
     */
    public static byte[] zlibDecompress(byte[] input) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        byte[] content = new byte[1024];
        int n = 0;
        try {
            while ((n = inflater.inflate(content, 0, 1024)) == 1024) {
                try {
                    buffer.write(content);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        if (n > 0) {
            buffer.write(content,0,n);
        }
        byte[] b = buffer.toByteArray();

        return b;
    }


    /**
     * finish() is called before the loop so deflate drains all output in 8 KB chunks until
     * finished; end() frees the deflater.
     */
    public static byte[] zlibCompress(byte[] input) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int byteCount = 0;
        while (!deflater.finished()) {
            byteCount = deflater.deflate(buf);
            baos.write(buf,0,byteCount);
        }
        deflater.end();
        return baos.toByteArray();
    }
}
