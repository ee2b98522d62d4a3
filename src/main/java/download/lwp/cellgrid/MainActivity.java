/*
 * The engines get all their state from this service through package access, so every engine it
 * creates works on the same fields. The two static flags carry charging state across instances.
 * chargingReceiver writes them from broadcasts, and a frame then reacts to reloadPending. The
 * intent filters are built once per service, so receivers can be registered against them.
 */
package download.lwp.cellgrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.util.Random;

/**
 * The wallpaper service. It creates the engine and holds the state that the engine reads and
 * writes: settings, sizes, bitmaps, colours, battery and pulse state.
 */
public class MainActivity extends WallpaperService
{
	/**
	 * Set while the device charges; chargingReceiver and CellGridEngine.checkCharging keep it.
	 */
	static boolean isCharging;
	/**
	 * The next frame retints the cell art when this is set.
	 */
	static boolean reloadPending;

	/**
	 * Bound to the main looper, so posted frames run on the main thread; the tests advance frames
	 * by stepping that looper.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One shared generator for the engine's random choices.
	 */
	final Random random = new Random();

	// Settings, read by CellGridEngine.onSharedPreferenceChanged.
	String sizeMode;
	String fadeMode;
	String rippleType;
	String lastSizeMode = "";
	String lastFadeMode = "";
	boolean animEnabled;
	boolean rippleEnabled;
	boolean idleAnimation;
	boolean eggEnabled;
	boolean altLauncher;
	boolean randomRipples;
	boolean pulsingBackground;
	boolean pulseWhileCharging;
	boolean batteryMeter;
	boolean chargingEnabled;
	boolean chargingPulse;
	int animSpeed;
	/**
	 * Pause between pattern runs in milliseconds: a setting of 2 gives 2000, and a setting of 0
	 * runs as 100.
	 */
	int animDelay;
	/**
	 * Milliseconds between frames, 1000 divided by the speed: a speed of 60 gives 16, and 30 gives
	 * 33.
	 */
	int frameDelay;
	int randomAmount;
	int pulseSpeedMode;
	int defaultColor;
	int chargingColor;
	int chargingColorCurrent;

	// Screen and lattice.
	int screenWidth;
	int screenHeight;
	int longerSide;
	boolean isPortrait;
	/**
	 * Lattice step in pixels: 20, 30 or 40 for small, medium or big, while drawn cells are twice
	 * as wide, so small cells span 40 px.
	 */
	float cellSize;
	float cellHalfSize;
	float centerX;
	float centerY;
	float gridStartX;
	float gridStartY;
	float scaleRatio;
	float originX;
	float originY;
	float ringOriginX;
	float ringOriginY;

	// Bitmaps and the drawables they come from.
	Bitmap backgroundBitmap;
	Bitmap scratchBitmap;
	Bitmap cellBitmap;
	Bitmap fadeBitmap;
	Bitmap rippleBitmap;
	Bitmap outlineBitmap;
	Bitmap outlineLayer1;
	Bitmap outlineLayer2;
	Bitmap burstA;
	Bitmap burstB;
	Bitmap burstC;
	Bitmap burstD;
	int touchDrawable;
	int outlineLayer1Id;
	int outlineLayer2Id;
	int outline1Layer1Id;
	int outline1Layer2Id;
	int outline2Layer1Id;
	int outline2Layer2Id;
	int outline3Layer1Id;
	int outline3Layer2Id;
	int outline4Layer1Id;
	int outline4Layer2Id;

	// Colours.
	int currentColor;
	int lastColor;
	boolean colorLocked;
	boolean useDefaultColor;

	// Pattern rings: ring rw owns frame slot ringSlotBase + rw * ringSlotStep.
	int ringSlotBase = 90;
	int ringSlotStep;
	int ringSlot;
	/**
	 * Half the longer side over the drawn cell width, plus 5 for small cells: 1920 / 2 / 40 = 24,
	 * plus 5, gives 29.
	 */
	int ringTotal;
	/**
	 * With small cells this works out to 90 - 5 + 5 × 29 = 230.
	 */
	int ringEndSlot;
	int checkSlot;

	// Touches. Pointer arrays hold one entry more than the ten pointers handled.
	int pointerCount;
	int pointerIndex;
	float[] pointerX = new float[11];
	float[] pointerY = new float[11];
	int[][] touchCells = new int[11][4];
	float lastTouchX;
	float lastTouchY;
	int touchStreak;
	boolean tapOverlayActive;

	// Random ripples.
	long lastRandomRipple;
	/**
	 * With randomAmountKey at 0 this reads 1750.
	 */
	int randomRippleInterval;
	int randomRippleCount;

	// Pulsing background: alpha starts at full and moves by pulseStep.
	boolean pulseOn;
	boolean pulseHold;
	boolean pulseRising = true;
	int pulseAlpha = 255;
	int pulseStep = 3;
	int pulseLow;
	int pulseHoldCount;
	int pulseHoldLimit;
	int[] pulseStepRange = new int[2];

	// Battery meter: up to five thresholds, keys threshold1 to threshold5.
	int batteryLevel;
	/**
	 * -1 is no slot of the five-entry band arrays.
	 */
	int batteryIndex = -1;
	int lastBatteryIndex = -1;
	long lastBatteryCheck;
	int thresholdCount;
	boolean thresholdsSorted;
	boolean thresholdColorsChanged;
	/**
	 * Paired by index with defaultThresholdColors, from 75 with green down to 5 with red.
	 */
	int[] defaultThresholdLevels = { 75, 50, 25, 15, 5 };
	int[] defaultThresholdColors = { Color.GREEN, Color.CYAN, Color.YELLOW, 0xFFFF8000, Color.RED };
	int[] thresholdLevels = new int[5];
	int[] thresholdColors = new int[5];
	/**
	 * Threshold levels reordered from high to low, with sortedColors moved in step: 30, 90, 10, 60
	 * and 45 sort to 90, 60, 45, 30 and 10.
	 */
	int[] sortedLevels = new int[5];
	int[] sortedColors = new int[5];

	// Frame timing.
	long currentTime;
	long nowTime;
	long lastFrameTime;
	long frameTime;
	long fpsWindowStart;
	int fpsCounter;
	boolean fpsReady;
	boolean needsRedraw;

	final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	final IntentFilter chargingFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
	{
		// Runs as an instance initializer right after the field above, so the filter holds both
		// actions before anything uses it.
		chargingFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}

	/**
	 * Tracks plugging in and out; a change of state retints on the next frame. As in
	 * CellGridEngine.checkCharging, a battery report counts only BATTERY_STATUS_CHARGING.
	 */
	final BroadcastReceiver chargingReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// An intent without the status extra, such as a plain disconnect, reads -1 and so
			// counts as not charging.
			boolean charging = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
					|| intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
			// Only a real change flags a retint, so repeated reports of the same state don't
			// redraw the cell art each time.
			if (charging != isCharging)
			{
				isCharging = charging;
				reloadPending = true;
			}
		}
	};

	@Override
	public Engine onCreateEngine()
	{
		// Each call builds a fresh engine around this service, so all engines share its fields.
		return new CellGridEngine(this);
	}
}
