/*
 * Walks the app from launch to its main screen and captures each screen it passes. The loop polls
 * every 300 ms for up to 60 s, saves a PNG and a text dump whenever the current activity changes,
 * and pages through the guide whenever it shows. On the main screen, each visible tab is tapped
 * and saved after 2 s.
 */
package cc.garmenix.yunfan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cc.garmenix.yunfan.view.activity.GuideActivity;
import cc.garmenix.yunfan.view.activity.MainActivity;

/**
 * The start: runs the real app under Robolectric as the device would, from its launcher activity,
 * with the backend replacement in the same process, and writes each screen it reaches to
 * target/screens/ (a PNG and its visible texts). Not a test: run it with
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private AppDriver driver;
    /**
     * Numbers the saved screens in the order they were reached.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        driver = new AppDriver();
        Activity shown = driver.launch();
        save(shown);
        long end = System.currentTimeMillis() + 60000;
        // Stops at MainActivity or after 60 s; when time runs out, the cast below fails.
        while (!(driver.current() instanceof MainActivity) && System.currentTimeMillis() < end) {
            driver.run(300);
            if (driver.current() != shown) {
                shown = driver.current();
                save(shown);
            }
            if (shown instanceof GuideActivity) {
                driver.finishGuide(shown);
            }
        }
        MainActivity main = (MainActivity) driver.current();
        // Gives the main screen 3 s to load before its tabs are captured.
        driver.run(3000);
        for (int id : new int[]{R.id.maintab_connect, R.id.maintab_recharge, R.id.maintab_account}) {
            View tab = main.findViewById(id);
            if (tab.getVisibility() == View.VISIBLE) {
                tab.performClick();
                driver.run(2000);
                save(main);
            }
        }
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's measured size; drawing into it needs the native graphics
        // mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The third shot of a MainActivity, for example, is saved as "03-MainActivity".
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        File dir = driver.screensDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, name + ".txt").toPath(),
                AppDriver.visibleTexts(root).getBytes(StandardCharsets.UTF_8));
    }
}
