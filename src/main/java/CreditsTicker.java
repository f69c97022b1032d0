/**
 * Loops until finished, sleeping delay milliseconds, then calling scrollStep on the attached
 * screen unless paused or none is attached.
 */
public final class CreditsTicker implements Runnable {

	public int delay = 200;

	public boolean paused = false;

	public boolean finished = false;

	public CreditsScreen screen = null;

	public CreditsTicker(CreditsScreen screen) {
	}

	public final void run() {
		while (!finished) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
			if (!paused && screen != null)
				screen.scrollStep();
		}
	}
}
