package com.mivorio.dev442089.app465876;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's part in tests: runs the services the app starts and binds, and renders screens.
 */
final class Host {
	private static final Map<Class<?>, Service> bound = new HashMap<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Forgets the bound services and the receivers that earlier tests' screens left registered. */
	static void reset() {
		bound.clear();
		try {
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the service and hands its binder to later bindService calls of that class and actions. */
	static <T extends Service> T bind(Class<T> cls, String... actions) {
		T service = Robolectric.buildService(cls).create().get();
		ComponentName name = new ComponentName(app(), cls);
		IBinder binder = service.onBind(new Intent(app(), cls));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), name, binder);
		for (String action : actions) {
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), cls), name, binder);
		}
		bound.put(cls, service);
		return service;
	}

	static AudioService bindAudio() {
		AudioService service = bind(AudioService.class, AudioService.ACTION_START);
		for (String action : new String[]{service.getPlayAction(), service.getPauseAction(), service.getStopAction()}) {
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app(), AudioService.class),
					new ComponentName(app(), AudioService.class), service.onBind(new Intent(app(), AudioService.class)));
		}
		return service;
	}

	/** Runs every intent started with startService until none is left, then the main looper. */
	@SuppressWarnings("unchecked")
	static void runServices() throws Exception {
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = bound.get(cls);
			// Robolectric lists bindService intents too; a plain bind carries no action
			if (service != null && intent.getAction() == null) continue;
			if (service == null) service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
			if (service instanceof IntentService) {
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}

	/** Starts the screen while this machine serves the podcast feed that its list expands. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, String feed) throws Exception {
		try (LocalServer server = new LocalServer().serve("/podcast.xml", "application/rss+xml", feed)) {
			ActivityController<T> screen = Robolectric.buildActivity(cls).setup();
			runServices();
			return screen;
		}
	}

	private static BroadcastReceiver recorder;

	/** Records the local broadcasts of these actions (delivered when the main looper idles); replaces the last recording. */
	static List<Intent> record(String... actions) {
		android.support.v4.content.LocalBroadcastManager lbm = android.support.v4.content.LocalBroadcastManager.getInstance(app());
		if (recorder != null) lbm.unregisterReceiver(recorder);
		final List<Intent> seen = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		lbm.registerReceiver(recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return seen;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the context menu of row POSITION of the screen's list, as a long press does, and returns its entry titled TITLE_ID (null if absent). */
	static MenuItem contextItem(Activity activity, int position, int titleId) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
		}
		return null;
	}

	/** Draws the view into target/screens/NAME.png. */
	static File render(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Activity's own managed dialogs, as on a device: @Config(shadows = Host.ManagedDialogs.class). Robolectric's
	 * stand-ins prepare a dialog only when they create it, remove it without dismissing it and save none across a rotation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Real.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}
}
