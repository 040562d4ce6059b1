/*
 * Walks the app from its launcher activity through up to eight screens, each opened with the
 * intent the screen before it started. Every screen is set up fully and its main looper clock is
 * advanced while real time passes. Its decor view is then walked by printTexts and drawn into a
 * bitmap of its laid-out size. The walk stops at the first screen that starts nothing.
 */
package com.bravenix.xrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (README: start the app): the manifest's launcher activity under the
 * manifest's Application, the clock run past the splash delay, then each activity it starts in turn;
 * prints each screen's visible texts and writes its screenshot to target/screens/.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The cap of eight screens ends the walk even if the screens keep starting one another in
        // a cycle.
        for (int n = 1; intent != null && n <= 8; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Thirty rounds advance the clock by 15 s in all, while the 200 ms sleeps give real
            // background threads about 6 s to answer.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + n + " " + cls.getSimpleName());
            printTexts(root);
            // Both sides are at least 1 because creating a bitmap with a zero width or height
            // throws, so a view that was never laid out still gives a 1 by 1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + cls.getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone hides its whole subtree, so its children are not
        // printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
