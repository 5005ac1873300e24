/*
 * Resolves the app's own launcher entry through the package manager, then starts it the way the
 * launcher would. It then walks any chain of activities that finish and hand off to another, until
 * it reaches one that stays. The surviving window is measured and laid out at a fixed portrait
 * size, so its views have real bounds. Its visible texts are printed depth-first, and under native
 * graphics the window is drawn into a bitmap and written out.
 */
package com.android.jcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: plays the host's part. It launches the manifest's MAIN/LAUNCHER
 * activity with ACTION_MAIN, follows it to the first screen that stays up and prints the texts
 * the screen shows. Under native graphics (-Drobolectric.graphicsMode=NATIVE) it also saves a PNG
 * of that window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's package keeps other apps' launcher activities out of the
        // result.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Only the first match is used; with no launcher entry get(0) throws and the run fails.
        // The explicit class name gives launch() a non-null component to load.
        intent.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        Activity activity = launch(intent);
        // An activity that finishes at once has handed on to the screen it started.
        while (activity.isFinishing()) {
            // Each call pops one recorded start, so a chain A to B to C ends on C; null means the
            // activity finished without starting anything, and it is the one printed.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            activity = launch(next);
        }
        // Runs tasks the screen posted while starting, so views updated from them show their final
        // text.
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // EXACTLY forces the decor view to this size whatever its content wants; without measure
        // and layout every view would be zero-sized and draw nothing.
        int width = 720, height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // Outside native mode drawing yields no real pixels, so only the text dump is produced.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the JVM's working directory; if target does not exist there,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; asSubclass throws ClassCastException if the named class is
        // not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making its window visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree, so hidden screens
        // add no text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped; a parent's own text prints before its children's, in child
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
