/*
 * Runs a live wallpaper that paints a tiled cell grid and layers fading, grid-snapped effects over
 * it: finger trails, tap overlays, touch ripples with expanding rings, a drop burst, a timed
 * pattern run and a seven-tap sequence. drawFrame locks the surface, lets drawRipples advance and
 * paint every active effect for one tick, then reposts itself on the activity's handler. Touch
 * events and launcher commands only record positions, ages and flags in parallel arrays, which
 * drawRipples ages and clears. Preference and surface changes go through
 * onSharedPreferenceChanged, which recomputes timings and, through loadCellBitmaps or
 * reloadBitmaps, rebuilds the grid and tinted cell images stored on the shared MainActivity.
 */
package download.lwp.cellgrid;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.BatteryManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.Vector;

/**
 * Built around one MainActivity instance and registered as a listener on its settingsKey
 * preferences, so every setting change reaches onSharedPreferenceChanged. Nearly all drawing
 * state, such as bitmaps, cell size, screen centre and colors, lives in public fields of that
 * activity, which this engine reads and writes directly.
 */
final class CellGridEngine extends WallpaperService.Engine
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Its alpha is the pulsing brightness of the background drawn by drawRipples. loadCellBitmaps
	 * sets it back to 255 to lay the fade overlay onto the grid, which also leaves the next
	 * background draw at full brightness.
	 */
	private final Paint fadePaint = new Paint();
	private final Paint unusedPaint = new Paint();
	/**
	 * One paint serves every ripple entry; its alpha is set just before each entry's draw from
	 * that entry's age.
	 */
	private final Paint ripplePaint = new Paint();
	/**
	 * Shared by the touch trail and the tap overlay; each entry sets the alpha from its own age
	 * right before drawing, so the two lists never inherit each other's fade.
	 */
	private final Paint touchPaint= new Paint();
	/**
	 * Alpha for the four burst cells, 255 while they appear and then stepping down as
	 * burstSlotTicks grows.
	 */
	private final Paint burstPaint = new Paint();
	/**
	 * Shared by every pattern step, the seven-tap sequence and the ring waves. Each block sets its
	 * alpha from alphaTable immediately before its draws.
	 */
	private final Paint animPaint = new Paint();
	/**
	 * Alpha for the inner, middle and outer ring stages, set from the stage counter before that
	 * stage's draws.
	 */
	private final Paint ringPaint = new Paint();

	/**
	 * The settingsKey preference file; the listener is registered in the constructor and removed
	 * in onDestroy.
	 */
	private SharedPreferences prefs;
	/**
	 * Set by onVisibilityChanged and cleared in onSurfaceDestroyed; drawFrame only reposts its
	 * runnable while this and engineRunning are true, so a hidden engine stops scheduling frames.
	 */
	private boolean engineVisible;
	/**
	 * Starts true and is the second condition drawFrame checks before scheduling the next frame.
	 */
	private boolean engineRunning = true;
	/**
	 * Reused to scale the fade overlay; setScale replaces the whole matrix each time, so no
	 * earlier scale carries over between rebuilds.
	 */
	private Matrix scaleMatrix = new Matrix();

	/**
	 * Size of the cellsfade resource, read in the constructor without decoding pixels; bitmapWidth
	 * is the divisor of scaleRatio in onSurfaceChanged.
	 */
	public float bitmapHeight;
	public float bitmapWidth;
	/**
	 * Size of cellsfade as decoded in onSurfaceChanged; loadCellBitmaps scales the fade overlay by
	 * screen size divided by these.
	 */
	public float fadeHeight;
	public float fadeWidth;
	/**
	 * False while the burst cells appear one by one at full alpha; set once the last of the four
	 * is shown, after which all four fade in step.
	 */
	public boolean burstFading;
	/**
	 * Set by an android.home.drop command when alternate launcher mode is off; cleared when the
	 * last burst cell has fully faded.
	 */
	public boolean burstActive;
	/**
	 * Drop position taken from onCommand, then snapped to the grid in place by resetRippleOrigin.
	 */
	public int dropX;
	public int dropY;
	/**
	 * True during a timed pattern run; drawFrame starts it after animDelay, and drawRipples clears
	 * it once the counter of the slot chosen as the end marker runs past alphaStep.
	 */
	public boolean animating;
	private float bgOffsetX;
	private float bgOffsetY;
	private float bgOffsetYFit;
	public int frameCount;
	/**
	 * Start of the current wait before the next pattern run; drawFrame keeps pushing it forward
	 * while a run or touch effects are active, and a completed seven-tap gesture sets it to 0.
	 */
	public long lastAnimTime;
	/**
	 * A 5 by 4 grid; gridCells is refilled with emptyCell whenever a pattern run starts.
	 */
	public float[][] gridX;
	public float[][] gridY;
	public int[][] gridCells;
	/**
	 * 17, used both as the fill value for gridCells and as the frame count for trail and burst
	 * fades.
	 */
	public int emptyCell;
	/**
	 * Alpha values indexed by alphaStep minus a slot counter. The counter runs 0 to 15, so the
	 * index runs 15 down to 0 and the alpha goes 240, 225, ... down to 15 over 16 frames.
	 */
	public int[] alphaTable;
	/**
	 * 255 / 17 in integer division, so 15. It is both the alpha increment in alphaTable and the
	 * highest counter value a slot may have and still be drawn.
	 */
	public int alphaStep;
	public int maxFrameSlots;
	/**
	 * Per-step frame counters for pattern runs, ring waves and the tap sequence, all indexed by
	 * animIndex thresholds; Arrays.fill resets them at the end of each run.
	 */
	public int[] frameSlots;
	/**
	 * Set by addRipple and cleared when the newest ripple has reached rippleFrames.
	 */
	public boolean ripplesActive;
	/**
	 * Ripple fade length: alpha is 255 - 8 * age (255 / 30 = 8), so age 0 draws at 255 and age 29
	 * at 23; at age 30 the entry stops drawing.
	 */
	public int rippleFrames;
	/**
	 * Capacity of the ripple arrays; addRipple ignores new ripples once rippleCount reaches it.
	 */
	final int maxTouchPoints;
	/**
	 * Parallel ripple arrays: age in frames plus the snapped top-left draw position, all indexed 0
	 * to rippleCount - 1.
	 */
	public int[] rippleAges;
	public int rippleIndex;
	public int rippleCount;
	public float[] rippleX;
	public float[] rippleY;
	/**
	 * Loop index shared by the trail and tap-overlay drawing in drawRipples; onTouchEvent also
	 * tests it in its duplicate checks.
	 */
	public int drawIndex;
	public int[] touchAges;
	/**
	 * Capacity of the trail and tap-overlay arrays; onTouchEvent only adds when there is room for
	 * every current pointer.
	 */
	final int maxTouchSlots;
	public boolean touchActive;
	/**
	 * 17 frames of trail fade: alpha 255 - 15 * age, from 255 at age 0 to 15 at age 16.
	 */
	public int touchFrames;
	/**
	 * Parallel arrays for the trail (touch*) and the tap overlay (tap*): age in frames and snapped
	 * draw position. An age of 99 marks a rejected duplicate whose slot is reused.
	 */
	public int[] tapAges;
	public int touchCount;
	public int tapCount;
	public float[] touchX;
	public float[] touchY;
	public Vector touchQueue;
	public Vector tapQueue;
	public Vector eventQueue;
	public int spareCount;
	public float[] tapX;
	public float[] tapY;
	/**
	 * Burst fade length, 17: alpha 255 - 15 * ticks per cell.
	 */
	public int patternFrames;
	/**
	 * Positions of the four burst cells, laid out by resetRippleOrigin as a diamond of half-cell
	 * steps above the drop point.
	 */
	public float[] burstX;
	public float[] burstY;
	/**
	 * Per-cell fade counters; the burst ends when the last one reaches patternFrames.
	 */
	public int[] burstSlotTicks;
	/**
	 * Highest burst cell currently shown, 0 to 3; drawRipples draws cells 0 through this value.
	 */
	public int burstIndex;
	/**
	 * Frames since burstIndex last advanced. It advances when burstTicks exceeds 3, so ticks go 0,
	 * 1, 2, 3, 4 and a new cell appears every fifth frame.
	 */
	public int burstTicks;
	public int burstTickLimit;
	/**
	 * Frame budget for the seven-tap gesture; 1 here and multiplied by 30 in onCreate.
	 */
	public int tapWindow;
	/**
	 * Frames since the current run or tap sequence began; a step with threshold n starts drawing
	 * once animIndex reaches n and draws for 16 frames.
	 */
	public int animIndex;
	/**
	 * The seven-tap sequence: active flag, taps counted so far, and frames elapsed since the first
	 * tap.
	 */
	public boolean tapSequenceActive;
	public int tapCounter;
	public int tapTicks;
	/**
	 * Ring bookkeeping: ringStages[i][4], [3] and [2] are the inner, middle and outer stage
	 * counters of ring i, each drawn while it is at most 30; ringX and ringY hold the snapped
	 * centre.
	 */
	public int ringCount;
	public boolean ringsActive;
	public int[][] ringStages;
	public float[] ringX;
	public float[] ringY;
	Resources resources;
	String packageName;
	/**
	 * The owning activity; every bitmap, timing value and preference-derived setting this engine
	 * uses is read from or written to it.
	 */
	final MainActivity activity;

	/**
	 * Posted to the activity's handler by drawFrame to schedule the next frame; removed on
	 * destroy, on surface loss and when hidden.
	 */
	private final Runnable frameRunnable = new FrameRunnable(this);

	/**
	 * Sets fixed capacities and fade tables, reads the cellsfade size without decoding pixels, and
	 * registers for preference changes. Bitmaps and screen geometry come later, from
	 * onSurfaceChanged.
	 */
	CellGridEngine(MainActivity activity) {
		// The qualified super call makes the activity the enclosing instance of this
		// WallpaperService.Engine, which an inner engine class needs when it is defined outside
		// the service class.
		activity.super();
		this.activity = activity;
		lastAnimTime = activity.currentTime;
		frameCount = 0;
		gridX = new float[5][4];
		gridY = new float[5][4];
		gridCells = new int[5][4];
		// emptyCell sets alphaStep: 255 / 17 = 15.
		emptyCell = 17;
		alphaStep = 255 / emptyCell;
		maxFrameSlots = 3000;
		frameSlots = new int[maxFrameSlots];
		// Seventeen entries, 15 through 255 in steps of 15; pattern code only ever reads indexes 0
		// to 15.
		alphaTable = new int[] { 
				alphaStep, alphaStep * 2, alphaStep * 3, alphaStep * 4, alphaStep * 5,
				alphaStep * 6, alphaStep * 7, alphaStep * 8,
				alphaStep * 9, alphaStep * 10, alphaStep * 11, alphaStep * 12,
				alphaStep * 13, alphaStep * 14, alphaStep * 15, alphaStep * 16,
				alphaStep * 17 
				};		
		maxTouchPoints = 3000;
		rippleFrames = 30;
		maxTouchSlots = 300;
		// Trail and burst fades reuse the 17-frame length.
		touchFrames = emptyCell;
		patternFrames = emptyCell;
		rippleAges = new int[maxTouchPoints];
		ripplesActive = false;
		rippleIndex = 0;
		rippleCount = 0;
		rippleX = new float[maxTouchPoints];
		rippleY = new float[maxTouchPoints];
		touchAges = new int[maxTouchSlots];
		touchActive = false;
		drawIndex = 0;
		touchCount = 0;
		tapAges = new int[maxTouchSlots];
		tapCount = 0;
		touchX = new float[maxTouchSlots];
		touchY = new float[maxTouchSlots];
		touchQueue = new Vector();
		tapQueue = new Vector();
		eventQueue = new Vector();
		spareCount = 0;
		tapX = new float[maxTouchSlots];
		tapY = new float[maxTouchSlots];
		burstX = new float[4];
		burstY = new float[4];
		burstIndex = 0;
		burstSlotTicks = new int[4];
		burstTicks = 0;
		burstTickLimit = 3;
		tapSequenceActive = false;
		tapCounter = 0;
		tapTicks = 0;
		// 1 until onCreate multiplies it by 30.
		tapWindow = 1;
		ringCount = 0;
		ringsActive = false;
		// 3000 rows matches the ringCount cap in addRipple; only columns 1 to 4 of each row are
		// written.
		ringStages = new int[3000][5];
		ringX = new float[3000];
		ringY = new float[3000];
		resources = activity.getResources();
		packageName = activity.getString(R.string.sPackage);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeResource returns no bitmap and only fills outWidth and
		// outHeight, so backgroundBitmap is null until onSurfaceChanged creates the real one.
		options.inJustDecodeBounds = true;
		activity.backgroundBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.cellsfade, options);
		bitmapWidth = options.outWidth;
		bitmapHeight = options.outHeight;

		// Same file and mode as resetSpeedPref and the animDelay fallback, so their writes are
		// seen by this listener.
		prefs = activity.getSharedPreferences("settingsKey", android.content.Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

	}

	// Recolors every non-transparent pixel, keeping its alpha.
	private static Bitmap tintBitmap(Bitmap bitmap, int color) {
		// The bitmap is changed in place and returned, so callers first make a mutable ARGB_8888
		// copy; any pixel whose top byte (alpha) is nonzero takes the new color and keeps its
		// alpha, while fully transparent pixels are skipped.
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		for (int x=0; x < bitmap.getWidth(); x++)
			for (int y=0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) >> 24 != 0)
					bitmap.setPixel(x, y, Color.argb(Color.alpha(bitmap.getPixel(x, y)), 
							red, green, blue));
		return bitmap;
	}

	/**
	 * Records a ripple for pointer p at (rx, ry), optionally adds a ring, and snaps the ripple to
	 * the diagonal cell grid. Positions are saved as last-touch and per-pointer values so
	 * onTouchEvent can skip trail cells too close to the touch-down point. Nothing happens once
	 * rippleCount reaches 3000.
	 */
	private void addRipple (float rx, float ry, int p) {
		if (rippleCount < maxTouchPoints)
		{
			ripplesActive = true;
			activity.lastTouchX = rx;
			activity.lastTouchY = ry;
			activity.pointerX[p] = rx;
			activity.pointerY[p] = ry;
			// Coordinates are truncated to whole pixels before snapping; the ring below snaps from
			// the untruncated lastTouchX and lastTouchY.
			rippleX[rippleCount] = (int) rx;
			rippleY[rippleCount] = (int) ry;
			rippleAges[rippleCount] = 0;

			// Rings are skipped when the ripple type is "none" and once 3000 rings are stored.
			if (!activity.rippleType.equalsIgnoreCase("none") && ringCount < 3000)
			{
				ringsActive = true;
				// Grid coordinates relative to the screen centre in cellSize units (half a cell
				// width); Math.abs on the remainders makes negative indexes compare by parity the
				// same way as positive ones.
				int currentExactX = Math.round((activity.lastTouchX - activity.centerX) / activity.cellSize);
				int currentExactY = Math.round((activity.lastTouchY - activity.centerY) / activity.cellSize);
				if (Math.abs(currentExactX % 2) == Math.abs(currentExactY % 2)) { ringY[ringCount] = activity.centerY + (currentExactY * activity.cellSize); }
				else { ringY[ringCount] = activity.centerY - activity.cellSize + (currentExactY * activity.cellSize); }
				ringX[ringCount] = activity.centerX - activity.cellSize + (currentExactX * activity.cellSize);
				// Stage counters start at 10 (inner), 12 (middle) and 16 (outer). Each draws while
				// at most 30, so the inner stage starts at alpha 255 - 85 = 170 for 21 frames, the
				// middle at 153 and the outer at 119.
				ringStages[ringCount][1] = 0;
				ringStages[ringCount][2] = 16;
				ringStages[ringCount][3] = 12;
				ringStages[ringCount][4] = 10;
				ringCount++;
			}

			// Snap example with centre (540, 960) and cellSize 40: a touch at (620, 1000) gives
			// exactX 2 and exactY 1. The parities differ, so y becomes 960 - 40 + 40 = 960, and x
			// becomes 540 - 40 + 80 = 580.
			int exactX = Math.round((rippleX[rippleCount] - activity.centerX) / activity.cellSize);
			int exactY = Math.round((rippleY[rippleCount] - activity.centerY) / activity.cellSize);

			// When both indexes have the same parity the touched point sits on a cell row;
			// otherwise the draw row moves up one cellSize, so every ripple lands on the
			// checkerboard of cell positions.
			if (Math.abs(exactX % 2) == Math.abs(exactY % 2)) {
				// touchCells[p] keeps the touched cell's indexes measured from the screen's
				// top-left corner, not from the centre, with the same parity shift applied to the
				// row.
				activity.touchCells[p][0] = Math.round(rippleX[rippleCount] / activity.cellSize);
				activity.touchCells[p][1] = Math.round(rippleY[rippleCount] / activity.cellSize);
				rippleY[rippleCount] = activity.centerY + (exactY * activity.cellSize);
			}
			else {
				activity.touchCells[p][0] = Math.round(rippleX[rippleCount] / activity.cellSize);
				activity.touchCells[p][1] = Math.round((rippleY[rippleCount] - activity.cellSize) / activity.cellSize);
				rippleY[rippleCount] = activity.centerY - activity.cellSize + (exactY * activity.cellSize);
			}

			// Drawing starts one cellSize left of the snapped column, the same offset the rings
			// and ringOriginX use.
			rippleX[rippleCount] = activity.centerX - activity.cellSize + (exactX * activity.cellSize);
			rippleCount ++;
		}
	}

	/**
	 * Paints one frame in fixed layer order: pulse update, background, finger trail, tap overlay,
	 * ripples, rings, burst, pattern run, tap sequence. Every layer ages its own entries by one
	 * frame while drawing and clears its active flag and count when its newest entry has finished,
	 * so calling it once per frame is what moves all effects forward.
	 */
	private void drawRipples(Canvas c) {		
		c.save();

		// pulseOn is recomputed each frame: pulsing on and not tied to charging pulses always;
		// when tied to charging it follows MainActivity.isCharging.
		if (activity.pulsingBackground)
		{
			if (activity.pulseWhileCharging)
			{
				if (MainActivity.isCharging) { activity.pulseOn = true; } else { activity.pulseOn = false; }
			}
			else
			{ activity.pulseOn = true; }
		}
		else
		{ activity.pulseOn = false; }

		// While pulsing, brightness climbs by pulseStep, holds briefly at the top, falls to a
		// random floor and climbs again. When pulsing is off, alpha rises by pulseStep per frame
		// and is clamped at 255, so the background fades back in rather than jumping.
		if (activity.pulseOn)
		{
			// Black is painted under the translucent background only on moving frames; hold frames
			// skip both the clear and any alpha change.
			if (!activity.pulseHold)
			{
				c.drawColor(Color.BLACK);
				if (activity.pulseRising)
				{
					fadePaint.setAlpha(activity.pulseAlpha);
					activity.pulseAlpha += activity.pulseStep;
					// The peak is reached when one more step would pass 255, so the alpha never
					// exceeds 255 while rising.
					if (activity.pulseAlpha + activity.pulseStep > 255)
					{
						activity.pulseRising = false;
						// The next floor is 35 to 109 and the hold lasts 1 to 3 counted frames.
						activity.pulseLow = activity.random.nextInt(75) + 35;
						activity.pulseHold = true; activity.pulseHoldCount = 0; 
						activity.pulseHoldLimit = activity.random.nextInt(3) + 1;
						// pulseStepRange[0] is the smallest step and [1] the span: mode 0 (3, 2)
						// gives 3 or 4, mode 1 gives 5 to 8, mode 2 gives 8 to 13.
						activity.pulseStep = activity.random.nextInt(activity.pulseStepRange[1]) + activity.pulseStepRange[0];
					}
				}
				else
				{
					fadePaint.setAlpha(activity.pulseAlpha);
					// Falling stops at the first value at or below pulseLow, which may undershoot
					// it by up to one step.
					activity.pulseAlpha -= activity.pulseStep;
					if (activity.pulseAlpha <= activity.pulseLow)
					{ activity.pulseRising = true; }
				}
			}
			else
			{
				// The counter is tested before it increments, so a limit of 1 keeps the hold for
				// two frames: count 0 stays held, count 1 releases.
				if (activity.pulseHoldCount >= activity.pulseHoldLimit)
				{ activity.pulseHold = false; }
				activity.pulseHoldCount ++;
			}
		}
		else
		{ if (activity.pulseAlpha < 255) { activity.pulseAlpha += activity.pulseStep; if(activity.pulseAlpha > 255) { activity.pulseAlpha = 255; } fadePaint.setAlpha(activity.pulseAlpha); } }

		// The full-screen grid built in loadCellBitmaps, drawn at the pulse alpha; every later
		// layer paints over it.
		c.drawBitmap(activity.backgroundBitmap, bgOffsetX, bgOffsetY, fadePaint);

		// Trail entries age together one frame per draw, and newer entries always started later,
		// so when the newest (touchCount - 1) reaches touchFrames every older one has too and the
		// whole list can be dropped at once.
		if (touchActive)
		{
			drawIndex = 0;
			// A touch that recorded no trail cell leaves nothing to fade.
			touchActive = touchCount > 0;
			while (drawIndex < touchCount)
			{
				if (touchAges[drawIndex] < touchFrames)
				{
					// With touchFrames 17 the step is 15: age 0 draws at 255 and age 16 at 15.
					touchPaint.setAlpha(255 - (255 / touchFrames) * touchAges[drawIndex]);
					touchAges[drawIndex] += 1;
					c.drawBitmap(activity.outlineBitmap, touchX[drawIndex], touchY[drawIndex], touchPaint);
				}
				// Setting touchCount to 0 and continuing makes the while test fail, which ends the
				// loop right away.
				if (touchAges[touchCount - 1] == touchFrames)
				{ touchActive = false; touchCount = 0; continue; }
				drawIndex ++;
			}
		}

		// Same aging and clearing scheme as the trail, but the active flag lives on the activity
		// because onTouchEvent sets it there.
		if (activity.tapOverlayActive)
		{
			drawIndex = 0;
			while (drawIndex < tapCount)
			{
				if (tapAges[drawIndex] < touchFrames)
				{
					touchPaint.setAlpha(255 - (255 / touchFrames) * tapAges[drawIndex]);
					tapAges[drawIndex] += 1;
					c.drawBitmap(activity.outlineBitmap, tapX[drawIndex], tapY[drawIndex], touchPaint);
				}
				if (tapAges[tapCount - 1] == touchFrames)
				{ activity.tapOverlayActive = false; tapCount = 0; continue; }
				drawIndex ++;
			}
		}

		// Ripples finish by the same newest-entry rule; the check sits after rippleIndex is
		// advanced, so zeroing rippleCount ends the loop on that pass.
		if (ripplesActive)
		{
			rippleIndex = 0;
			while (rippleIndex < rippleCount)
			{
				if (rippleAges[rippleIndex] < rippleFrames)
				{
					// 255 / 30 is 8 in integer division, so ages 0 to 29 give 255 down to 23.
					ripplePaint.setAlpha(255 - (255 / rippleFrames) * rippleAges[rippleIndex]);
					rippleAges[rippleIndex] += 1;
					c.drawBitmap(activity.rippleBitmap, rippleX[rippleIndex], rippleY[rippleIndex], ripplePaint);
				}
				rippleIndex ++;
				if (rippleAges[rippleCount -1] == rippleFrames)
				{ ripplesActive = false; rippleCount = 0; }
			}
		}

		// Each ring grows in three stages. The inner stage draws at distance 1 (plus 2 in straight
		// lines unless the type is xType); the middle stage starts once the inner counter reaches
		// 20, and the outer once the middle counter reaches 20. The type adds straight-line cells
		// (hybridType) or a rounder outline (oType).
		if (ringsActive)
		{
			for (int rc = 0; rc < ringCount; rc++)
			{
				// Alpha is 255 * (1 - counter / 30), so each stage fades linearly to 0 at counter
				// 30.
				if (ringStages[rc][4] <= 30)
				{
					ringPaint.setAlpha((int) (255 - (255 * (ringStages[rc][4] / 30.0))));
					// xType draws only the four diagonal neighbours, giving an X; the other types
					// add the four cells two cellSize units away in straight lines.
					if (!activity.rippleType.equalsIgnoreCase("xType"))
					{
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] - (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] + (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 2), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 2), ringY[rc], ringPaint);
					}
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - activity.cellSize, ringY[rc] - activity.cellSize, ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + activity.cellSize, ringY[rc] - activity.cellSize, ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - activity.cellSize, ringY[rc] + activity.cellSize, ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + activity.cellSize, ringY[rc] + activity.cellSize, ringPaint);
					ringStages[rc][4] ++;
					activity.needsRedraw = true;
				}
				// The middle ring places diagonals two units out; hybridType adds four points four
				// units out in straight lines, and oType adds those plus eight cells between them.
				if (ringStages[rc][4] >= 20 && ringStages[rc][3] <= 30)
				{
					ringPaint.setAlpha((int) (255 - (255 * (ringStages[rc][3] / 30.0))));
					if (activity.rippleType.equalsIgnoreCase("hybridType"))
					{
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] - (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] + (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 4), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 4), ringY[rc], ringPaint);
					}
					else if (activity.rippleType.equalsIgnoreCase("oType"))
					{
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] - (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] + (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 4), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 4), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - activity.cellSize, ringY[rc] - (activity.cellSize * 3), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 3), ringY[rc] - activity.cellSize, ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + activity.cellSize, ringY[rc] - (activity.cellSize * 3), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 3), ringY[rc] - activity.cellSize, ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - activity.cellSize, ringY[rc] + (activity.cellSize * 3), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + activity.cellSize, ringY[rc] + (activity.cellSize * 3), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 3), ringY[rc] + activity.cellSize, ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 3), ringY[rc] + activity.cellSize, ringPaint);
					}
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 2), ringY[rc] - (activity.cellSize * 2), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 2), ringY[rc] - (activity.cellSize * 2), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 2), ringY[rc] + (activity.cellSize * 2), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 2), ringY[rc] + (activity.cellSize * 2), ringPaint);
					ringStages[rc][3] += 1;
					activity.needsRedraw = true;
				}
				// The outer ring places diagonals three units out; hybridType adds straight-line
				// points eight units out, and oType adds twenty cells around a circle of radius
				// about six units.
				if (ringStages[rc][3] >= 20 && ringStages[rc][2] <= 30)
				{
					ringPaint.setAlpha((int) (255 - (255 * (ringStages[rc][2] / 30.0))));
					if (activity.rippleType.equalsIgnoreCase("hybridType"))
					{
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] - (activity.cellSize * 8), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] + (activity.cellSize * 8), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 8), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 8), ringY[rc], ringPaint);
					}
					else if (activity.rippleType.equalsIgnoreCase("oType"))
					{
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] - (activity.cellSize * 6), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - activity.cellSize, ringY[rc] - (activity.cellSize * 5), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + activity.cellSize, ringY[rc] - (activity.cellSize * 5), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 2), ringY[rc] - (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 2), ringY[rc] - (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 4), ringY[rc] - (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 4), ringY[rc] - (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 5), ringY[rc] - activity.cellSize, ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 5), ringY[rc] - activity.cellSize, ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 6), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 6), ringY[rc], ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc], ringY[rc] + (activity.cellSize * 6), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 1), ringY[rc] + (activity.cellSize * 5), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 1), ringY[rc] + (activity.cellSize * 5), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 2), ringY[rc] + (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 2), ringY[rc] + (activity.cellSize * 4), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 4), ringY[rc] + (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 4), ringY[rc] + (activity.cellSize * 2), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 5), ringY[rc] + (activity.cellSize * 1), ringPaint);
						c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 5), ringY[rc] + (activity.cellSize * 1), ringPaint);
					}
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 3), ringY[rc] - (activity.cellSize * 3), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 3), ringY[rc] - (activity.cellSize * 3), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] - (activity.cellSize * 3), ringY[rc] + (activity.cellSize * 3), ringPaint);
					c.drawBitmap(activity.rippleBitmap, ringX[rc] + (activity.cellSize * 3), ringY[rc] + (activity.cellSize * 3), ringPaint);
					ringStages[rc][2] += 1;
				}
				// Completion is judged by the newest ring only; all rings advance together and
				// older ones started earlier, so the newest finishing means all have finished. Its
				// outer counter is reset to 16, the value addRipple gives new rings.
				if (ringStages[ringCount - 1][2] == 30)
				{ ringsActive = false; ringStages[ringCount - 1][2] = 16; ringCount = 0; }
			}
		}

		// The burst adds one more diamond cell every fifth frame until all four are shown, then
		// fades all four together over 17 frames.
		if (burstActive)
		{
			// The cells are laid out while burstIndex is 0, which covers the first five frames;
			// re-snapping an already snapped point lands on the same cell, so the repeated calls
			// keep the same layout.
			if (burstIndex == 0)
			{ resetRippleOrigin(); }

			for (int b = 0; b <= burstIndex; b ++)
			{
				// Cells draw at full alpha until burstFading is set, then 255 - 15 * ticks.
				if (burstSlotTicks[b] < patternFrames && burstFading)
				{
					burstPaint.setAlpha(255 - (255 / patternFrames) * burstSlotTicks[b]);
					burstSlotTicks[b] ++;
				}
				else
				{ burstPaint.setAlpha(255); }
				c.drawBitmap(activity.outlineBitmap, burstX[b], burstY[b], burstPaint);
			}

			// burstX.length - 1 is 3, the last cell; reaching it starts the shared fade. With a
			// new cell every five frames, all four are visible after fifteen frames.
			if (burstIndex < burstX.length - 1)
			{ if (burstTicks > burstTickLimit) { burstIndex ++; burstTicks = 0; } else { burstTicks ++; } }
			else
			{ burstFading = true; }
			// All four counters start together, so the last one reaching patternFrames means the
			// whole burst has faded; its flags are reset for the next drop.
			if (burstSlotTicks[burstX.length - 1] == patternFrames)
			{ burstActive = false; burstFading = false; burstIndex = 0; }
			else
			{ activity.needsRedraw = true; }
		}

		// Pattern steps are keyed by frame-slot numbers: step n starts once animIndex reaches n,
		// draws for 16 frames at alpha 240 down to 15, then stays silent. Slot numbers with no
		// block simply add pauses, so the gaps between thresholds set the choreography.
		if (animating)
		{
			// With animations off, the fixed steps are skipped and only the ring waves run;
			// drawFrame then starts animIndex at ringSlotBase so the first ring begins at once.
			if (activity.animEnabled)
			{
				// Slot 0 uses ">= 0" and slot 1 "> 0", so the first two steps begin on consecutive
				// frames.
				if (animIndex >= 0 && frameSlots[0] <= alphaStep)
				{
					// Index alphaStep - frameSlots[0] runs 15 down to 0, so the first draw uses
					// 240 and the sixteenth uses 15.
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[0]]);
					frameSlots[0] ++;
					c.drawBitmap(activity.burstA, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY, animPaint);
				}

				if (animIndex > 0 && frameSlots[1] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[1]]);
					frameSlots[1] ++;
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
				}

				if (animIndex >= 2 && frameSlots[2] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[2]]);
					frameSlots[2] ++;
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 4), activity.originY, animPaint);
				}

				if (animIndex >= 3 && frameSlots[3] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[3]]);
					frameSlots[3] ++;
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
				}

				if (animIndex >= 4 && frameSlots[4] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[4]]);
					frameSlots[4] ++;
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
				}

				if (animIndex >= 5 && frameSlots[5] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[5]]);
					frameSlots[5] ++;
					c.drawBitmap(activity.burstA, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 4), activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX, activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstD, activity.originX, activity.originY - (activity.cellSize * 2), animPaint);
				}

				if (animIndex >= 6 && frameSlots[6] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[6]]);
					frameSlots[6] ++;
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				}

				// Steps 12 and 13 re-draw cells from the earliest steps, so the burst shapes near
				// the origin light up again after a pause.
				if (animIndex >= 12 && frameSlots[12] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[12]]);
					frameSlots[12] ++;
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 0), activity.originY - (activity.cellSize * 0), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 0), activity.originY - (activity.cellSize * 0), animPaint);
				}

				if (animIndex >= 13 && frameSlots[13] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[13]]);
					frameSlots[13] ++;
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
				}

				if (animIndex >= 15 && frameSlots[15] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[15]]);
					frameSlots[15] ++;
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 16 && frameSlots[16] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[16]]);
					frameSlots[16] ++;
					c.drawBitmap(activity.burstC, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 17 && frameSlots[17] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[17]]);
					frameSlots[17] ++;
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				}

				if (animIndex >= 18 && frameSlots[18] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[18]]);
					frameSlots[18] ++;
					c.drawBitmap(activity.burstC, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 25 && frameSlots[25] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[25]]);
					frameSlots[25] ++;
					c.drawBitmap(activity.burstA, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY, animPaint);
				}

				if (animIndex >= 26 && frameSlots[26] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[26]]);
					frameSlots[26] ++;
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
				}

				if (animIndex >= 27 && frameSlots[27] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[27]]);
					frameSlots[27] ++;
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 4), activity.originY, animPaint);
				}

				if (animIndex >= 28 && frameSlots[28] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[28]]);
					frameSlots[28] ++;
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
				}

				if (animIndex >= 30 && frameSlots[30] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[30]]);
					frameSlots[30] ++;
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX, activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 4), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 4), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX, activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 2), activity.originY + (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 4), activity.originY, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
				}

				// From step 32 the combined outline image joins the burst pieces.
				if (animIndex >= 32 && frameSlots[32] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[32]]);
					frameSlots[32] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 33 && frameSlots[33] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[33]]);
					frameSlots[33] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 34 && frameSlots[34] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[34]]);
					frameSlots[34] ++;
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 35 && frameSlots[35] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[35]]);
					frameSlots[35] ++;
					c.drawBitmap(activity.burstA, activity.originX, activity.originY, animPaint);
				}

				if (animIndex >= 40 && frameSlots[40] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[40]]);
					frameSlots[40] ++;
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 42 && frameSlots[42] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[42]]);
					frameSlots[42] ++;
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 44 && frameSlots[44] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[44]]);
					frameSlots[44] ++;
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 52 && frameSlots[52] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[52]]);
					frameSlots[52] ++;
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 54 && frameSlots[54] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[54]]);
					frameSlots[54] ++;
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				}

				if (animIndex >= 57 && frameSlots[57] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[57]]);
					frameSlots[57] ++;
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 59 && frameSlots[59] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[59]]);
					frameSlots[59] ++;
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
				}

				if (animIndex >= 60 && frameSlots[60] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[60]]);
					frameSlots[60] ++;
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 61 && frameSlots[61] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[61]]);
					frameSlots[61] ++;
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				}

				if (animIndex >= 62 && frameSlots[62] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[62]]);
					frameSlots[62] ++;
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstC, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY + (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 63 && frameSlots[63] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[63]]);
					frameSlots[63] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 5), animPaint);
					c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 5), animPaint);
					c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstC, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + (activity.cellSize * 3), animPaint);
				}

				if (animIndex >= 64 && frameSlots[64] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[64]]);
					frameSlots[64] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY, animPaint);
					c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstD, activity.originX - (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY + activity.cellSize, animPaint);
				}

				if (animIndex >= 74 && frameSlots[74] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[74]]);
					frameSlots[74] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX, activity.originY, animPaint);
				}

				// Step 78 is the last fixed step and the end marker when ripple waves are off; the
				// run ends on the frame where animIndex is 93 (78 + 15).
				if (animIndex >= 78 && frameSlots[78] <= alphaStep)
				{
					animPaint.setAlpha(alphaTable[alphaStep - frameSlots[78]]);
					frameSlots[78] ++;
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX - (activity.cellSize * 2), activity.originY, animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX - (activity.cellSize * 2), activity.originY - (activity.cellSize * 2), animPaint);
					c.drawBitmap(activity.outlineBitmap, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				}
			}

			// ringSlot restarts at ringSlotBase every frame because drawRingWaves advances it once
			// per ring; checkSlot then points at the last ring's slot so the run lasts until the
			// outermost wave has faded.
			if (activity.rippleEnabled)
			{
				activity.ringSlot = activity.ringSlotBase;
				drawRingWaves(c);
				activity.checkSlot = activity.ringEndSlot;
			}
			else
			{ activity.checkSlot = 78; }

			// Once the end-marker slot has drawn its 16 frames, all counters are zeroed; animIndex
			// is set to -1 so the increment below leaves it at 0 for the next run.
			if (frameSlots[activity.checkSlot] > alphaStep)
			{
				animIndex = -1;
				Arrays.fill(frameSlots, 0);
				animating = false;
			}
			animIndex ++;
		}

		// The seven-tap sequence reuses frameSlots and animIndex, so it only runs between pattern
		// runs, and drawFrame will not start a run while it is active.
		if (!animating && tapSequenceActive)
		{
			// Slots 0 and 1 draw the same cells on consecutive frames, the cells at slot 5 follow
			// five frames later and slot 10 repeats the first set plus one extra cell.
			if (animIndex >= 0 && frameSlots[0] <= alphaStep)
			{
				animPaint.setAlpha(alphaTable[alphaStep - frameSlots[0]]);
				frameSlots[0] ++;
				c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + (activity.cellSize * 3), animPaint);
			}

			if (animIndex > 0 && frameSlots[1] <= alphaStep)
			{
				animPaint.setAlpha(alphaTable[alphaStep - frameSlots[1]]);
				frameSlots[1] ++;
				c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + (activity.cellSize * 3), animPaint);
			}

			if (animIndex >= 5 && frameSlots[5] <= alphaStep)
			{
				animPaint.setAlpha(alphaTable[alphaStep - frameSlots[5]]);
				frameSlots[5] ++;
				c.drawBitmap(activity.burstB, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				c.drawBitmap(activity.burstD, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstD, activity.originX - activity.cellSize, activity.originY + activity.cellSize, animPaint);
				c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY + activity.cellSize, animPaint);
				c.drawBitmap(activity.burstA, activity.originX + (activity.cellSize * 3), activity.originY - activity.cellSize, animPaint);
			}

			if (animIndex >= 10 && frameSlots[10] <= alphaStep)
			{
				animPaint.setAlpha(alphaTable[alphaStep - frameSlots[10]]);
				frameSlots[10] ++;
				c.drawBitmap(activity.burstB, activity.originX + (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX + activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstB, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX - (activity.cellSize * 3), activity.originY - (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstD, activity.originX + activity.cellSize, activity.originY - activity.cellSize, animPaint);
				c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY + (activity.cellSize * 3), animPaint);
				c.drawBitmap(activity.burstA, activity.originX - activity.cellSize, activity.originY - (activity.cellSize * 3), animPaint);
			}

			// Slot 10 is the last step, so the sequence ends on the frame where animIndex is 25
			// (10 + 15); tapCounter is cleared so a new gesture starts counting from zero.
			if (frameSlots[10] > alphaStep)
			{
				animIndex = -1;
				Arrays.fill(frameSlots, 0);
				tapSequenceActive = false;
				tapCounter = 0;
			}
			else
			{ activity.needsRedraw = true; }
			// Runs on every sequence frame, including the ending one, where -1 becomes 0.
			animIndex ++;
		}
	}

	// Draws one diamond-shaped ring of ripple cells per step, growing outward from the ring origin.
	private void drawRingWaves(Canvas c) {
		// Ring rw uses frame slot ringSlotBase + rw * ringSlotStep, so each ring starts
		// ringSlotStep frames after the previous one and fades over 16 frames like any pattern
		// step.
		for (int rw = 0; rw < activity.ringTotal; rw++)
		{
			if (animIndex >= activity.ringSlot && frameSlots[activity.ringSlot] <= alphaStep)
			{
				animPaint.setAlpha(alphaTable[alphaStep - frameSlots[activity.ringSlot]]);
				frameSlots[activity.ringSlot] ++;

				// The walk starts at the bottom point (0, 2 * rw) relative to the ring origin,
				// goes diagonally up-left to the left corner and up-right to the top, then jumps
				// once to the lower right and climbs the right side back to the top; allowDrawing
				// stays true until that jump has happened.
				boolean allowDrawing = true;
				int dx = 0, dy = rw * 2;
				boolean cornerReached = false;
				boolean topReached = false;

				// 5 + 8 * rw cells per ring. For rw = 1 the 13 draws visit (0,2), (-1,1), (-2,0),
				// (-3,-1), (-2,-2), (-1,-3), (0,-4), then (1,1), (2,0), (3,-1), (2,-2), (1,-3) and
				// (0,-4) again: a diamond of radius 3 around (0,-1), with the top cell drawn
				// twice.
				int currentWidth = 4 + (rw * 8);
				// The top row, -2 - 2 * rw; reaching it the first time triggers the jump to row 2
				// * rw - 1 on the right side.
				int currentHeight = -2 + (rw * -2);

				for (int count = 0; count <= currentWidth; count++)
				{
					float xPos = activity.ringOriginX + (dx * activity.cellSize);
					float yPos = activity.ringOriginY + (dy * activity.cellSize);
					c.drawBitmap(activity.rippleBitmap, xPos, yPos, animPaint);

					// dx moves left until it reaches -(1 + 2 * rw), sets cornerReached and moves
					// right until +(1 + 2 * rw), then sets topReached and moves left again.
					if (dx > -1 * (1 + (rw * 2)) && cornerReached == false)
					{ dx -= 1; }
					else if (dx < 1 + (rw * 2) && topReached == false)
					{ dx += 1; cornerReached = true; }
					else
					{ dx -= 1; topReached = true; }
					if (dy <= currentHeight && allowDrawing == true)
					{ dy = -1 + (rw * 2); allowDrawing = false; }
					else
					{ dy -= 1; }
				}
			}
			// The slot advances even for a ring not yet started or already faded, so ring rw
			// always maps to the same slot.
			activity.ringSlot += activity.ringSlotStep;
		} 
	}
	
	/**
	 * Derives how many ring waves cover the screen and which frame slot ends a run. It reads
	 * cellHalfSize, so loadCellBitmaps must have set it first, as it does in onSurfaceChanged
	 * through onSharedPreferenceChanged.
	 */
	private void updateRingCount() {
		// cellHalfSize * 2 is one full cell width, so this is the longer side in cell widths,
		// halved: 1920 px with cellHalfSize 40 gives 1920 / 80 / 2 = 12.
		activity.ringTotal = (int) (activity.longerSide / (activity.cellHalfSize * 2.0F) / 2.0F);
		// Size modes containing "small" add five extra rings (12 becomes 17 in the example), all
		// others one.
		if (activity.sizeMode.contains("small"))
		{ activity.ringTotal += 5; }
		else
		{ activity.ringTotal += 1; }
		// This equals ringSlotBase + ringSlotStep * (ringTotal - 1), the last ring's slot; with
		// step 5 and 13 rings that is 150. The run ends when this slot's counter passes alphaStep.
		activity.ringEndSlot = activity.ringSlotBase - activity.ringSlotStep + (activity.ringSlotStep * activity.ringTotal);		
	}

	/**
	 * Snaps the drop point to the grid and lays the four burst cells as a diamond above it: the
	 * point itself, one half-cell up-left, two half-cells up, one half-cell up-right. All fade
	 * counters restart at 0.
	 */
	private void resetRippleOrigin() {
		int exactX = Math.round((dropX - activity.centerX) / activity.cellSize);
		int exactY = Math.round((dropY - activity.centerY) / activity.cellSize);
		// The parity test is the reverse of addRipple's: equal parities move the row up one
		// cellSize here, and unequal ones keep it.
		if (Math.abs(exactX % 2) == Math.abs(exactY % 2))
		{ dropY = (int) (activity.centerY - activity.cellSize + (exactY * activity.cellSize)); }
		else
		{ dropY = (int) (activity.centerY + (exactY * activity.cellSize)); }
		// Unlike ripples, the drop column is not shifted left by one cellSize.
		dropX = (int) (activity.centerX + (exactX * activity.cellSize));
		burstX[0] = dropX;
		burstY[0] = dropY;
		// cellHalfSize equals cellSize (both are half the cell bitmap width), so these steps match
		// the pattern code's cellSize offsets.
		burstX[1] = burstX[0] - activity.cellHalfSize;
		burstY[1] = burstY[0] - activity.cellHalfSize;
		burstX[2] = burstX[0];
		burstY[2] = burstY[1] - activity.cellHalfSize;
		burstX[3] = burstX[0] + activity.cellHalfSize;
		burstY[3] = burstY[1];
		burstSlotTicks[0] = 0;
		burstSlotTicks[1] = 0;
		burstSlotTicks[2] = 0;
		burstSlotTicks[3] = 0;
	}

	/**
	 * Picks resource ids for the current size, rebuilds the full-screen grid background only when
	 * the size or fade mode changed, chooses the tint from the battery band or the default color,
	 * then decodes, tints and composites the outline and four burst images. It draws into
	 * backgroundBitmap, so onSurfaceChanged must have created that first.
	 */
	private void loadCellBitmaps() {
		// Only "medium" has its own images; "small" uses the big images decoded at half size.
		if (activity.sizeMode.equalsIgnoreCase("medium"))
		{
			activity.touchDrawable = R.drawable.medtouch;
			activity.outlineLayer1Id = R.drawable.medoutline_layer_1;
			activity.outlineLayer2Id = R.drawable.medoutline_layer_2;
			activity.outline1Layer1Id = R.drawable.medoutline1_layer_1;
			activity.outline1Layer2Id = R.drawable.medoutline1_layer_2;
			activity.outline2Layer1Id = R.drawable.medoutline2_layer_1;
			activity.outline2Layer2Id = R.drawable.medoutline2_layer_2;
			activity.outline3Layer1Id = R.drawable.medoutline3_layer_1;
			activity.outline3Layer2Id = R.drawable.medoutline3_layer_2;
			activity.outline4Layer1Id = R.drawable.medoutline4_layer_1;
			activity.outline4Layer2Id = R.drawable.medoutline4_layer_2;
		}
		else
		{
			activity.touchDrawable = R.drawable.bigtouch;
			activity.outlineLayer1Id = R.drawable.bigoutline_layer_1;
			activity.outlineLayer2Id = R.drawable.bigoutline_layer_2;
			activity.outline1Layer1Id = R.drawable.bigoutline1_layer_1;
			activity.outline1Layer2Id = R.drawable.bigoutline1_layer_2;
			activity.outline2Layer1Id = R.drawable.bigoutline2_layer_1;
			activity.outline2Layer2Id = R.drawable.bigoutline2_layer_2;
			activity.outline3Layer1Id = R.drawable.bigoutline3_layer_1;
			activity.outline3Layer2Id = R.drawable.bigoutline3_layer_2;
			activity.outline4Layer1Id = R.drawable.bigoutline4_layer_1;
			activity.outline4Layer2Id = R.drawable.bigoutline4_layer_2 ;
		}
			
		// lastSizeMode and lastFadeMode are updated at the end of this block, so the grid is
		// rebuilt only once per change; onSurfaceChanged sets lastSizeMode to a value no size uses
		// to force a rebuild for a new surface.
		if (!activity.lastSizeMode.equalsIgnoreCase(activity.sizeMode) || !activity.lastFadeMode.equals(activity.fadeMode))
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			int halfColumns;
			int fullColumns;
			int halfRows;
			int fullRows;
			float cellX;
			float cellY;
			// inSampleSize 2 decodes at half width and half height, giving the small cells.
			if (activity.sizeMode.equalsIgnoreCase("small"))
			{ options.inSampleSize = 2; }
			if (activity.sizeMode.equalsIgnoreCase("medium"))
			{ activity.cellBitmap = BitmapFactory.decodeResource(resources, R.drawable.medindcell, options); }
			else
			{ activity.cellBitmap = BitmapFactory.decodeResource(resources, R.drawable.bigindcell, options); }
			activity.cellBitmap.copy(Bitmap.Config.ARGB_8888, true);
			// Both fields are half the cell bitmap width; all grid math treats one cellSize as a
			// half cell, so a neighbouring cell in a straight line is 2 * cellSize away and a
			// diagonal one is one cellSize on each axis.
			activity.cellSize = activity.cellHalfSize = (float) (activity.cellBitmap.getWidth() / 2.0);

			// The grid is painted straight into the screen-sized backgroundBitmap that drawRipples
			// shows every frame.
			Canvas canvas = new Canvas (activity.backgroundBitmap);
			canvas.drawColor(Color.BLACK);

			float cellWidth = activity.cellBitmap.getWidth();
			float cellHeight = activity.cellBitmap.getHeight();

			// Half the number of cells across, rounded up to even. With a 1080 px screen and 80 px
			// cells, 1080 / 80 / 2 = 6.75 truncates to 6, already even, and gridStartX = 540 - 3 *
			// 2 * 80 - 80 = -20, so tiles start just off the left edge.
			halfColumns = (int) (activity.screenWidth / cellWidth / 2.0F);
			fullColumns = halfColumns % 2 != 0 ? halfColumns + 1 : halfColumns;
			activity.gridStartX = activity.screenWidth / 2 - fullColumns / 2 * 2 * cellWidth - cellWidth;
			cellX = activity.gridStartX;

			// Rows use the cell width too; a 1920 px height gives 12 and gridStartY = 960 - 960 -
			// 40 = -40.
			halfRows = (int) (activity.screenHeight / cellWidth / 2.0F);
			fullRows = halfRows % 2 != 0 ? halfRows + 1 : halfRows;
			activity.gridStartY = activity.screenHeight / 2 - fullRows / 2 * 2 * cellWidth - cellWidth / 2.0F;
			cellY = activity.gridStartY;

			if (activity.screenWidth > bitmapWidth / activity.screenWidth)
			{
				// Tiles column by column from gridStartX until the right edge, restarting each
				// column at gridStartY, so the grid fully covers the screen including partial
				// cells at the edges.
				while (cellX < activity.screenWidth)
				{
					for (; cellY < activity.screenHeight; cellY += cellHeight)
					{ canvas.drawBitmap(activity.cellBitmap, cellX, cellY, null); }
					cellX += cellWidth;
					cellY = activity.gridStartY;
				}
			}
			else
			{ canvas.drawBitmap(activity.cellBitmap, 0.0F, 0.0F, null); }

			// The fade overlay is painted over the grid once here, so later frames get it for
			// free: "dark" uses cellsfade and every other mode except "none" uses cellsfadelight.
			if (!activity.fadeMode.equalsIgnoreCase("none"))
			{
				if (activity.fadeMode.equalsIgnoreCase("dark"))
				{
					activity.fadeBitmap = BitmapFactory.decodeResource(resources, R.drawable.cellsfade);
				}
				else
				{
					activity.fadeBitmap = BitmapFactory.decodeResource(resources, R.drawable.cellsfadelight);
				}
				// Landscape stretches the image to the screen width and to 6/5 of the screen
				// height; portrait scales both axes by the width ratio, keeping the aspect ratio.
				if (!activity.isPortrait)
				{
					float hRatio = activity.screenHeight / fadeHeight;
					float wRatio = activity.screenWidth / fadeWidth;
					scaleMatrix.setScale(wRatio, hRatio * 6.0F / 5.0F);
				}
				else
				{
					float scaleFactor = activity.screenWidth / fadeWidth;
					scaleMatrix.setScale(scaleFactor, scaleFactor);
				}
				fadePaint.setAlpha(255);
				canvas.drawBitmap(activity.fadeBitmap, scaleMatrix, fadePaint);
			}

			// The tiles are already painted, so the decoded cell is dropped.
			activity.cellBitmap = null;

			// The start moves by one cell width when the half count was rounded up and by zero
			// when it was already even; halfColumns 7 and fullColumns 8 with 80 px cells move
			// gridStartX by 80.
			activity.gridStartY = (fullRows - halfRows) * cellWidth + activity.gridStartY;
			activity.gridStartX = (fullColumns - halfColumns) * cellWidth + activity.gridStartX;
			// The centre all snapping code measures from.
			activity.centerX = activity.screenWidth / 2;
			activity.centerY = activity.screenHeight / 2;

			// Pattern origin: centre minus 2.5 * scaleRatio pixels on both axes, then one cellSize
			// left; trail cells in onTouchEvent use the same 2.5 * scaleRatio shift.
			float originX = (float) (activity.centerX - (2.5 * activity.scaleRatio));
			float originY = (float) (activity.centerY - (2.5 * activity.scaleRatio));
			activity.originX = originX - activity.cellSize;
			activity.originY = originY;
			// Ring waves are centred one cellSize left of the screen centre, matching the left
			// shift of snapped ripple cells.
			activity.ringOriginX = activity.centerX - activity.cellSize;
			activity.ringOriginY = activity.centerY;

			activity.lastSizeMode = activity.sizeMode;
			activity.lastFadeMode = activity.fadeMode;
		}

		// With the battery meter on, batteryIndex becomes the last sorted threshold still at or
		// above the level. Levels are sorted high to low, so with [80, 50, 20] a level of 45 picks
		// index 1 (the 50 band), and a level of 90 leaves -1, which falls back to the default
		// color.
		if (activity.batteryMeter)
		{ registerBatteryReceiver(); activity.batteryIndex = -1; for (int bi = 0; bi < activity.thresholdCount; bi++) { if (activity.batteryLevel <= activity.sortedLevels[bi]) { activity.batteryIndex = bi; } } activity.lastBatteryIndex = activity.batteryIndex; }

		if (activity.batteryMeter && activity.batteryIndex != -1)
		{ activity.currentColor = activity.sortedColors[activity.batteryIndex]; }
		else
		{ activity.currentColor = activity.defaultColor; }


		// The image set is rebuilt on every call, even when the grid was not.
		BitmapFactory.Options options = new BitmapFactory.Options();

		// Medium images are decoded at full size and only their second layers take the color;
		// first layers keep their own colors.
		if (activity.sizeMode.equalsIgnoreCase("medium"))
		{
			activity.rippleBitmap = BitmapFactory.decodeResource(resources, activity.touchDrawable, options);
			activity.outlineLayer1 = BitmapFactory.decodeResource(resources, activity.outlineLayer1Id, options);
			activity.outlineLayer2 = BitmapFactory.decodeResource(resources, activity.outlineLayer2Id, options);

			Bitmap sourceA1 = BitmapFactory.decodeResource(resources, activity.outline1Layer1Id, options);
			Bitmap sourceA2 = BitmapFactory.decodeResource(resources, activity.outline2Layer1Id, options);
			Bitmap sourceA3 = BitmapFactory.decodeResource(resources, activity.outline3Layer1Id, options);
			Bitmap sourceA4 = BitmapFactory.decodeResource(resources, activity.outline4Layer1Id, options);
			Bitmap sourceB1 = BitmapFactory.decodeResource(resources, activity.outline1Layer2Id, options);
			Bitmap sourceB2 = BitmapFactory.decodeResource(resources, activity.outline2Layer2Id, options);
			Bitmap sourceB3 = BitmapFactory.decodeResource(resources, activity.outline3Layer2Id, options);
			Bitmap sourceB4 = BitmapFactory.decodeResource(resources, activity.outline4Layer2Id, options);

			// tintBitmap changes pixels in place, so each image is first copied into a mutable
			// ARGB_8888 bitmap.
			activity.rippleBitmap = activity.rippleBitmap.copy(Bitmap.Config.ARGB_8888, true);
			activity.rippleBitmap = tintBitmap(activity.rippleBitmap, activity.currentColor);
			activity.outlineLayer2 = activity.outlineLayer2.copy(Bitmap.Config.ARGB_8888, true);
			activity.outlineLayer2 = tintBitmap (activity.outlineLayer2, activity.currentColor);

			sourceB1 = sourceB1.copy(Bitmap.Config.ARGB_8888, true);
			sourceB1 = tintBitmap (sourceB1, activity.currentColor);
			sourceB2 = sourceB2.copy(Bitmap.Config.ARGB_8888, true);
			sourceB2 = tintBitmap (sourceB2, activity.currentColor);
			sourceB3 = sourceB3.copy(Bitmap.Config.ARGB_8888, true);
			sourceB3 = tintBitmap (sourceB3, activity.currentColor);
			sourceB4 = sourceB4.copy(Bitmap.Config.ARGB_8888, true);
			sourceB4 = tintBitmap (sourceB4, activity.currentColor);

			// Remembered so onSharedPreferenceChanged can compare it with the default color and
			// rebuild when they differ.
			activity.lastColor = activity.currentColor;

			// imgBitmap is sized from the layer-1 outline. Every layer is drawn at the top-left
			// corner with the identity matrix, so all layers are expected to have that size.
			Bitmap imgBitmap = Bitmap.createBitmap(activity.outlineLayer1.getWidth(), activity.outlineLayer1.getHeight(), Bitmap.Config.ARGB_8888);

			android.graphics.Matrix ma = new android.graphics.Matrix();

			Canvas imgCanvas = new Canvas(imgBitmap);
			Paint imgPaint = new Paint();

			// The outline is layer 1 with the tinted layer 2 on top.
			imgCanvas.drawBitmap(activity.outlineLayer1, ma, null);
			imgCanvas.drawBitmap(activity.outlineLayer2, ma, null);

			// The separate layers are no longer needed once composited.
			activity.outlineLayer1 = null;
			activity.outlineLayer2 = null;

			// imgBitmap is reused for each image, so each result is copied out as an immutable
			// bitmap before the canvas is wiped for the next one.
			activity.outlineBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			// drawPaint with CLEAR wipes imgBitmap to fully transparent. The drawBitmap calls below
			// pass a null paint and draw with normal source-over.
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			// Each burst image is its layer-1 source under its tinted layer-2 source, composited
			// the same way as the outline.
			imgCanvas.drawBitmap(sourceA1, ma, null);
			imgCanvas.drawBitmap(sourceB1, ma, null);

			activity.burstA = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA2, ma, null);
			imgCanvas.drawBitmap(sourceB2, ma, null);

			activity.burstB = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA3, ma, null);
			imgCanvas.drawBitmap(sourceB3, ma, null);

			activity.burstC = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA4, ma, null);
			imgCanvas.drawBitmap(sourceB4, ma, null);

			activity.burstD = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		else
		{
			// Small and big share the big images; small halves them at decode time.
			if (activity.sizeMode.equalsIgnoreCase("small"))
			{ options.inSampleSize = 2; }
			activity.rippleBitmap = BitmapFactory.decodeResource(resources, activity.touchDrawable, options);
			activity.outlineLayer1 = BitmapFactory.decodeResource(resources, activity.outlineLayer1Id, options);
			activity.outlineLayer2 = BitmapFactory.decodeResource(resources, activity.outlineLayer2Id, options);

			Bitmap sourceA1 = BitmapFactory.decodeResource(resources, activity.outline1Layer1Id, options);
			Bitmap sourceA2 = BitmapFactory.decodeResource(resources, activity.outline2Layer1Id, options);
			Bitmap sourceA3 = BitmapFactory.decodeResource(resources, activity.outline3Layer1Id, options);
			Bitmap sourceA4 = BitmapFactory.decodeResource(resources, activity.outline4Layer1Id, options);
			Bitmap sourceB1 = BitmapFactory.decodeResource(resources, activity.outline1Layer2Id, options);
			Bitmap sourceB2 = BitmapFactory.decodeResource(resources, activity.outline2Layer2Id, options);
			Bitmap sourceB3 = BitmapFactory.decodeResource(resources, activity.outline3Layer2Id, options);
			Bitmap sourceB4 = BitmapFactory.decodeResource(resources, activity.outline4Layer2Id, options);

			activity.rippleBitmap = activity.rippleBitmap.copy(Bitmap.Config.ARGB_8888, true);
			activity.rippleBitmap = tintBitmap(activity.rippleBitmap, activity.currentColor);
			activity.outlineLayer2 = activity.outlineLayer2.copy(Bitmap.Config.ARGB_8888, true);
			activity.outlineLayer2 = tintBitmap (activity.outlineLayer2, activity.currentColor);

			// Here the layer-1 sources take solid black: tintBitmap keeps each pixel's alpha, so
			// they become black silhouettes under the colored layer 2.
			sourceA1 = sourceA1.copy(Bitmap.Config.ARGB_8888, true);
			sourceA1 = tintBitmap (sourceA1, Color.BLACK);
			sourceA2 = sourceA2.copy(Bitmap.Config.ARGB_8888, true);
			sourceA2 = tintBitmap (sourceA2, Color.BLACK);
			sourceA3 = sourceA3.copy(Bitmap.Config.ARGB_8888, true);
			sourceA3 = tintBitmap (sourceA3, Color.BLACK);
			sourceA4 = sourceA4.copy(Bitmap.Config.ARGB_8888, true);
			sourceA4 = tintBitmap (sourceA4, Color.BLACK);

			activity.outlineLayer1 = activity.outlineLayer1.copy(Bitmap.Config.ARGB_8888, true);
			activity.outlineLayer1 = tintBitmap (activity.outlineLayer1, Color.BLACK);

			sourceB1 = sourceB1.copy(Bitmap.Config.ARGB_8888, true);
			sourceB1 = tintBitmap (sourceB1, activity.currentColor);
			sourceB2 = sourceB2.copy(Bitmap.Config.ARGB_8888, true);
			sourceB2 = tintBitmap (sourceB2, activity.currentColor);
			sourceB3 = sourceB3.copy(Bitmap.Config.ARGB_8888, true);
			sourceB3 = tintBitmap (sourceB3, activity.currentColor);
			sourceB4 = sourceB4.copy(Bitmap.Config.ARGB_8888, true);
			sourceB4 = tintBitmap (sourceB4, activity.currentColor);

			activity.lastColor = activity.currentColor;

			// The shared canvas takes its size from the first outline layer, as in the medium
			// branch.
			Bitmap imgBitmap = Bitmap.createBitmap(activity.outlineLayer1.getWidth(), activity.outlineLayer1.getHeight(), Bitmap.Config.ARGB_8888);

			android.graphics.Matrix ma = new android.graphics.Matrix();

			Canvas imgCanvas = new Canvas(imgBitmap);
			Paint imgPaint = new Paint();

			imgCanvas.drawBitmap(activity.outlineLayer1, ma, null);
			imgCanvas.drawBitmap(activity.outlineLayer2, ma, null);

			activity.outlineLayer1 = null;
			activity.outlineLayer2 = null;

			activity.outlineBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA1, ma, null);
			imgCanvas.drawBitmap(sourceB1, ma, null);

			activity.burstA = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA2, ma, null);
			imgCanvas.drawBitmap(sourceB2, ma, null);

			activity.burstB = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA3, ma, null);
			imgCanvas.drawBitmap(sourceB3, ma, null);

			activity.burstC = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA4, ma, null);
			imgCanvas.drawBitmap(sourceB4, ma, null);

			activity.burstD = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/**
	 * registerReceiver with a null receiver returns the last sticky battery broadcast without
	 * registering anything; only BATTERY_STATUS_CHARGING counts, so a full battery on the charger
	 * reads as not charging.
	 */
	private void checkCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = activity.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		MainActivity.isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	/**
	 * Same rule as in loadCellBitmaps: the last threshold at or above batteryLevel wins, and -1
	 * means none matched, including when thresholdCount is 0.
	 */
	final void updateBatteryIndex() {
		activity.batteryIndex = -1;
		for (int bi = 0; bi < activity.thresholdCount; bi++)
		{ if (activity.batteryLevel <= activity.sortedLevels[bi]) { activity.batteryIndex = bi; } }
	}

	/**
	 * Copies the threshold levels and their colors into the sorted arrays in descending level
	 * order, moving each color with its level, and then marks them sorted so later calls do
	 * nothing until a setting clears the flag.
	 */
	private void sortBatteryThresholds() {
		if (!activity.thresholdsSorted)
		{
			if (activity.thresholdCount > 0)
			{
				activity.sortedLevels[0] = activity.thresholdLevels[0];
				activity.sortedColors[0] = activity.thresholdColors[0];

				// Each new entry is compared with every earlier slot and swapped with any smaller
				// level, which keeps the prefix descending: [20, 50, 80] becomes [50, 20], then
				// [80, 20, 50], then [80, 50, 20].
				for (int ti = 1; ti < activity.thresholdCount; ti++)
				{
					activity.sortedLevels[ti] = activity.thresholdLevels[ti];
					activity.sortedColors[ti] = activity.thresholdColors[ti];
					for (int tj = 0; tj < ti; tj++)
					{
						if (activity.sortedLevels[ti] > activity.sortedLevels[tj])
						{
							int tempIVal = activity.sortedLevels[tj];
							activity.sortedLevels[tj] = activity.sortedLevels[ti];
							activity.sortedLevels[ti] = tempIVal;

							tempIVal = activity.sortedColors[tj];
							activity.sortedColors[tj] = activity.sortedColors[ti];
							activity.sortedColors[ti] = tempIVal;
						}
					}
				}
			}
			else
			{
				// With no thresholds the first entry is still copied.
				activity.sortedLevels[0] = activity.thresholdLevels[0];
				activity.sortedColors[0] = activity.thresholdColors[0];
			}
			activity.thresholdsSorted = true;
		}
	}

	/**
	 * A new BatteryReceiver is created and registered on every call; drawFrame calls this once a
	 * minute while the meter is on and the device isn't charging.
	 */
	private void registerBatteryReceiver() {
		BatteryReceiver br = new BatteryReceiver(this);	
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		activity.registerReceiver(br, ifilter);
	}

	/**
	 * Restores the 30 frames per second default in memory and in the stored text; commit writes
	 * synchronously, and because this engine listens on the same file, a changed value can call
	 * onSharedPreferenceChanged again.
	 */
	private void resetSpeedPref() {
		activity.animSpeed = 30;
		SharedPreferences settings = activity.getSharedPreferences("settingsKey", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("speedPrefText", "30");
		editor.commit();
	}

	/**
	 * Picks the current tint from charging or battery state and rebuilds the ripple, outline and
	 * burst images with it. It does not touch the grid background, so it is the lighter reload
	 * used for color-only changes.
	 */
	public final void reloadBitmaps() {
		// Not charging: the battery band color when the meter is on and a band matched, otherwise
		// the default color; useDefaultColor records which, so onVisibilityChanged can skip
		// reloading a default-colored set.
		if (!MainActivity.isCharging)
		{
			if (activity.batteryIndex != -1 && activity.batteryMeter)
			{
				activity.currentColor = activity.sortedColors[activity.batteryIndex];
				activity.colorLocked = false;
				activity.useDefaultColor = false;
			}
			else
			{ activity.currentColor = activity.defaultColor; activity.colorLocked = false; activity.useDefaultColor = true; }
		}
		else
		{
			// Charging with the charging color enabled locks that color; when it is disabled,
			// currentColor keeps its last value.
			if (activity.chargingEnabled)
			{
				activity.currentColor = activity.chargingColor;
				activity.chargingColorCurrent = activity.chargingColor;
				activity.colorLocked = true;
				activity.useDefaultColor = false;
			}
		}

		if (activity.sizeMode.equalsIgnoreCase("medium"))
		{
			activity.touchDrawable = R.drawable.medtouch;
			activity.outlineLayer1Id = R.drawable.medoutline_layer_1;
			activity.outlineLayer2Id = R.drawable.medoutline_layer_2;
			activity.outline1Layer1Id = R.drawable.medoutline1_layer_1;
			activity.outline1Layer2Id = R.drawable.medoutline1_layer_2;
			activity.outline2Layer1Id = R.drawable.medoutline2_layer_1;
			activity.outline2Layer2Id = R.drawable.medoutline2_layer_2;
			activity.outline3Layer1Id = R.drawable.medoutline3_layer_1;
			activity.outline3Layer2Id = R.drawable.medoutline3_layer_2;
			activity.outline4Layer1Id = R.drawable.medoutline4_layer_1;
			activity.outline4Layer2Id = R.drawable.medoutline4_layer_2;
		}
		else
		{
			activity.touchDrawable = R.drawable.bigtouch;
			activity.outlineLayer1Id = R.drawable.bigoutline_layer_1;
			activity.outlineLayer2Id = R.drawable.bigoutline_layer_2;
			activity.outline1Layer1Id = R.drawable.bigoutline1_layer_1;
			activity.outline1Layer2Id = R.drawable.bigoutline1_layer_2;
			activity.outline2Layer1Id = R.drawable.bigoutline2_layer_1;
			activity.outline2Layer2Id = R.drawable.bigoutline2_layer_2;
			activity.outline3Layer1Id = R.drawable.bigoutline3_layer_1;
			activity.outline3Layer2Id = R.drawable.bigoutline3_layer_2;
			activity.outline4Layer1Id = R.drawable.bigoutline4_layer_1;
			activity.outline4Layer2Id = R.drawable.bigoutline4_layer_2 ;
		}


		// Mirrors the image build of loadCellBitmaps, including half-size decoding for "small".
		BitmapFactory.Options options = new BitmapFactory.Options();

		if (activity.sizeMode.equalsIgnoreCase("medium"))
		{
			activity.rippleBitmap = BitmapFactory.decodeResource(resources, activity.touchDrawable, options);
			activity.outlineLayer1 = BitmapFactory.decodeResource(resources, activity.outlineLayer1Id, options);
			activity.outlineLayer2 = BitmapFactory.decodeResource(resources, activity.outlineLayer2Id, options);

			Bitmap sourceA1 = BitmapFactory.decodeResource(resources, activity.outline1Layer1Id, options);
			Bitmap sourceA2 = BitmapFactory.decodeResource(resources, activity.outline2Layer1Id, options);
			Bitmap sourceA3 = BitmapFactory.decodeResource(resources, activity.outline3Layer1Id, options);
			Bitmap sourceA4 = BitmapFactory.decodeResource(resources, activity.outline4Layer1Id, options);
			Bitmap sourceB1 = BitmapFactory.decodeResource(resources, activity.outline1Layer2Id, options);
			Bitmap sourceB2 = BitmapFactory.decodeResource(resources, activity.outline2Layer2Id, options);
			Bitmap sourceB3 = BitmapFactory.decodeResource(resources, activity.outline3Layer2Id, options);
			Bitmap sourceB4 = BitmapFactory.decodeResource(resources, activity.outline4Layer2Id, options);

			activity.rippleBitmap = activity.rippleBitmap.copy(Bitmap.Config.ARGB_8888, true);
			activity.rippleBitmap = tintBitmap(activity.rippleBitmap, activity.currentColor);
			activity.outlineLayer2 = activity.outlineLayer2.copy(Bitmap.Config.ARGB_8888, true);
			activity.outlineLayer2 = tintBitmap (activity.outlineLayer2, activity.currentColor);

			sourceB1 = sourceB1.copy(Bitmap.Config.ARGB_8888, true);
			sourceB1 = tintBitmap (sourceB1, activity.currentColor);
			sourceB2 = sourceB2.copy(Bitmap.Config.ARGB_8888, true);
			sourceB2 = tintBitmap (sourceB2, activity.currentColor);
			sourceB3 = sourceB3.copy(Bitmap.Config.ARGB_8888, true);
			sourceB3 = tintBitmap (sourceB3, activity.currentColor);
			sourceB4 = sourceB4.copy(Bitmap.Config.ARGB_8888, true);
			sourceB4 = tintBitmap (sourceB4, activity.currentColor);

			activity.lastColor = activity.currentColor;

			Bitmap imgBitmap = Bitmap.createBitmap(activity.outlineLayer1.getWidth(), activity.outlineLayer1.getHeight(), Bitmap.Config.ARGB_8888);

			android.graphics.Matrix ma = new android.graphics.Matrix();

			Canvas imgCanvas = new Canvas(imgBitmap);
			Paint imgPaint = new Paint();

			imgCanvas.drawBitmap(activity.outlineLayer1, ma, null);
			imgCanvas.drawBitmap(activity.outlineLayer2, ma, null);

			activity.outlineLayer1 = null;
			activity.outlineLayer2 = null;

			activity.outlineBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA1, ma, null);
			imgCanvas.drawBitmap(sourceB1, ma, null);

			activity.burstA = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA2, ma, null);
			imgCanvas.drawBitmap(sourceB2, ma, null);

			activity.burstB = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA3, ma, null);
			imgCanvas.drawBitmap(sourceB3, ma, null);

			activity.burstC = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA4, ma, null);
			imgCanvas.drawBitmap(sourceB4, ma, null);

			activity.burstD = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		else
		{
			if (activity.sizeMode.equalsIgnoreCase("small"))
			{ options.inSampleSize = 2; }
			activity.rippleBitmap = BitmapFactory.decodeResource(resources, activity.touchDrawable, options);
			activity.outlineLayer1 = BitmapFactory.decodeResource(resources, activity.outlineLayer1Id, options);
			activity.outlineLayer2 = BitmapFactory.decodeResource(resources, activity.outlineLayer2Id, options);

			Bitmap sourceA1 = BitmapFactory.decodeResource(resources, activity.outline1Layer1Id, options);
			Bitmap sourceA2 = BitmapFactory.decodeResource(resources, activity.outline2Layer1Id, options);
			Bitmap sourceA3 = BitmapFactory.decodeResource(resources, activity.outline3Layer1Id, options);
			Bitmap sourceA4 = BitmapFactory.decodeResource(resources, activity.outline4Layer1Id, options);
			Bitmap sourceB1 = BitmapFactory.decodeResource(resources, activity.outline1Layer2Id, options);
			Bitmap sourceB2 = BitmapFactory.decodeResource(resources, activity.outline2Layer2Id, options);
			Bitmap sourceB3 = BitmapFactory.decodeResource(resources, activity.outline3Layer2Id, options);
			Bitmap sourceB4 = BitmapFactory.decodeResource(resources, activity.outline4Layer2Id, options);

			// Unlike loadCellBitmaps, this branch leaves the small and big layer-1 sources and
			// outlineLayer1 in their own colors instead of tinting them black.
			activity.rippleBitmap = activity.rippleBitmap.copy(Bitmap.Config.ARGB_8888, true);
			activity.rippleBitmap = tintBitmap(activity.rippleBitmap, activity.currentColor);
			activity.outlineLayer2 = activity.outlineLayer2.copy(Bitmap.Config.ARGB_8888, true);
			activity.outlineLayer2 = tintBitmap (activity.outlineLayer2, activity.currentColor);

			sourceB1 = sourceB1.copy(Bitmap.Config.ARGB_8888, true);
			sourceB1 = tintBitmap (sourceB1, activity.currentColor);
			sourceB2 = sourceB2.copy(Bitmap.Config.ARGB_8888, true);
			sourceB2 = tintBitmap (sourceB2, activity.currentColor);
			sourceB3 = sourceB3.copy(Bitmap.Config.ARGB_8888, true);
			sourceB3 = tintBitmap (sourceB3, activity.currentColor);
			sourceB4 = sourceB4.copy(Bitmap.Config.ARGB_8888, true);
			sourceB4 = tintBitmap (sourceB4, activity.currentColor);

			activity.lastColor = activity.currentColor;

			Bitmap imgBitmap = Bitmap.createBitmap(activity.outlineLayer1.getWidth(), activity.outlineLayer1.getHeight(), Bitmap.Config.ARGB_8888);

			android.graphics.Matrix ma = new android.graphics.Matrix();

			Canvas imgCanvas = new Canvas(imgBitmap);
			Paint imgPaint = new Paint();

			imgCanvas.drawBitmap(activity.outlineLayer1, ma, null);
			imgCanvas.drawBitmap(activity.outlineLayer2, ma, null);

			activity.outlineLayer1 = null;
			activity.outlineLayer2 = null;

			activity.outlineBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA1, ma, null);
			imgCanvas.drawBitmap(sourceB1, ma, null);

			activity.burstA = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA2, ma, null);
			imgCanvas.drawBitmap(sourceB2, ma, null);

			activity.burstB = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA3, ma, null);
			imgCanvas.drawBitmap(sourceB3, ma, null);

			activity.burstC = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);

			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			imgCanvas.drawPaint(imgPaint);
			imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			imgCanvas.drawBitmap(sourceA4, ma, null);
			imgCanvas.drawBitmap(sourceB4, ma, null);

			activity.burstD = imgBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/**
	 * One frame: optional random ripples, the frame counter, drawRipples, pending and periodic
	 * color reloads, the pattern-run timer and the tap window. The canvas is posted in finally,
	 * and then the next frame is scheduled only while visible.
	 */
	final void drawFrame() {
		SurfaceHolder holder = getSurfaceHolder();

		Canvas c = null;

		try 
		{
			// lockCanvas can return null when the surface isn't ready; the whole body is skipped
			// then, but the next frame is still scheduled.
			c = holder.lockCanvas();
			if (c != null) 
			{
				activity.currentTime = System.currentTimeMillis();
				// Random ripples fire when their interval has passed; the next window starts up to
				// a second early, so batches arrive at uneven times.
				if (activity.randomRipples && (activity.currentTime - activity.lastRandomRipple) >= activity.randomRippleInterval)
				{
					activity.lastRandomRipple = activity.currentTime - activity.random.nextInt(1000);

					activity.randomRippleCount = activity.random.nextInt(10);

					// nextInt(10) gives 0 to 9: 0 to 5 become one ripple (60 percent), 6 to 8 two
					// (30 percent) and 9 three (10 percent).
					if (activity.randomRippleCount <= 5)
					{ activity.randomRippleCount = 1; }
					else
					{ if (activity.randomRippleCount <= 8 && activity.randomRippleCount > 5) { activity.randomRippleCount = 2; } else { if (activity.randomRippleCount == 9) { activity.randomRippleCount = 3; } } }

					// Random ripples use pointer slot 1, so they overwrite that pointer's last
					// position and cell.
					for (int rr = 0; rr < activity.randomRippleCount; rr++)
					{ addRipple(activity.random.nextInt(activity.screenWidth), activity.random.nextInt(activity.screenHeight), 1); }					
				}

				activity.fpsCounter ++;

				// Once a second the counter restarts and fpsReady is raised.
				if ((activity.currentTime - activity.fpsWindowStart) >= 1000)
				{ activity.fpsReady = true; activity.fpsCounter = 0; activity.fpsWindowStart = System.currentTimeMillis(); }

				// Painting happens before the timers below, so a run started on this frame first
				// draws on the next one.
				drawRipples(c);

				// Set while hidden, so the first frame after becoming visible rebuilds images with
				// the current color.
				if (MainActivity.reloadPending) { reloadBitmaps(); MainActivity.reloadPending = false; }

				// Once a minute while on battery with the meter on, the battery band is rechecked,
				// and images are rebuilt only when the band changed.
				if (!MainActivity.isCharging && activity.batteryMeter) { if ((activity.currentTime - activity.lastBatteryCheck) >= 60000) { sortBatteryThresholds(); registerBatteryReceiver(); updateBatteryIndex(); if (activity.lastBatteryIndex != activity.batteryIndex) { reloadBitmaps(); activity.lastBatteryIndex = activity.batteryIndex; } activity.lastBatteryCheck = activity.currentTime; } }

				// A run starts when animDelay has passed, no tap sequence is running, and either
				// the pattern or the ripple waves are enabled.
				if ((activity.currentTime - lastAnimTime) >= activity.animDelay && !tapSequenceActive && (activity.animEnabled || activity.rippleEnabled)) 
				{
					animating = true; 
					lastAnimTime = activity.currentTime;
					// Without the pattern, animIndex jumps to the first ring slot so the waves
					// start at once instead of after the silent pattern slots.
					if (!activity.animEnabled)
					{ animIndex = activity.ringSlotBase; }
					for (int r = 0; r < gridCells.length; r++) { Arrays.fill(gridCells[r], emptyCell); }
				}

				// Pushing the timer forward during a run makes animDelay count from the end of a
				// run, not its start.
				if (animating) { lastAnimTime = activity.currentTime; }

				// With idle animation on, ongoing ripples or trails keep postponing the next run
				// until touching stops.
				if (!tapSequenceActive && !animating && activity.idleAnimation && (ripplesActive || touchActive))
				{ lastAnimTime = activity.currentTime; }

				// tapTicks counts frames since the first tap; with tapWindow 30, taps not
				// completed within 31 frames are discarded.
				if (tapTicks > tapWindow) { tapCounter = 0; tapTicks = 0; }

				if (!tapSequenceActive && tapCounter > 0)
				{ tapTicks += 1; }
			}
		} 
		finally 
		{
			// unlockCanvasAndPost runs even when drawing throws; an IllegalArgumentException from
			// it is printed instead of propagated.
			if (c != null) { try { holder.unlockCanvasAndPost(c); } catch (IllegalArgumentException ex) { ex.printStackTrace(); } }
		}
		// Removing any pending post first keeps at most one frame queued, even when drawFrame is
		// also called from surface and visibility callbacks.
		activity.handler.removeCallbacks(frameRunnable);
		if (engineVisible && engineRunning)
		{
			activity.nowTime = System.currentTimeMillis();
			activity.frameTime = activity.nowTime - activity.lastFrameTime;
			activity.lastFrameTime = activity.nowTime;
			// The delay corrects for drift: with frameDelay 33 and a last frame interval of 40 ms
			// it waits 26 ms. A negative result is run by the handler as soon as possible, and any
			// exception from posting is ignored.
			try { activity.handler.postDelayed(frameRunnable, activity.frameDelay + (activity.frameDelay - activity.frameTime)); } catch (Exception ex) {  }
		}
	}

	/**
	 * Launcher commands: taps and drops count toward the seven-tap gesture, and in normal launcher
	 * mode a drop starts the burst at the drop point.
	 */
	@Override public final Bundle onCommand(String action, int x, int y, int z,
			Bundle extras, boolean resultRequested) {
		super.onCommand(action, x, y, z, extras, resultRequested);
		// Plain taps count only with the gesture enabled and alternate launcher mode off.
		if (action.equals(WallpaperManager.COMMAND_TAP))
		{
			if (activity.eggEnabled && !activity.altLauncher)
			{
				tapCounter ++;
				// The first tap restarts the frame window drawFrame counts in tapTicks.
				if (tapCounter == 1) { tapTicks = 0; }
				// The seventh tap starts the sequence; lastAnimTime 0 makes the delay test pass as
				// soon as the sequence ends, so a pattern run can follow right after it.
				if (tapCounter >= 7)
				{ tapSequenceActive = true; tapCounter = 0; lastAnimTime = 0; tapTicks = 0; }
			}
		}

		if (action.equals("android.home.drop")){
			// In alternate launcher mode drops are counted as gesture taps with the same rules;
			// otherwise a drop starts a new burst from its first cell.
			if (activity.altLauncher)
			{ if (activity.eggEnabled) { tapCounter ++; if (tapCounter == 1) { tapTicks = 0; } if (tapCounter >= 7) { tapSequenceActive = true; tapCounter = 0; lastAnimTime = 0; tapTicks = 0; } } }
			else
			{ burstActive = true; dropX = x; dropY = y; burstIndex = 0; }
		}

		// No result bundle is returned for any command.
		return null;
	}
	/**
	 * Enables touch delivery so onTouchEvent receives events, and turns tapWindow into 30 frames,
	 * about one second at the default 30 frames per second.
	 */
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
		tapWindow = tapWindow * 30;
	}
	/**
	 * Stops preference callbacks and any queued frame when the engine goes away.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		activity.handler.removeCallbacks(frameRunnable);
	}

	/**
	 * Called by the preference file with the changed key, and directly with a null key from
	 * onSurfaceChanged to load everything. It recomputes speeds, delays, flags and pulse ranges,
	 * reloads changed battery thresholds, reacts to charging-related keys, rebuilds images when
	 * size, fade or colors differ, and restarts the pattern run when animations are enabled.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		// Ring spacing in frames is 10 minus the speed setting: "5" gives 5, "9" gives 1, and 10
		// or more is clamped to 1.
		activity.ringSlotStep = 10 - Integer.valueOf(prefs.getString("mainRippleSpeedPref", "5"));
		if (activity.ringSlotStep <= 0) { activity.ringSlotStep = 1; }
		// Text that fails to parse, or parses as 0, is reset to 30 both in memory and in storage;
		// frameDelay below divides by this value.
		try { activity.animSpeed = Integer.valueOf(prefs.getString("speedPrefText", "30")); } catch (Exception ex) { resetSpeedPref(); } finally { if (activity.animSpeed == 0) { resetSpeedPref(); } }
		// The setting is in seconds: "5" gives 5000 ms. Unparsable text falls back to 5000 and
		// rewrites "5", and 0 becomes 100 ms.
		try { activity.animDelay = Integer.valueOf(prefs.getString("animDelayPref", "5")) * 1000; } catch (Exception ex) { activity.animDelay = 5000; SharedPreferences settings = activity.getSharedPreferences("settingsKey", android.content.Context.MODE_PRIVATE); SharedPreferences.Editor editor = settings.edit(); editor.putString("animDelayPref", "5"); editor.commit(); } finally { if (activity.animDelay == 0) { activity.animDelay = 100; } }
		activity.fadeMode = prefs.getString("fadePref", "dark");	
		activity.animEnabled = prefs.getBoolean("animEnableKey", true);
		activity.rippleEnabled = prefs.getBoolean("rippleKey", true);
		activity.idleAnimation = prefs.getBoolean("animIdleKey", false);
		activity.eggEnabled = prefs.getBoolean("eggEnableKey", true);
		activity.altLauncher = prefs.getBoolean("altLauncherKey", false);
		activity.sizeMode = prefs.getString("sizePref", "small");
		activity.rippleType = prefs.getString("rippleTypePref", "xType");
		activity.defaultColor = prefs.getInt("colorKey", -7608065);
		activity.randomRipples = prefs.getBoolean("randomRipplesKey", false);
		activity.randomAmount = prefs.getInt("randomAmountKey", 50);
		activity.pulsingBackground = prefs.getBoolean("pulsingBackgroundKey", false);
		activity.pulseWhileCharging = prefs.getBoolean("pulseWhileChargingKey", false);
		// When pulsing is tied to charging it starts off; drawRipples turns it on once charging is
		// seen.
		if (activity.pulseWhileCharging) { activity.pulseOn = false; }
		activity.pulseSpeedMode = Integer.valueOf(prefs.getString("pulsingSpeedsKey", "0"));
		// Modes other than 0, 1 and 2 keep the previous step range.
		switch (activity.pulseSpeedMode)
		{
		case 0:
			activity.pulseStepRange[0] = 3;
			activity.pulseStepRange[1] = 2;
			break;
		case 1:
			activity.pulseStepRange[0] = 5;
			activity.pulseStepRange[1] = 4;
			break;
		case 2:
			activity.pulseStepRange[0] = 8;
			activity.pulseStepRange[1] = 6;
			break;
		}
		// Frame period in milliseconds: 30 frames per second gives 33.
		activity.frameDelay = 1000 / activity.animSpeed;
		activity.batteryMeter = prefs.getBoolean("batteryMeterKey", false);
		activity.thresholdCount = Integer.parseInt(prefs.getString("thresholdQuantityKey", "3"));
		activity.chargingEnabled = prefs.getBoolean("chargingKey", false);
		// chargingPulse decides whether charging state is polled and the charging receiver
		// registered: it is on when the charging color is on, or when pulsing is both enabled and
		// tied to charging.
		activity.chargingPulse = activity.chargingEnabled;
		if (activity.pulsingBackground && activity.pulseWhileCharging) { activity.chargingPulse = true; }
		activity.chargingColor = prefs.getInt("chargingColorKey", Color.WHITE);
		// With a null key every threshold level and color is read; otherwise only the one whose
		// key changed. Any read marks the thresholds unsorted so they are re-sorted before use.
		for (int i = 0; i < activity.thresholdCount; i++)
		{
			if (key != null && key.equalsIgnoreCase("batterythreshold_" + (i + 1) + "_key") || key == null)
			{ activity.thresholdLevels[i] = prefs.getInt("batterythreshold_" + (i + 1) + "_key", activity.defaultThresholdLevels[i]); activity.thresholdsSorted = false; }				
			if (key != null && key.equalsIgnoreCase("threshold" + (i + 1) + "ColorKey") || key == null)
			{ activity.thresholdColors[i] = prefs.getInt("threshold" + (i + 1) + "ColorKey", activity.defaultThresholdColors[i]); activity.thresholdColorsChanged = true; activity.thresholdsSorted = false; }
		}
		// Enabling charging features reads the current charging state; disabling them clears
		// isCharging and unregisters the charging receiver, ignoring the error when it wasn't
		// registered.
		if (key != null)
		{
			if (key.equalsIgnoreCase("batteryMeterKey")) { activity.thresholdsSorted = false; }
			else if (key.equalsIgnoreCase("chargingKey") || key.equalsIgnoreCase("pulseWhileChargingKey")) { if (activity.chargingPulse) { checkCharging(); } else { MainActivity.isCharging = false; try { activity.unregisterReceiver(activity.chargingReceiver); } catch (Exception ex) { } } }
			else if (key.equalsIgnoreCase("chargingColorKey")) { activity.colorLocked = false; }
		}
		else
		{ if (activity.chargingPulse) { checkCharging(); } else { MainActivity.isCharging = false; } }
		// Images are rebuilt when the size or fade mode differs from the last grid build, when the
		// last tint differs from the default color, or when a threshold color key changed; the
		// first two also trigger a grid rebuild inside loadCellBitmaps.
		if (!activity.lastSizeMode.equals(activity.sizeMode) || !activity.lastFadeMode.equals(activity.fadeMode) || activity.lastColor != activity.defaultColor || key.equalsIgnoreCase("threshold1ColorKey") || key.equalsIgnoreCase("threshold2ColorKey") || key.equalsIgnoreCase("threshold3ColorKey") || key.equalsIgnoreCase("threshold4ColorKey") || key.equalsIgnoreCase("threshold5ColorKey"))
		{ loadCellBitmaps(); }
		// Runs after any image rebuild so ringTotal uses the current cellHalfSize.
		updateRingCount();
		if (activity.rippleType.equalsIgnoreCase("none")) { ringsActive = false; ringCount = 0; ringStages[49][2] = 32; }
		// Enabling animations starts a run right away, so setting changes show their effect
		// immediately.
		if (!activity.animEnabled) { animating = false; } else { animating = true; }
	}

	/**
	 * Records the new screen size and orientation, allocates the screen-sized bitmaps, forces a
	 * full settings reload and grid rebuild, and draws the first frame.
	 */
	@Override
	public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		super.onSurfaceChanged(surfaceHolder, format, width, height);
		activity.colorLocked = false;
		// longerSide is the larger screen dimension; updateRingCount sizes the ring waves from it.
		if (width > height)
		{ activity.isPortrait = false; activity.longerSide = width; } else { activity.isPortrait = true; activity.longerSide = height; }
		activity.screenWidth = width;
		activity.screenHeight = height;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoded here only to read its size into fadeWidth and fadeHeight.
		activity.fadeBitmap = BitmapFactory.decodeResource(resources, R.drawable.cellsfade, options);
		fadeHeight = activity.fadeBitmap.getHeight();
		fadeWidth = activity.fadeBitmap.getWidth();

		// RGB_565 has no alpha channel and uses two bytes per pixel, so the grid background is
		// always opaque.
		activity.backgroundBitmap = Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.RGB_565);
		activity.scratchBitmap = Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.RGB_565);

		activity.lastSizeMode = "Blah"; // This forces an initial rendering of the grid layer.
		// Ratio of two size readings of cellsfade; it scales the 2.5 px offset used by trail and
		// pattern positions.
		activity.scaleRatio = fadeWidth / bitmapWidth;
		// The null key makes the handler read every threshold, and the mismatched lastSizeMode
		// makes the first reload test true, so loadCellBitmaps rebuilds the grid for the new size.
		onSharedPreferenceChanged(prefs, null);

		if (!activity.isPortrait)
		{
			// Landscape display
			bgOffsetX = 0;
			bgOffsetY = 0;
			bgOffsetYFit = 0; 
		}
		else 
		{
			// Portrait display
			bgOffsetX = 0;
			bgOffsetY = 0;
			// Half the height the fade image leaves free: a 1920 px screen and a 1280 px image
			// give 320.
			bgOffsetYFit = (activity.screenHeight - fadeHeight) / 2.0F;
		}

		// Recomputed after the settings reload, then drawFrame paints the first frame and, while
		// visible, starts the frame loop.
		updateRingCount();
		drawFrame();
	}
	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
	}
	/**
	 * Clearing engineVisible stops drawFrame from rescheduling, and the queued frame is removed.
	 */
	@Override
	public final void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		engineVisible = false;
		activity.handler.removeCallbacks(frameRunnable);
	}

	/**
	 * Turns touches into effects: a down or secondary-pointer down adds a ripple, and down, up and
	 * move add snapped trail cells with duplicates rejected. When the trail buffer lacks room,
	 * cells go to the tap overlay instead.
	 */
	@Override 
	public final void onTouchEvent(MotionEvent event) {
		int exactX;
		int startX;
		int exactY;
		int startY;
		// The raw action includes pointer-index bits, so secondary-pointer downs and ups match
		// none of the cases in the second switch; the masked code catches secondary downs in the
		// first switch.
		int action = event.getAction();
		int actionCode = event.getActionMasked();
		activity.pointerCount = event.getPointerCount();
		int actionIndex = event.getActionIndex();
		boolean pointerValid = true;

		switch(actionCode)
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			addRipple(event.getX(actionIndex), event.getY(actionIndex), actionIndex);
			break;
		}

		switch (action)
		{
		// There are no breaks: a down adds a ripple, zeroes touchStreak and falls into the move
		// code; an up also zeroes the streak; a move only adds to it. Each of the three ends with
		// touchStreak incremented.
		case MotionEvent.ACTION_DOWN:
			addRipple(event.getX(), event.getY(), actionIndex);
		case  MotionEvent.ACTION_UP:
			activity.touchStreak = 0;
		case MotionEvent.ACTION_MOVE:
			activity.touchStreak ++;
			touchActive = true;
			// There must be room for one cell per pointer; otherwise the event is handed to the
			// tap-overlay branch below.
			if (touchCount + activity.pointerCount <= maxTouchSlots)
			{				
				activity.pointerIndex = 0;
				while (activity.pointerIndex <= activity.pointerCount - 1 && touchCount < maxTouchSlots)
				{
					pointerValid = true;
					// The nearness test always reads the first pointer's position (getX() is
					// getX(0)), while the stored cell uses the pointer at pointerIndex. A point
					// within cellHalfSize on both axes of a position saved by addRipple is
					// skipped; a farther one resets that saved position to -100, so it stops
					// blocking later moves.
					for (int p = 0; p <= activity.pointerCount && pointerValid; p++)
					{
						if (Math.abs(event.getX() - activity.pointerX[p]) >= activity.cellHalfSize || Math.abs(event.getY() - activity.pointerY[p]) >= activity.cellHalfSize)
						{ activity.pointerX[p] = -100; activity.pointerY[p] = -100; pointerValid = true; } else { pointerValid = false; }
					}
					if (pointerValid)
					{
						if (activity.pointerIndex >= 0)
						{
							touchX[touchCount] = (int) event.getX(activity.pointerIndex);
							touchY[touchCount] = (int) event.getY(activity.pointerIndex);
						}
						touchAges[touchCount] = 0;
						// Same parity snapping as addRipple, with both coordinates also moved up
						// and left by 2.5 * scaleRatio to line up with the outline image; startX
						// and startY keep the cell indexes measured from the screen corner.
						exactX = Math.round((touchX[touchCount] - activity.centerX) / activity.cellSize);
						exactY = Math.round((touchY[touchCount] - activity.centerY) / activity.cellSize);
						startX = Math.round((touchX[touchCount]) / activity.cellSize);
						if (Math.abs(exactX % 2) == Math.abs(exactY % 2))
						{ startY = Math.round((touchY[touchCount]) / activity.cellSize);
						touchY[touchCount] = (float) (activity.centerY + (exactY * activity.cellSize) - (2.5 * activity.scaleRatio)); 
						} else { startY = Math.round((touchY[touchCount] - activity.cellSize) / activity.cellSize); touchY[touchCount] = (float) (activity.centerY - activity.cellSize + (exactY * activity.cellSize) - (2.5 * activity.scaleRatio)); }
						touchX[touchCount] = (float) (activity.centerX - activity.cellSize + (exactX * activity.cellSize) - (2.5 * activity.scaleRatio));
						boolean alreadyDrawn = false;
						// A cell equal to an earlier one gets age 99 and touchCount is not
						// advanced, so its slot is overwritten by the next cell. The first five
						// entries are compared with all earlier ones, later entries only with the
						// five before them: at touchCount 12 that is entries 7 to 11.
						if (touchCount > 0)
						{
							if (touchCount < 5)
							{
								for (int tc = 0; tc < touchCount && !alreadyDrawn && drawIndex < maxTouchSlots; tc++)
								{ if (touchY[touchCount] == touchY[tc] && touchX[touchCount] == touchX[tc]) { touchAges[touchCount] = 99; alreadyDrawn = true; } }
							}
							else
							{
								alreadyDrawn = false;
								for (int j = 1; j <= 5 && !alreadyDrawn && drawIndex < 290; j++)
								{ if (touchY[touchCount] == touchY[touchCount - j] && touchX[touchCount] == touchX[touchCount - j]) { touchAges[touchCount] = 99; alreadyDrawn = true; } }
							}
							if (!alreadyDrawn)
							{ touchCount ++; }
						}
						else
						{ touchCount ++; }
						// Only accepted cells update this pointer's start cell in touchCells.
						if (!alreadyDrawn)
						{
							activity.touchCells[actionIndex][2] = startX;
							activity.touchCells[actionIndex][3] = startY;
						}
					}
					activity.pointerIndex ++;
				}
			}
			else if (tapCount + activity.pointerCount <= maxTouchSlots)
			{
				// Overlay cells are added only when the first pointer is at least cellHalfSize
				// away from the last ripple position on either axis; that position is then reset
				// to -100, so following moves are not blocked by it.
				activity.tapOverlayActive = true;
				if (Math.abs(event.getX() - activity.lastTouchX) >= activity.cellHalfSize || Math.abs(event.getY() - activity.lastTouchY) >= activity.cellHalfSize)
				{
					activity.lastTouchX = -100;
					activity.lastTouchY = -100;
					activity.pointerIndex = 0;
					while (activity.pointerIndex <= activity.pointerCount - 1 && tapCount < maxTouchSlots)
					{
						if (activity.pointerIndex >= 0)
						{
							tapX[tapCount] = (int) event.getX(activity.pointerIndex);
							tapY[tapCount] = (int) event.getY(activity.pointerIndex);
						}
						tapAges[tapCount] = 0;
						activity.pointerIndex ++;
						exactX = Math.round((tapX[tapCount] - activity.centerX) / activity.cellSize);
						exactY = Math.round((tapY[tapCount] - activity.centerY) / activity.cellSize);
						// Snapped like ripples, without the 2.5 * scaleRatio shift that trail
						// cells get.
						if (Math.abs(exactX % 2) == Math.abs(exactY % 2))
						{ tapY[tapCount] = activity.centerY + (exactY * activity.cellSize);	} else { tapY[tapCount] = activity.centerY - activity.cellSize + (exactY * activity.cellSize);	}
						tapX[tapCount] = activity.centerX - activity.cellSize + (exactX * activity.cellSize);
						boolean alreadyDrawn = false;
						if (tapCount > 0)
						{
							// Duplicates are checked against all earlier entries while fewer than
							// ten exist, then only against the last ten, with the same age-99 slot
							// reuse as the trail.
							if (tapCount < 10)
							{
								for (int tc = 0; tc < tapCount && !alreadyDrawn; tc++)
								{ if (tapY[tapCount] == tapY[tc] && tapX[tapCount] == tapX[tc]) { tapAges[tapCount] = 99; alreadyDrawn = true; } }
							}
							else
							{
								alreadyDrawn = false;
								for (int j = 1; j <= 10 && !alreadyDrawn; j++)
								{ if (tapY[tapCount] == tapY[tapCount - j] && tapX[tapCount] == tapX[tapCount - j]) { tapAges[tapCount] = 99; alreadyDrawn = true; } }
							}
							if (!alreadyDrawn)
							{ tapCount ++; }
						}
						else
						{ tapCount ++; }
					}
				}
			}
			break;
		}

		// Passed on to the base engine after this engine has recorded the event.
		super.onTouchEvent(event);
	}
	/**
	 * On show: refreshes the random-ripple interval and charging state, reloads images when the
	 * color source calls for it, clears leftover ripples, trails and rings, draws a frame and
	 * registers the charging receiver. On hide: unregisters it, marks images for reload and stops
	 * the frame loop.
	 */
	@Override
	public final void onVisibilityChanged(boolean visible) {
		this.engineVisible = visible;
		if (visible)
		{
			// Amount 50 gives 750 ms, 80 gives 150 ms and 20 gives 1350 ms; amounts above 87 make
			// the interval negative, so a batch fires on every frame.
			if (activity.randomRipples)
			{ activity.randomRippleInterval = 750 - ((activity.randomAmount - 50) * 20); }
			if (activity.chargingPulse)
			{ checkCharging(); }
		}

		// On battery with the meter on, images are rebuilt only when thresholds need re-sorting;
		// with the meter off, only when the current set isn't the default color. While charging
		// they are rebuilt unless the charging color is already locked in.
		if (!MainActivity.isCharging)
		{
			if (activity.batteryMeter)
			{
				if (!activity.thresholdsSorted)
				{
					sortBatteryThresholds();
					registerBatteryReceiver();
					updateBatteryIndex();
					reloadBitmaps();
					activity.thresholdColorsChanged = false;
				}
			}
			else if (!activity.useDefaultColor)
			{ reloadBitmaps(); }
		}
		else if (!activity.colorLocked)
		{ reloadBitmaps(); }

		// Effects are dropped instead of resumed so stale ages don't replay; drawFrame restarts
		// the frame loop. When hidden, unregistering ignores the error for a receiver that wasn't
		// registered, and reloadPending makes the first visible frame rebuild images.
		if (visible)
		{ ripplesActive = false; touchActive = false; rippleCount = 0; ringsActive = false; ringCount = 0; ringStages[49][2] = 32; drawFrame(); if (activity.chargingPulse) { activity.registerReceiver(activity.chargingReceiver, activity.batteryFilter); activity.registerReceiver(activity.chargingReceiver, activity.chargingFilter); } }
		else
		{ try { activity.unregisterReceiver(activity.chargingReceiver); } catch (Exception ex) { } MainActivity.reloadPending = true; activity.handler.removeCallbacks(frameRunnable); }
	}
}
