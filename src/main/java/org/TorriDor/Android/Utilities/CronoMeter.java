/*
 * Times wall-clock milliseconds, either statically since the last init() or per instance, where
 * pause() banks the running span, resume() restarts the clock and stop() returns the total.
 */
package org.TorriDor.Android.Utilities;

public final class CronoMeter {

    private static long log;
    private long time;
    private float elapsedTime = 0;
    private boolean isAlive = false;
    private boolean isPaused = false;

    /**
     * Before any init() the static field is still 0, so this returns milliseconds since the epoch.
     */
    public static float end() {
        return System.currentTimeMillis()-log;
    }

    public static void init() {
        log = System.currentTimeMillis();
    }
    
    public void pause(){
        if (!isPaused & isAlive) {
            // Only the span since start or resume is added, so paused time is excluded.
            elapsedTime += (System.currentTimeMillis() - time);
            isPaused = true;
        }
    }
    
    public void resume(){
        if (isPaused & isAlive) {
            time = System.currentTimeMillis();
            isPaused = false;
        }
    }

    public void start() {
        time = System.currentTimeMillis();
        elapsedTime = 0;
        isAlive = true;
        isPaused = false;
    }

    /**
     * Returns 0 unless a run has been started.
     */
    public float stop() {
        float tt = 0;
        if (!isPaused & isAlive) {
            isAlive = false;
            tt = (elapsedTime + (System.currentTimeMillis() - time));
        }else if (isAlive & isPaused) {
            tt = elapsedTime;
        }
        return tt;
    }
}
