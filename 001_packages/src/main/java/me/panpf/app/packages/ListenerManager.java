/*
 * Delivers package and list change events to registered listeners in two hops. A handler on the
 * shared worker thread walks the listener lists and posts one message per listener to a handler on
 * the main looper, which makes the actual callback. Callers on any thread only post. Each listener
 * list is guarded by locking on the list itself, so registration from the main thread and
 * iteration on the worker thread never overlap. Event data travels in message Bundles, which is
 * why PackageCache must be Parcelable.
 */
package me.panpf.app.packages;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

class ListenerManager {
    /**
     * Listeners are kept in registration order. add does not check for duplicates, so a listener
     * registered twice is called twice, and remove drops only one copy.
     */
    @NonNull
    private final LinkedList<PackageListener> packageListeners = new LinkedList<>();
    /**
     * PackageListListener has its own list and lock, so the two kinds of registration never block
     * each other.
     */
    @NonNull
    private final LinkedList<PackageListListener> packageListListeners = new LinkedList<>();
    @NonNull
    private ListenerDispatchHandler listenerDispatchHandler;

    /**
     * The HandlerThread must already be started, because the dispatch handler takes its looper
     * here.
     */
    ListenerManager(@NonNull HandlerThread handlerThread) {
        listenerDispatchHandler = new ListenerDispatchHandler(this, handlerThread);
    }

    void registerPackageListener(@NonNull PackageListener listener) {
        synchronized (packageListeners) {
            packageListeners.add(listener);
        }
    }

    void unregisterPackageListener(@NonNull PackageListener listener) {
        synchronized (packageListeners) {
            packageListeners.remove(listener);
        }
    }

    /**
     * appPackage is null for removals, as PackageRepository.delete passes it.
     */
    void postCallbackPackageListeners(boolean added, @NonNull String packageName, @Nullable PackageCache appPackage) {
        this.listenerDispatchHandler.postPackageDispatchListener(added, packageName, appPackage);
    }

    void registerListListener(@NonNull PackageListListener listener) {
        synchronized (packageListListeners) {
            packageListListeners.add(listener);
        }
    }

    void unregisterListListener(@NonNull PackageListListener listener) {
        synchronized (packageListListeners) {
            packageListListeners.remove(listener);
        }
    }

    void postCallbackListListeners() {
        this.listenerDispatchHandler.postPackageListDispatchListener();
    }

    /**
     * Runs on the worker thread's looper and fans one event out into a separate message for each
     * listener on the main looper.
     */
    private static class ListenerDispatchHandler extends Handler {
        private static final int WHAT_PACKAGE_CHANGED_DISPATCH_LISTENERS = 9902;
        private static final int WHAT_PACKAGE_LIST_CHANGED_DISPATCH_LISTENERS = 9903;

        /**
         * The manager is held weakly so a pending message does not keep it alive; once it has been
         * collected, handleMessage drops the event.
         */
        @NonNull
        private WeakReference<ListenerManager> managerWeakReference;
        @NonNull
        private ListenerCallbackHandler listenerCallbackHandler;

        ListenerDispatchHandler(@NonNull ListenerManager manager, @NonNull HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            this.managerWeakReference = new WeakReference<>(manager);
            this.listenerCallbackHandler = new ListenerCallbackHandler();
        }

        @AnyThread
        void postPackageDispatchListener(boolean added, @NonNull String packageName, @Nullable PackageCache packageCache) {
            // getData creates an empty Bundle on the fresh message, so values are written straight
            // into it; a null packageCache is stored as null and read back as null.
            Message message = obtainMessage(WHAT_PACKAGE_CHANGED_DISPATCH_LISTENERS);
            Bundle bundle = message.getData();
            bundle.putBoolean("added", added);
            bundle.putString("packageName", packageName);
            bundle.putParcelable("package", packageCache);
            message.setData(bundle);
            message.sendToTarget();
        }

