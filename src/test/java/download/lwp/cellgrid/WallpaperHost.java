/*
 * Builds a running engine by taking it through the calls the system would make. It clears the
 * flags, sets up the service, sends a battery report, commits settings and creates the engine. It
 * then attaches and sizes the surface, allows drawing, and calls create, surface created, surface
 * changed and visible. After that, tests drive it through set, touch, broadcast, battery and
 * frames, and read results with shows. Frames run only when frames() steps the main looper, so
 * tests count them exactly.
 */
package download.lwp.cellgrid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Stand-in for the Android system's part around the wallpaper, which Robolectric does not do:
 * it binds MainActivity, creates its engine, gives it a bitmap-backed surface (stand-in for the
 * display), sends the device's sticky battery broadcast (stand-in for the battery), makes the
 * engine visible and steps its frames on the main looper.
 */
final class WallpaperHost
{
	final MainActivity service;
	final CellGridEngine engine;
	final Bitmap screen;

	/**
	 * Starts the engine on a 1080x1920 surface. Settings come in key and value pairs and are
	 * stored in "settingsKey" before the engine starts.
	 */
	WallpaperHost(Object... settings) throws Exception
	{
		int width = 1080;
		int height = 1920;
		// Static fields outlive a test in the same JVM, so each host clears them first.
		MainActivity.isCharging = false;
		MainActivity.reloadPending = false;
		service = Robolectric.setupService(MainActivity.class);
		// Sent as a sticky broadcast before the engine exists, so the engine's first poll finds 80
		// %.
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		set(settings);
		engine = (CellGridEngine) service.onCreateEngine();
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		// Every lockCanvas wraps the same bitmap, so each frame's drawing builds up in screen for
		// shows to read, and posting needs to do nothing.
		holder.mSurface = new Surface()
		{
			@Override
			public boolean isValid()
			{
				return true;
			}

			@Override
			public Canvas lockCanvas(Rect dirty)
			{
				Canvas canvas = new Canvas(screen);
				// DENSITY_NONE keeps bitmaps at their pixel size instead of scaling them for
				// screen density.
				canvas.setDensity(Bitmap.DENSITY_NONE);
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas)
			{
			}
		};
		holder.setSurfaceFrameSize(width, height);
		// Set by reflection because nothing outside the engine turns this private flag on here; it
		// is on before the lifecycle calls below.
		Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawingAllowed.setAccessible(true);
		drawingAllowed.setBoolean(engine, true);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The size arrives before visibility, and visibility is what starts the frames.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	/**
	 * Stores settings as the settings screen would; the engine's listener hears each commit.
	 */
	void set(Object... settings)
	{
		SharedPreferences.Editor editor = service.getSharedPreferences("settingsKey", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < settings.length; i += 2)
		{
			String key = (String) settings[i];
			Object value = settings[i + 1];
			// The value's type picks the putter: Boolean, Integer, otherwise String, so settings
			// read as text must be passed as strings, such as "2".
			if (value instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) value);
			}
			else if (value instanceof Integer)
			{
				editor.putInt(key, (Integer) value);
			}
			else
			{
				editor.putString(key, (String) value);
			}
			// Committing each pair on its own applies the keys one at a time, in the order given.
			editor.commit();
		}
	}

	/**
	 * Delivers a one-finger touch.
	 */
	void touch(int action, float x, float y)
	{
		// Times and meta state are 0, and the action applies to the single pointer.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Whether the surface shows the colour at the centre of the cell drawn at (x, y).
	 */
	boolean shows(float x, float y, int color)
	{
		int pixel = screen.getPixel((int) (x + service.cellHalfSize), (int) (y + service.cellHalfSize));
		int[] drawn = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
		int[] wanted = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++)
		{
			// Each channel above 128 in the wanted colour must be drawn at 100 or more, and each
			// other channel at 70 or less; for RED, a pixel of 200, 30, 60 passes.
			if (wanted[i] > 128 ? drawn[i] < 100 : drawn[i] > 70)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Delivers a broadcast, such as plugging in, as the device does.
	 */
	void broadcast(Intent intent)
	{
		service.sendBroadcast(intent);
		// idle delivers the broadcast to receivers now, before the next frame.
		idle();
	}

	/**
	 * The device's sticky battery report.
	 */
	void battery(int level, int status)
	{
		// Sticky, so a receiver registered later for ACTION_BATTERY_CHANGED gets this report at
		// once; the scale of 100 makes the level the percentage.
		service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		idle();
	}

	/**
	 * Runs up to count queued tasks on the main looper, frames among them, each at its time.
	 */
	void frames(int count)
	{
		// Stops early once nothing is queued, so count is only an upper bound.
		for (int i = 0; i < count && posting(); i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Whether a task, such as the next frame, waits on the main looper.
	 */
	boolean posting()
	{
		// A zero next-task time means the looper has nothing scheduled.
		return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
	}

	/**
	 * Runs what is due now, such as broadcasts, without the delayed frames.
	 */
	void idle()
	{
		// idle runs only the tasks due at the current time, so delayed frames stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
