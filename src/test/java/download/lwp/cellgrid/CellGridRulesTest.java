/*
 * Pins down the rules beneath the engine's jobs. These are: when a full touch trail hands cells to
 * the tap overlay, how ring waves depend on the ripple type, how battery thresholds sort and pick
 * a band, how bad speed and delay settings are reset and written back, how many rings a cell size
 * gives, how points snap to the lattice, and the time window for seven taps. Each test builds a
 * fresh host, and poll and tap hold the steps that several tests repeat.
 */
package download.lwp.cellgrid;

import static download.lwp.cellgrid.CellGridEngineTest.BLUE;
import static download.lwp.cellgrid.CellGridEngineTest.GREEN;
import static download.lwp.cellgrid.CellGridEngineTest.MAGENTA;
import static download.lwp.cellgrid.CellGridEngineTest.RED;
import static download.lwp.cellgrid.CellGridEngineTest.quiet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules that the jobs rest on, on the same 1080x1920 surface with small cells.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellGridRulesTest
{
	@Test
	public void fullTrailHandsNewCellsToTheTapOverlay() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED));
		CellGridEngine engine = host.engine;
		host.touch(MotionEvent.ACTION_DOWN, 200, 400);
		// Cycles the moves across eight columns 40 px apart until the trail reaches 300 entries,
		// with 400 moves as a bound.
		for (int i = 0; i < 400 && engine.touchCount < 300; i++)
		{
			host.touch(MotionEvent.ACTION_MOVE, 240 + 40 * (i % 8), 400);
		}
		assertEquals(300, engine.touchCount);
		// A move to a new spot once the trail is full becomes the overlay's first entry.
		host.touch(MotionEvent.ACTION_MOVE, 600, 700);
		assertTrue(host.service.tapOverlayActive);
		assertEquals(1, engine.tapCount);
		host.frames(1);
		assertTrue(host.shows(engine.tapX[0], engine.tapY[0], RED));
	}

	@Test
	public void ringWavesFollowTheRippleType() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED));
		CellGridEngine engine = host.engine;
		String[] types = { "xType", "hybridType", "oType" };
		for (int t = 0; t < types.length; t++)
		{
			// The type is set before the touch so that touch's rings use it, and the 40 frames per
			// pass let the waves end before the next type.
			host.set("rippleTypePref", types[t]);
			host.touch(MotionEvent.ACTION_DOWN, 300, 600);
			float x = engine.ringX[0];
			float y = engine.ringY[0];
			// Wave 1 adds the cell two above, but not in xType.
			host.frames(1);
			assertEquals(t > 0, host.shows(x, y - 40, RED));
			// Wave 2, from the tenth frame, adds the cell four above, and oType one left and
			// three above too.
			host.frames(9);
			assertEquals(t > 0, host.shows(x, y - 80, RED));
			// Only oType, index 2, adds this cell.
			assertEquals(t > 1, host.shows(x - 20, y - 60, RED));
			host.frames(30);
			assertFalse(engine.ringsActive);
		}
		host.set("rippleTypePref", "none");
		host.touch(MotionEvent.ACTION_DOWN, 300, 600);
		// With type none a touch makes no rings.
		assertEquals(0, engine.ringCount);
	}

	@Test
	public void thresholdsSortDescendingAndTheBandIsTheLowestAtOrAboveTheLevel() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("batteryMeterKey", true, "thresholdQuantityKey", "5",
				"batterythreshold_1_key", 30, "batterythreshold_2_key", 90, "batterythreshold_3_key", 10,
				"batterythreshold_4_key", 60, "batterythreshold_5_key", 45,
				"threshold1ColorKey", RED, "threshold2ColorKey", GREEN, "threshold3ColorKey", BLUE,
				"threshold4ColorKey", MAGENTA, "threshold5ColorKey", 0xFF00FFFF));
		// Colours move with their levels: 30 with RED ends fourth, and 10 with BLUE ends last.
		assertArrayEquals(new int[] { 90, 60, 45, 30, 10 }, host.service.sortedLevels);
		assertArrayEquals(new int[] { GREEN, MAGENTA, 0xFF00FFFF, RED, BLUE }, host.service.sortedColors);
		// The host's battery reads 80 %.
		assertEquals(GREEN, host.service.rippleBitmap.getPixel(20, 20));
		poll(host, 10);
		// 10 % equals the lowest threshold, so "at or above" includes equality and the band is
		// BLUE.
		assertEquals(BLUE, host.service.rippleBitmap.getPixel(20, 20));
		poll(host, 95);
		// 95 % is above every threshold, which leaves the default colour.
		assertEquals(-7608065, host.service.rippleBitmap.getPixel(20, 20));
	}

	/**
	 * Sends a new sticky report and backdates the last check, so the very next frame polls.
	 */
	static void poll(WallpaperHost host, int level)
	{
		host.battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING);
		host.service.lastBatteryCheck -= 60000;
		host.frames(1);
	}

	@Test
	public void badSpeedAndDelaySettingsAreReset() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet());
		SharedPreferences prefs = host.service.getSharedPreferences("settingsKey", Context.MODE_PRIVATE);
		// Text that is not a number falls back to a speed of 30, giving a frame delay of 1000 / 30
		// = 33, and the fallback is written back as "30".
		host.set("speedPrefText", "fast");
		assertEquals(30, host.service.animSpeed);
		assertEquals(33, host.service.frameDelay);
		assertEquals("30", prefs.getString("speedPrefText", null));
		// A speed of 0 is reset in the same way.
		host.set("speedPrefText", "0");
		assertEquals(30, host.service.animSpeed);
		assertEquals("30", prefs.getString("speedPrefText", null));

		// A bad delay falls back to 5 s, stored as "5" and used as 5000 ms.
		host.set("animDelayPref", "soon");
		assertEquals(5000, host.service.animDelay);
		assertEquals("5", prefs.getString("animDelayPref", null));
		// A delay of 0 is not reset, but runs as 100 ms.
		host.set("animDelayPref", "0");
		assertEquals(100, host.service.animDelay);
	}

	@Test
	public void ringCountFollowsTheCellSize() throws Exception
	{
		// Half the longer side over the cell width, plus 5 for small cells and 1 otherwise.
		WallpaperHost host = new WallpaperHost(quiet());
		assertEquals(24 + 5, host.service.ringTotal);
		assertEquals(90 - 5 + 5 * 29, host.service.ringEndSlot);
		host.set("sizePref", "medium");
		// 960 / 60 = 16, plus 1.
		assertEquals(16 + 1, host.service.ringTotal);
		host.set("sizePref", "big");
		// 960 / 80 = 12, plus 1.
		assertEquals(12 + 1, host.service.ringTotal);
	}

	@Test
	public void pointsSnapToTheLatticeByParity() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet());
		CellGridEngine engine = host.engine;
		// Offsets in cells from the centre (540, 960): matching parity keeps the row, the rest
		// move up a cell; the left edge is one cell left of the point's column.
		float[][] cases = { { 580, 960, 560, 960 }, { 560, 960, 540, 940 }, { 520, 980, 500, 980 }, { 520, 960, 500, 940 } };
		for (int i = 0; i < cases.length; i++)
		{
			host.touch(MotionEvent.ACTION_DOWN, cases[i][0], cases[i][1]);
			assertEquals(cases[i][2], engine.rippleX[i], 0);
			assertEquals(cases[i][3], engine.rippleY[i], 0);
		}

		// A drop snaps to the lattice point itself, and snapping again each frame keeps it.
		engine.onCommand("android.home.drop", 555, 975, 0, null, false);
		host.frames(1);
		assertEquals(560, engine.burstX[0], 0);
		assertEquals(960, engine.burstY[0], 0);
		host.frames(3);
		assertEquals(560, engine.burstX[0], 0);
		assertEquals(960, engine.burstY[0], 0);
	}

	@Test
	public void sevenTapsCountOnlyWithinTheWindow() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet());
		CellGridEngine engine = host.engine;
		tap(engine, 6);
		// Thirty frames after six taps is still inside the window.
		host.frames(30);
		tap(engine, 1);
		assertTrue(engine.tapSequenceActive);
		host.frames(30);

		tap(engine, 6);
		// Thirty-two frames is past the window, so the counter goes back to 0 and one more tap
		// cannot complete the seven.
		host.frames(32);
		assertEquals(0, engine.tapCounter);
		tap(engine, 1);
		assertFalse(engine.tapSequenceActive);
	}

	static void tap(CellGridEngine engine, int times)
	{
		for (int i = 0; i < times; i++)
		{
			engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 100, 0, null, false);
		}
	}
}
