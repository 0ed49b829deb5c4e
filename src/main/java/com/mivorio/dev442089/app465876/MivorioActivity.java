package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the subclass's content view, the toolbar and up navigation to
 * the launcher.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Up navigation is offered to the screens that the launcher lists.
	 */
	public static class ActivityHelper {
		public boolean canReachParent(Activity activity, String theme) {
			return activity instanceof MivorioActivity && Arrays.asList(((MivorioActivity) activity)
					.getParentClassNamesArray()).contains(activity.getClass().getName());
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			// No swatch is taken from artwork here: the toolbar keeps the theme's colours
			onToolbarSwatchReady(-1, -1);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(titleId);
		else setTitle(titleId);
	}

	/**
	 * Called once the toolbar is set up with its background and text colours (-1 for none).
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * Called after the first layout, so ads load once the screen shows.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// The launcher that opened this screen lies below it
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
