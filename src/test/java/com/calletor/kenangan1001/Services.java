package com.calletor.kenangan1001;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part under Robolectric: the bound services run, each started service gets its
 * intent, and every data source plays for two seconds.
 */
final class Services {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> running = new HashMap<>();
	/** Started intents that no declared service of the app runs (activities' own are in the shadow). */
	final List<Intent> others = new ArrayList<>();

	/** The player and the cache, as the screens bind them. */
	void bindAll() {
		bindable(AudioService.class, "com.calletor.kenangan1001.audio.action.START", "com.calletor.kenangan1001.audio.action.PLAY");
		bindable(AudioCacheService.class, (String) null);
	}

	Services() {
		// Statics outlive a test: a new process has neither the cache registry nor the broadcast manager.
		AudioCacheService.registerCache("audio_cache.dat", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	/** The system's MediaStore: it keeps what is added to it and types it as audio. */
	static final class MediaStoreProvider extends ContentProvider {
		final List<ContentValues> added = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			added.add(values);
			return ContentUris.withAppendedId(uri, added.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	final MediaStoreProvider mediaStore = new MediaStoreProvider();

	/** Creates a service that screens bind with intents of these actions (null: no action). */
	<T extends Service> T bindable(Class<T> type, String... actions) {
		T service = Robolectric.buildService(type).create().get();
		for (String action : actions)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
					new ComponentName(app, type), service.onBind(null));
		running.put(type.getName(), service);
		return service;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs what was started, until nothing is left. */
	void run() {
		idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle())
			run(next);
	}

	@SuppressWarnings("unchecked")
	IntentService run(Intent intent) {
		// As Android does, only a service that the manifest declares is started.
		ResolveInfo declared = app.getPackageManager().resolveService(intent, 0);
		if (declared == null) {
			others.add(intent);
			return null;
		}
		String name = declared.serviceInfo.name;
		if (running.containsKey(name)) {
			// The shadow lists bind intents with the started ones; the cache is bound with no action.
			if (intent.getAction() != null)
				running.get(name).onStartCommand(intent, 0, 1);
			return null;
		}
		try {
			Class<?> type = Class.forName(name);
			if (IntentService.class.isAssignableFrom(type))
				return Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().get();
		} catch (ClassNotFoundException e) {
			// declared but not built
		}
		others.add(intent);
		return null;
	}
}
