package net.meldetra.wearnexty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: mvn -B test -Dtest=NextyWearStart.
 * Not part of the test suite; it writes a picture of the main screen to target/nexty-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NextyWearStart {
    /**
     * NATIVE graphics mode makes draw() produce real pixels for the picture.
     */
    @Test
    public void start() throws Exception {
        NextyHost host = new NextyHost();
        NextyWearMain main = host.main.get();
        View screen = main.getWindow().getDecorView();
        // Uses the size the decor view has after setup; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; the absolute path is printed so the file can be
        // found.
        File png = new File("target/nexty-main.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("NextyWearMain started, NextyService bound: " + (NextyHost.field(main, "mNextyService") != null));
        System.out.println("Main screen: " + png);
        host.close();
    }
}
