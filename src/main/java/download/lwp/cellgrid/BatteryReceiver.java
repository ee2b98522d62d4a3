/*
 * Turns one battery broadcast into a whole percentage on the service, has the engine pick the band
 * from it, then drops its registration so each poll's receiver acts once.
 */
package download.lwp.cellgrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Reads one battery report: the level as a percentage into batteryLevel, then the band. The
 * engine registers a new one for each poll, so it unregisters itself once it has read.
 */
final class BatteryReceiver extends BroadcastReceiver
{
	private final CellGridEngine engine;

	BatteryReceiver(CellGridEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Multiplies before dividing so integer division keeps the percentage: level 37 on scale
		// 50 gives 3700 / 50 = 74; a missing scale counts as 100.
		engine.activity.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
				/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		engine.updateBatteryIndex();
		engine.activity.unregisterReceiver(this);
	}
}
