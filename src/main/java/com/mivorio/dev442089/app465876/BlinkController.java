package com.mivorio.dev442089.app465876;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop(). A second start()
 * while running changes nothing.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		if (running) return;
		running = true;
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
