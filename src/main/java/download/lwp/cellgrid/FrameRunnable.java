/*
 * Wraps the engine so a single task object can be posted for every frame.
 */
package download.lwp.cellgrid;

/**
 * Draws the engine's next frame; drawFrame posts it again while the wallpaper shows.
 */
final class FrameRunnable implements Runnable
{
	private final CellGridEngine engine;

	FrameRunnable(CellGridEngine engine)
	{
		this.engine = engine;
	}

	@Override
	public void run()
	{
		engine.drawFrame();
	}
}
