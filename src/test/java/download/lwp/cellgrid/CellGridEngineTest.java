/*
 * Drives the wallpaper end to end through WallpaperHost. It checks what reaches the screen bitmap
 * and the engine's fields: the grid and frame posting, touch trails, ripples and rings, launcher
 * drops and taps, the pattern, random ripples, the charging pulse, battery bands, the charging
 * colour and settings. Each test builds its own host, and that host clears the static flags, so no
 * state carries from one test into the next. Frames advance only when a test calls frames(), which
 * makes counts such as 17 or 30 frames exact.
 */
package download.lwp.cellgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One test a job of the wallpaper, each started through MainActivity's engine on a 1080x1920
 * surface. Small cells are 40 px wide and step by 20 px from the centre (540, 960).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellGridEngineTest
{
	/**
	 * Fully opaque pure colours, so shows() can check each channel against its high or low bound.
	 */
	static final int RED = 0xFFFF0000;
	static final int GREEN = 0xFF00FF00;
	static final int BLUE = 0xFF0000FF;
	static final int MAGENTA = 0xFFFF00FF;

	/**
	 * Settings with the pattern and its ring waves off, so that only the job at hand draws.
	 */
	static Object[] quiet(Object... settings)
	{
		// The two off-switches go first, so a caller passing either key again overrides them,
		// because set() commits the pairs in order.
		Object[] all = new Object[settings.length + 4];
		all[0] = "animEnableKey";
		all[1] = false;
		all[2] = "rippleKey";
		all[3] = false;
		System.arraycopy(settings, 0, all, 4, settings.length);
		return all;
	}

	@Test
	public void startBuildsTheTintedGridAndFramesRunWhileVisible() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED, "fadePref", "dark"));
		// A tile spans 20 to 60 px: its centre shows the cell under the dark fade, its corner
		// the black between cells.
		Bitmap grid = host.service.backgroundBitmap;
		assertTrue(Color.blue(grid.getPixel(40, 40)) > 20 && Color.blue(grid.getPixel(40, 40)) < 70);
		assertEquals(Color.BLACK, grid.getPixel(22, 22));
		// The ripple art at (20, 20) takes the chosen colour exactly; later tests read this pixel
		// to see the current tint.
		assertEquals(RED, host.service.rippleBitmap.getPixel(20, 20));
		// The first frame has already copied the grid to the screen, because the host makes the
		// engine visible.
		assertEquals(Color.blue(grid.getPixel(40, 40)), Color.blue(host.screen.getPixel(40, 40)));
		// A frame stays queued after start, so drawing continues.
		assertTrue(host.posting());

		host.engine.onVisibilityChanged(false);
		assertFalse(host.posting());
		host.engine.onVisibilityChanged(true);
		assertTrue(host.posting());
		host.engine.onSurfaceDestroyed(host.engine.getSurfaceHolder());
		assertFalse(host.posting());
		// Becoming visible after the surface is gone, then onDestroy, must leave no frame queued.
		host.engine.onVisibilityChanged(true);
		host.engine.onDestroy();
		assertFalse(host.posting());
	}

	@Test
	public void touchTrailLightsTheCellsCrossedAndFades() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED, "rippleTypePref", "none"));
		CellGridEngine engine = host.engine;
		host.touch(MotionEvent.ACTION_DOWN, 200, 400);
		host.touch(MotionEvent.ACTION_MOVE, 240, 400);
		host.touch(MotionEvent.ACTION_MOVE, 280, 400);
		host.touch(MotionEvent.ACTION_MOVE, 320, 400);
		// Four events 40 px apart yield three trail entries.
		assertEquals(3, engine.touchCount);
		host.frames(1);
		for (int i = 0; i < 3; i++)
		{
			assertTrue(host.shows(engine.touchX[i], engine.touchY[i], RED));
		}
		// Eighteen frames in all are enough for the trail to finish and its first cell to lose the
		// colour.
		host.frames(17);
		assertFalse(engine.touchActive);
		assertFalse(host.shows(engine.touchX[0], engine.touchY[0], RED));
	}

	@Test
	public void eachFingerDownAddsARippleWithRings() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED));
		CellGridEngine engine = host.engine;
		host.touch(MotionEvent.ACTION_DOWN, 300, 600);
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = 300;
		coords[0].y = 600;
		coords[1].x = 700;
		coords[1].y = 1200;
		// ACTION_POINTER_DOWN with index 1 shifted in reports a second finger landing at (700,
		// 1200), while pointer 0 stays on the first touch.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each finger down counts once, for both ripples and ring sets.
		assertEquals(2, engine.rippleCount);
		assertEquals(2, engine.ringCount);
		host.frames(1);
		assertTrue(host.shows(engine.rippleX[0], engine.rippleY[0], RED));
		assertTrue(host.shows(engine.rippleX[1], engine.rippleY[1], RED));
		// Diagonal neighbours light up in the first wave.
		assertTrue(host.shows(engine.ringX[1] + 20, engine.ringY[1] + 20, RED));
		// Thirty-one frames outlast the 30-frame ripple and its rings.
		host.frames(30);
		assertFalse(engine.ripplesActive);
		assertFalse(engine.ringsActive);
	}

	@Test
	public void launcherDropShowsAGrowingBurstThatFades() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED));
		CellGridEngine engine = host.engine;
		// A drop command starts the burst at the drop point.
		engine.onCommand("android.home.drop", 300, 600, 0, null, false);
		host.frames(1);
		assertTrue(host.shows(engine.burstX[0], engine.burstY[0], RED));
		host.frames(14);
		// burstIndex reads 3 after 15 frames, so the burst steps more slowly than once a frame.
		assertEquals(3, engine.burstIndex);
		assertTrue(host.shows(engine.burstX[2], engine.burstY[2], RED));
		// Forty frames in all end the burst and clear its cell.
		host.frames(25);
		assertFalse(engine.burstActive);
		assertFalse(host.shows(engine.burstX[0], engine.burstY[0], RED));

		// With the alternate launcher option, a drop starts no burst and counts instead as one tap
		// toward the seven-tap sequence.
		host.set("altLauncherKey", true);
		engine.onCommand("android.home.drop", 300, 600, 0, null, false);
		assertFalse(engine.burstActive);
		assertEquals(1, engine.tapCounter);
	}

	@Test
	public void patternRunsAtTheCentreEveryDelayAndHoldsWhileRipplesLive() throws Exception
	{
		// Not quiet: the pattern is on, with the idle hold and a delay of 0.
		WallpaperHost host = new WallpaperHost("rippleKey", false, "animIdleKey", true, "animDelayPref", "0", "colorKey", RED);
		CellGridEngine engine = host.engine;
		assertTrue(engine.animating);
		// The pattern starts with the engine, and the first frame paints the origin cell.
		assertTrue(host.shows(host.service.originX, host.service.originY, RED));
		runToEnd(host);
		// A delay of 0 counts as 100 ms.
		Thread.sleep(150);
		host.frames(1);
		assertTrue(engine.animating);

		// With animIdleKey, a tap's ripple holds the next run through its 30 frames, here 20 ms
		// apart, and no longer.
		runToEnd(host);
		host.touch(MotionEvent.ACTION_DOWN, 200, 400);
		for (int i = 0; i < 40 && !engine.animating; i++)
		{
			Thread.sleep(20);
			host.frames(1);
			// No run may start before the 31st frame, while the ripple still lives.
			assertTrue(i >= 30 || !engine.animating);
		}
		assertTrue(engine.animating);

		// With both off, no new run starts once the delay has passed.
		host.set("animEnableKey", false, "rippleKey", false);
		Thread.sleep(150);
		host.frames(1);
		assertFalse(engine.animating);
	}

	/**
	 * Steps frames until the current run stops, and fails if 200 frames pass first.
	 */
	static void runToEnd(WallpaperHost host)
	{
		for (int i = 0; i < 200 && host.engine.animating; i++)
		{
			host.frames(1);
		}
		assertFalse(host.engine.animating);
	}

	@Test
	public void ringWavesSpreadFromTheCentreAtTheSpeedSet() throws Exception
	{
		// Speed 8 starts a ring every 2 frames; ring 1 begins with the cell two below the origin.
		// The run starts after the first frame's drawing, so ring 0 shows from the second.
		WallpaperHost host = new WallpaperHost("animEnableKey", false, "mainRippleSpeedPref", "8", "colorKey", RED);
		float x = host.service.ringOriginX;
		float y = host.service.ringOriginY;
		assertTrue(host.shows(x, y, RED));
		// 40 px is two lattice steps of 20.
		assertFalse(host.shows(x, y + 40, RED));
		host.frames(2);
		assertTrue(host.shows(x, y + 40, RED));
	}

	@Test
	public void sevenLauncherTapsPlayTheSequence() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("colorKey", RED));
		CellGridEngine engine = host.engine;
		for (int i = 0; i < 7; i++)
		{
			engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 100, 0, null, false);
		}
		assertTrue(engine.tapSequenceActive);
		host.frames(1);
		// The sequence's first frame lights the cell three lattice steps right of and above the
		// origin.
		assertTrue(host.shows(host.service.originX + 60, host.service.originY - 60, RED));
		host.frames(30);
		assertFalse(engine.tapSequenceActive);
		// The sequence ends within 31 frames, and ending it also resets the tap count.
		assertEquals(0, engine.tapCounter);
	}

	@Test
	public void randomRipplesComeOneToThreeAtTheIntervalSet() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("randomRipplesKey", true, "randomAmountKey", 0, "colorKey", RED));
		CellGridEngine engine = host.engine;
		assertEquals(1750, host.service.randomRippleInterval);
		// Marking a ripple as just fired keeps the next 31 frames free of random ripples.
		host.service.lastRandomRipple = System.currentTimeMillis();
		host.frames(31);
		assertFalse(engine.ripplesActive);
		// Backdating by one interval makes the next frame due for random ripples.
		host.service.lastRandomRipple -= 1750;
		host.frames(1);
		assertTrue(engine.rippleCount >= 1 && engine.rippleCount <= 3);
		assertTrue(host.shows(engine.rippleX[0], engine.rippleY[0], RED));
	}

	@Test
	public void backgroundPulsesWhileChargingAtTheSpeedSet() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("fadePref", "none", "pulsingBackgroundKey", true,
				"pulseWhileChargingKey", true, "pulsingSpeedsKey", "2"));
		// The cell's blue channel is the baseline; while not charging, the pulse stays off and 20
		// frames leave it unchanged.
		int cell = Color.blue(host.service.backgroundBitmap.getPixel(40, 40));
		host.frames(20);
		assertEquals(cell, Color.blue(host.screen.getPixel(40, 40)));

		host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		host.frames(1);
		// At speed mode 2 the chosen step lies between 8 and 13.
		assertTrue(host.service.pulseStep >= 8 && host.service.pulseStep <= 13);
		host.frames(10);
		assertTrue(Color.blue(host.screen.getPixel(40, 40)) < cell);
	}

	@Test
	public void batteryMeterTintsByBandAndRetintsAtTheNextPoll() throws Exception
	{
		// Thresholds 20, 75 and 50 sort to 75, 50 and 20, with GREEN, BLUE and RED.
		WallpaperHost host = new WallpaperHost(quiet("batteryMeterKey", true, "thresholdQuantityKey", "3",
				"batterythreshold_1_key", 20, "batterythreshold_2_key", 75, "batterythreshold_3_key", 50,
				"threshold1ColorKey", RED, "threshold2ColorKey", GREEN, "threshold3ColorKey", BLUE));
		// 80 % is above every threshold: the default colour.
		assertEquals(-7608065, host.service.rippleBitmap.getPixel(20, 20));
		host.battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
		host.frames(1);
		// A new report alone changes nothing until the next poll.
		assertEquals(-7608065, host.service.rippleBitmap.getPixel(20, 20));
		// Moving the last check back 60 s makes the next frame poll.
		host.service.lastBatteryCheck -= 60000;
		host.frames(1);
		// 40 % lies under 75 and 50 but over 20, so the lowest threshold at or above it is 50,
		// whose colour is BLUE.
		assertEquals(BLUE, host.service.rippleBitmap.getPixel(20, 20));
	}

	@Test
	public void chargingSwitchesToTheChargingColourAndBack() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("chargingKey", true, "chargingColorKey", MAGENTA, "colorKey", RED));
		assertEquals(RED, host.service.rippleBitmap.getPixel(20, 20));
		host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// The retint flagged by the broadcast has landed by the second frame.
		host.frames(2);
		assertEquals(MAGENTA, host.service.rippleBitmap.getPixel(20, 20));
		host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		host.frames(2);
		assertEquals(RED, host.service.rippleBitmap.getPixel(20, 20));
	}

	@Test
	public void settingsApplyAtOnce() throws Exception
	{
		WallpaperHost host = new WallpaperHost(quiet("fadePref", "none", "colorKey", RED));
		MainActivity service = host.service;
		int cell = Color.blue(service.backgroundBitmap.getPixel(40, 40));
		host.set("fadePref", "light");
		assertTrue(Color.blue(service.backgroundBitmap.getPixel(40, 40)) > cell);
		// The light fade also lifts the gap between cells above black.
		assertTrue(Color.blue(service.backgroundBitmap.getPixel(22, 22)) > 0);
		host.set("fadePref", "dark");
		assertTrue(Color.blue(service.backgroundBitmap.getPixel(40, 40)) < cell);

		host.set("sizePref", "big");
		// cellSize is the lattice step: 40, 30 and 20 for big, medium and small.
		assertEquals(40, service.cellSize, 0);
		host.set("sizePref", "medium");
		assertEquals(30, service.cellSize, 0);
		host.set("sizePref", "small");
		assertEquals(20, service.cellSize, 0);

		host.set("colorKey", GREEN);
		assertEquals(GREEN, service.rippleBitmap.getPixel(20, 20));
		host.set("speedPrefText", "60");
		// 1000 / 60 = 16 in integer division.
		assertEquals(16, service.frameDelay);
		host.set("animDelayPref", "2");
		// The delay is set in seconds and kept in milliseconds.
		assertEquals(2000, service.animDelay);
	}
}
