package com.mivorio.dev442089.app465876;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default sound of one type (RingtoneManager.TYPE_RINGTONE, _NOTIFICATION or
 * _ALARM): copies it to the shared folder of that type, adds it to the media store and sets it.
 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder, "" for none),
 * RINGTONE_TYPE. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev442089.app465876.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String directory = Environment.DIRECTORY_RINGTONES;
		String column = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.Media.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.Media.IS_ALARM;
		}

		// "a/b/Track.mp3", "/sdcard/Track.mp3" and "http://host/Track.mp3?x=1" all give Track.mp3
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) name = item.title;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		File file = new File(dir, name);
		String action = "com.mivorio.dev442089.app465876.SetRingtoneService.RINGTONE_SET";
		try {
			dir.mkdirs();
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			}

			String path = file.getAbsolutePath();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.DATA, path);
			values.put(MediaStore.Audio.Media.TITLE, item.title);
			values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(column, true);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// A copy set before has a row already: it is replaced
			getContentResolver().delete(table, MediaStore.Audio.Media.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(table, values);
			if (uri == null) uri = Uri.fromFile(file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | SecurityException e) {
			// SecurityException: the app may not write system settings
			e.printStackTrace();
			file.delete();
			action = "com.mivorio.dev442089.app465876.SetRingtoneService.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset names are relative to the playlist folder; "" uses them as they are
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.isStream()) return new URL(item.uri).openStream();
		return new FileInputStream(item.uri);
	}
}
