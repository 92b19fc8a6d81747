/*
 * Registers two simulated turntables first, so their advertisements are already being posted when
 * the first screen opens and starts scanning. It then launches through AppTestBase and lets a
 * second of looper time pass. After that it walks the decor view for its texts and draws the same
 * decor view into a bitmap for the PNG.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garvevo.stub.AxisTurntable;
import com.garvevo.stub.BigTurntable;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as a phone would, with both stand-in turntables in
 * range, prints the texts on the screen and writes target/start-screen.png. Its name keeps it out
 * of the test suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        new AxisTurntable("C0:11:22:33:44:01").advertise();
        new BigTurntable("REVO_MT500_01", "C0:11:22:33:44:02").advertise();
        Activity activity = launch();
        idle(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        // The decor view has its size only after layout. At 360dp by 640dp and xhdpi (2x), that is
        // 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png.getAbsolutePath());
    }
}
