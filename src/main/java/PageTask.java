import java.util.TimerTask;

/**
 * The timer jobs of the canvas, told apart by their number: 0 key repeat, 1 loading animation,
 * 2 clock minute, 3 deferred repaint, 4 speed-dial key wait, 24 speed-dial hint.
 */
public final class PageTask extends TimerTask {

	/**
	 * At most one deferred repaint is queued; requests within repaintInterval ms collapse into it.
	 */
	public static boolean repaintQueued;

	private final int job;

	public PageTask( int job ) {
		this.job = job;
	}

	public final void run() {
		MainCanvas canvas = Browser.canvas;
		switch ( job ) {
			case 0:
				canvas.onTimerTick();
				break;
			case 1:
				MainCanvas.flushPending();
				break;
			case 2:
				canvas.updateClock();
				canvas.requestRepaint();
				break;
			case 3:
				// Cleared before painting, so a request made meanwhile queues another.
				repaintQueued = false;
				canvas.repaint();
				break;
			case 4:
				canvas.pendingDigit = 0;
				canvas.keyRepaintTask = null;
				canvas.requestRepaint();
				break;
			case 24:
				MainCanvas.skipNext = true;
				canvas.requestRepaint();
				break;
		}
	}

	public static void scheduleRepaint() {
		if ( !repaintQueued ) {
			repaintQueued = true;
			Browser.canvas.timer.schedule( new PageTask( 3 ), Window.repaintInterval );
		}
	}

	/**
	 * Keeps the loading animation going while the page loads, and stops it after.
	 */
	public static void continueAnimation( Page page ) {
		// The page passed is not looked at; only the load of the first window of type 1 decides.
		Window wnd = MainCanvas.findWindowOfType( 1 );
		if ( wnd != null && wnd.loadingPage() != null ) {
			Browser.canvas.startAnimationTask();
		} else {
			Browser.canvas.stopAnimationTask();
		}
	}
}
