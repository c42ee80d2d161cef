package com.jaldevan.secure.email;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jaldevan.secure.email.ui.activities.DispatcherActivity;
import com.jaldevan.secure.email.ui.activities.LoginActivity;
import com.jaldevan.secure.email.ui.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the server stand-in on a free port, the app pointed at it, the launcher activity under
 * Robolectric; each screen it shows is written as a PNG under target/screens/. It logs in as the seed
 * user given by -Dstart.user and -Dstart.password (alice/alice123 by default).
 * Run: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws IOException {
        System.out.println("Server stand-in at " + server.getUrl());
        start(DispatcherActivity.class, null);
        LoginActivity login = awaitDatacenters(next(LoginActivity.class));
        snapshot(login, "1-login");
        MainActivity main = login(login, System.getProperty("start.user", "alice"), System.getProperty("start.password", "alice123"));
        snapshot(main, "2-main");
    }

    private static void snapshot(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shown: " + file.getAbsolutePath());
    }
}
