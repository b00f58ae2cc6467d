package org.zenvevex.neshan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program, for the README's start command (not named like a test, so the normal build skips it):
 *   mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=NATIVE
 * (native graphics draws the pictures; its library exists for x86-64 Linux only: elsewhere leave the last flag out,
 * and the pictures stay blank).
 * Robolectric hosts the app: the replacement servers run on 127.0.0.1 behind the JVM proxy settings, the launcher
 * intent starts SplashScreenActivity in NeshanApplication, and the looper runs until MainActivity2 is up. What each
 * screen shows (its visible texts, and a PNG of its window) is written to the build folder, app/target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public AppHarness app = new AppHarness();

    private File folder;
    private int screen;

    @Test
    public void start() throws Exception {
        // the build folder: test-classes, which holds robolectric.properties, lies in it
        folder = new File(new File(Start.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "screens");
        folder.mkdirs();
        write(app.launch(AppHarness.launcherIntent()));
        write(app.reachMain());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Robolectric gives a wrap-content dialog window almost no width; lay it out as a device would
            View window = dialog.getWindow().getDecorView();
            int width = dialog.getOwnerActivity() != null ? dialog.getOwnerActivity().getWindow().getDecorView().getWidth() : 320;
            window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            write("dialog", window);
        }
        System.out.println("main screen up; screens written to " + folder);
    }

    private void write(Activity activity) throws IOException {
        write(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private void write(String name, View window) throws IOException {
        String file = (++screen) + "-" + name;
        StringBuilder texts = new StringBuilder();
        collectTexts(window, texts);
        Files.write(new File(folder, file + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(folder, file + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + ":\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder into) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            into.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), into);
    }
}
