/*
 * Runs the wallpaper with every setting at its default for 60 frames and saves the screen bitmap
 * as a PNG for viewing; it asserts nothing.
 */
package download.lwp.cellgrid;

import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the wallpaper on a 1080x1920 surface for about two seconds of frames and
 * writes what it shows to target/wallpaper.png. Run it with mvn -q test -Dtest=StartWallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper
{
	@Test
	public void start() throws Exception
	{
		WallpaperHost host = new WallpaperHost();
		host.frames(60);
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png"))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
