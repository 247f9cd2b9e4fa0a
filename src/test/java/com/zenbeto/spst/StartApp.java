/*
 * Resolves the launcher activity through the package manager instead of naming a class, so it
 * opens whatever the manifest declares. It then walks the visible view tree depth-first, printing
 * non-empty text, and renders the decor view into a bitmap. NATIVE graphics mode makes that draw
 * produce real pixels for the PNG.
 */
package com.zenbeto.spst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the host's part only. Starts the stub app server and prosody, points the
 * app at them, opens the launcher activity of the manifest, prints what the screen shows and
 * saves it as target/screen.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Servers.start(context);
        // The ports are the ones Servers.start picked with freePort, so they change from run to
        // run.
        System.out.println("app server on 127.0.0.1:" + Servers.app.getPort()
                + ", chat server on 127.0.0.1:" + Servers.chatPort);
        // Returns the MAIN/LAUNCHER intent of the app's own package; if the manifest has no such
        // activity it returns null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails with ClassCastException if the named class is not an Activity. setup
        // runs the activity up to visible, so its window gets laid out.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        // createBitmap throws for a zero width or height, so this relies on setup having measured
        // and laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/screen.png");
    }

    static void print(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so its children are
        // never printed even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