        @AnyThread
        void postPackageListDispatchListener() {
            // The message carries no data, so a list listener learns only that something changed.
            obtainMessage(WHAT_PACKAGE_LIST_CHANGED_DISPATCH_LISTENERS).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            ListenerManager manager = managerWeakReference.get();
            if (manager == null) {
                return;
            }

            // Any other what value is ignored.
            switch (msg.what) {
                case WHAT_PACKAGE_CHANGED_DISPATCH_LISTENERS: {
                    boolean added = msg.getData().getBoolean("added");
                    String packageName = msg.getData().getString("packageName");
                    PackageCache packageCache = msg.getData().getParcelable("package");
                    doDispatchListener(manager, added, packageName, packageCache);
                    break;
                }
                case WHAT_PACKAGE_LIST_CHANGED_DISPATCH_LISTENERS: {
                    doPackageListDispatchListener(manager);
                    break;
                }
            }
        }

        /**
         * Iterates while holding the list's lock, so a register or unregister call waits until
         * every callback message for this event has been posted. A listener removed after this
         * point still receives the message already queued for it.
         */
        private void doDispatchListener(@NonNull ListenerManager manager, boolean added, @NonNull String packageName, @Nullable PackageCache packageCache) {
            synchronized (manager.packageListeners) {
                for (PackageListener listener : manager.packageListeners) {
                    listenerCallbackHandler.postCallbackListener(listener, added, packageName, packageCache);
                }
            }
        }

        private void doPackageListDispatchListener(@NonNull ListenerManager manager) {
            synchronized (manager.packageListListeners) {
                for (PackageListListener listener : manager.packageListListeners) {
                    listenerCallbackHandler.postPackageListCallbackListener(listener);
                }
            }
        }
    }

    /**
     * Bound to the main looper, so every listener callback runs on the main thread no matter which
     * thread raised the event.
     */
    private static class ListenerCallbackHandler extends Handler {
        private static final int WHAT_PACKAGE_CHANGED_CALLBACK_LISTENER = 8801;
        private static final int WHAT_PACKAGE_LIST_CHANGED_CALLBACK_LISTENER = 8802;

        ListenerCallbackHandler() {
            super(Looper.getMainLooper());
        }

        @AnyThread
        void postCallbackListener(@NonNull PackageListener listener, boolean added, @NonNull String packageName, @Nullable PackageCache packageCache) {
            // The listener travels in msg.obj, so each message targets exactly one listener.
            Message message = obtainMessage(WHAT_PACKAGE_CHANGED_CALLBACK_LISTENER, listener);
            Bundle bundle = message.getData();
            bundle.putBoolean("added", added);
            bundle.putString("packageName", packageName);
            bundle.putParcelable("package", packageCache);
            message.setData(bundle);
            message.sendToTarget();
        }

        @AnyThread
        void postPackageListCallbackListener(@NonNull PackageListListener listener) {
            obtainMessage(WHAT_PACKAGE_LIST_CHANGED_CALLBACK_LISTENER, listener).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PACKAGE_CHANGED_CALLBACK_LISTENER: {
                    // peekData returns the Bundle set at post time without creating a new one.
                    Bundle bundle = msg.peekData();
                    boolean added = bundle.getBoolean("added");
                    String packageName = bundle.getString("packageName");
                    PackageCache packageCache = bundle.getParcelable("package");
                    doCallbackListener((PackageListener) msg.obj, added, packageName, packageCache);
                    break;
                }
                case WHAT_PACKAGE_LIST_CHANGED_CALLBACK_LISTENER: {
                    doPackageListCallbackListener((PackageListListener) msg.obj);
                    break;
                }
            }
        }

        @MainThread
        private void doCallbackListener(@NonNull PackageListener listener, boolean added, @NonNull String packageName, @Nullable PackageCache appPackage) {
            listener.onPackageChanged(added, packageName, appPackage);
        }

        @MainThread
        private void doPackageListCallbackListener(@NonNull PackageListListener listener) {
            listener.onPackageListChanged();
        }
    }
}
