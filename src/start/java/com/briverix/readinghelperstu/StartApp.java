/*
 * Runs the app's launch under Robolectric so a person can look at the result. It starts
 * SchoolServer on its port, finds the launcher activity through the package manager's launch
 * intent, and takes that activity through setup. It waits for the school list, prints the login
 * screen's version label, field contents or hints and schools, and saves the drawn screen as a
 * PNG. The server is stopped in finally, so a failure does not leave the port bound.
 */
package com.briverix.readinghelperstu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import schoolserver.SchoolServer;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host: the school server
 * replacement on its port, the application the manifest names, then the manifest's launcher
 * activity. Prints what the login screen shows and saves a picture of it.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolServer server = new SchoolServer(SchoolServer.PORT);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            // The launch intent names the activity only as a class-name string, so the class is
            // loaded by name and checked to be an Activity before it is built.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            Spinner schools = screen.findViewById(R.id.et_school);
            // The school list comes from the server on another thread; the main looper is run
            // every 20 ms until the spinner has items or 15 s pass, so the output may show no
            // schools.
            long end = System.currentTimeMillis() + 15000;
            while (schools.getCount() == 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One more idle lets work posted after the adapter update, such as the selection, run
            // before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Application: " + application.getClass().getName());
            System.out.println("Launcher activity: " + launcher.getName());
            System.out.println("Version label: " + ((TextView) screen.findViewById(R.id.app_version)).getText());
            System.out.println("User name: " + shown(screen.findViewById(R.id.et_username)));
            System.out.println("Password: " + shown(screen.findViewById(R.id.et_userpwd)));
            for (int i = 0; i < schools.getCount(); i++) {
                System.out.println("School: " + schools.getItemAtPosition(i) + (i == schools.getSelectedItemPosition() ? " (selected)" : ""));
            }

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, set by the @Config qualifiers: 360
            // x 640 dp at xhdpi, twice as many pixels, gives 720 x 1280.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/login-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file);
        } finally {
            server.stop();
        }
    }

    private static String shown(EditText field) {
        // An empty field prints its hint with a "(hint)" prefix, so typed text and a hint can be
        // told apart.
        return field.getText().length() > 0 ? field.getText().toString() : "(hint) " + field.getHint();
    }
}
