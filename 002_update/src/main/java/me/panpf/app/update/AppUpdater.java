/*
 * Wires the update components together and exposes the entry points. The constructor builds one
 * work Handler on the caller's HandlerThread and shares it with the repository, the auto download
 * manager, the ignore manager and the check tasks, so work they post runs in order on that one
 * thread. It also registers a package change listener and a network change receiver with the
 * Application, then posts a first list-changed notification. postCheckUpdate starts a check: it
 * drops the request while updates are disabled and otherwise posts a CheckUpdateTask. Builder
 * gathers the required collaborators, and only Preferences is optional.
 */
package me.panpf.app.update;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.update.auto.AutoDownloadManager;
import me.panpf.app.update.auto.AutoUpdateCallback;
import me.panpf.app.update.ignore.IgnoreManager;

/**
 * App update controller
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AppUpdater {

	public static final String TAG = "AppUpdater";

	@NonNull
	private Application application;

	@NonNull
	private DataRepository repository;

	@NonNull
	private IgnoreManager ignoreManager;

	@NonNull
	private Handler workHandler;

	@NonNull
	private Preferences preferences;

	@NonNull
	private AutoDownloadManager autoDownloadManager;

	@NonNull
	private CheckUpdateCallback checkUpdateCallback;

	@NonNull
	private ListenerManager listenerManager;

	public AppUpdater(@NonNull Builder builder) {
		this.application = builder.application;
		this.checkUpdateCallback = builder.checkUpdateCallback;
		// The HandlerThread must be started before build(), because getLooper returns null for a
		// thread that is not alive.
		this.workHandler = new Handler(builder.handlerThread.getLooper());
		this.listenerManager = new ListenerManager(builder.handlerThread);
		// Without a custom Preferences, the state goes to the SharedPreferences-backed default
		// store.
		this.preferences = builder.preferences != null ? builder.preferences : new AppUpdatePreferencesImpl(application);
		// Order matters here: the repository must exist before the auto download manager and the
		// package listener, which both take it.
		this.repository = new DataRepository(this, workHandler, builder.appPackages, builder.diskRepository);
		this.autoDownloadManager = new AutoDownloadManager(application, this, builder.appPackages, builder.autoUpdateCallback, repository, workHandler);
		this.ignoreManager = new IgnoreManager(application, listenerManager, workHandler, builder.appPackages);

		// Listen to package changes
		builder.appPackages.registerPackageListener(new UpdatePackageChangedListener(this, listenerManager, repository, ignoreManager, autoDownloadManager, workHandler));

		// Monitor network changes
		UpdateNetworkChangedReceiver networkChangedReceiver = new UpdateNetworkChangedReceiver(this);
		application.registerReceiver(networkChangedReceiver, networkChangedReceiver.createIntentFilter());

		// This is posted rather than called, so list listeners registered right after build()
		// still get a first onListChanged if they register before the work thread handles the
		// message.
		listenerManager.postCallbackListListeners();
	}

	@AnyThread
	public boolean isDisabled() {
		return preferences.isDisabled();
	}

	/**
	 * Asynchronous check update
	 */
	@AnyThread
	public void postCheckUpdate(@NonNull String triggerType, final boolean userManuallyTriggers) {
		// CheckUpdateTask checks the flag again, because it can change between posting and
		// running.
		if (isDisabled()) {
			AULog.w(TAG, "postCheckUpdate. " + triggerType + ". Disabled");
			return;
		}
		// A new task is posted for every call. Overlapping checks are merged later by
		// CheckUpdateThread's running and againCheck flags, not here.
		workHandler.post(new CheckUpdateTask(application, this, checkUpdateCallback, repository, preferences, listenerManager, autoDownloadManager, triggerType, userManuallyTriggers));
	}

	/**
	 * Listen for update list changes
	 */
	@AnyThread
	public boolean registerListListener(@NonNull UpdateListListener listener) {
		// Returns false only for a null listener. Duplicates are stored again and get notified
		// once per registration.
		return listenerManager.registerListListener(listener);
	}

	/**
	 * De-register for update list changes
	 */
	@AnyThread
	public boolean unregisterListListener(@NonNull UpdateListListener listener) {
		return listenerManager.unregisterListListener(listener);
	}

	/**
	 * Listen for check update completion
	 */
	@AnyThread
	public void registerFinishedListener(@Nullable UpdateFinishedListener listener) {
		// Unlike the list listener methods, this returns no result.
		listenerManager.registerFinishedListener(listener);
	}

	/**
	 * Unregister for check update completion
	 */
	@AnyThread
	public void unregisterFinishedListener(@Nullable UpdateFinishedListener listener) {
		listenerManager.unregisterFinishedListener(listener);
	}

	@NonNull
	public Preferences getPreferences() {
		return preferences;
	}

	/**
	 * Update list data repository
	 */
	@NonNull
	public DataRepository getRepository() {
		return repository;
	}

	/**
	 * Ignore update manager
	 */
	@NonNull
	public IgnoreManager getIgnoreManager() {
		return ignoreManager;
	}

	/**
	 * Auto download update manager
	 */
	@NonNull
	public AutoDownloadManager getAutoDownloadManager() {
		return autoDownloadManager;
	}

	@SuppressWarnings({"WeakerAccess", "unused"})
	public static class Builder {

		@NonNull
		private Application application;

		@NonNull
		private AppPackages appPackages;

		@NonNull
		private HandlerThread handlerThread;

		@NonNull
		private DiskRepository diskRepository;

		@Nullable
		private Preferences preferences;

		@NonNull
		private CheckUpdateCallback checkUpdateCallback;

		@NonNull
		private AutoUpdateCallback autoUpdateCallback;

		public Builder(@NonNull Application application, @NonNull AppPackages appPackages, @NonNull HandlerThread handlerThread, @NonNull DiskRepository diskRepository, @NonNull CheckUpdateCallback checkUpdateCallback, @NonNull AutoUpdateCallback autoUpdateCallback) {
			this.application = application;
			this.appPackages = appPackages;
			this.handlerThread = handlerThread;
			this.diskRepository = diskRepository;
			this.checkUpdateCallback = checkUpdateCallback;
			this.autoUpdateCallback = autoUpdateCallback;
		}

		@NonNull
		public Builder setPreferences(@Nullable Preferences preferences) {
			this.preferences = preferences;
			return this;
		}

		/**
		 * 创建
		 */
		@NonNull
		public AppUpdater build() {
			// Each call builds a new AppUpdater, which registers another package listener and
			// another network receiver.
			return new AppUpdater(this);
		}
	}
}
