package kr.brivolor.isekaitalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: what Android does with the manifest's launcher activity, with Robolectric as the host.
 * Starts the stand-ins, launches the app, lets it run and saves the screen to target/start.png;
 * then signs up through 회원가입 as a new user does and saves the home screen to target/home.png.
 * Not part of the default test run: see README.md.
 */
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start extends Screen {
    @Test public void start() throws Exception {
        updates.publish(new File(System.getProperty("app.apk")), 1, MainActivity.VERSION, "");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        app = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        run();
        save("start.png");
        signUp();
        run();
        save("home.png");
    }

    void run() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    void save(String name) throws Exception {
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved target/" + name + ":\n" + shown());
    }
}
