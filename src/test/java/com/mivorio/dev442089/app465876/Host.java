package com.mivorio.dev442089.app465876;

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
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in tests: runs the services the app starts and binds, and renders screens.
 */
final class Host {
	private static final Map<Class<?>, Service> bound = new HashMap<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void reset() {
		bound.clear();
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
		AudioService service = bind(AudioService.class, "com.mivorio.dev442089.app465876.audio.action.START");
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
}
