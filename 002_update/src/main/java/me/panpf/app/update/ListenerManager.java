/*
 * Holds the list-changed and check-finished listeners and delivers notifications in two hops. A
 * post from any thread queues a message on the work HandlerThread. That thread walks the listener
 * list under its lock and queues one message per listener on the main looper, where each callback
 * finally runs. A pending dispatch of the same kind is removed before queuing, so posts that pile
 * up before the work thread reaches them are delivered once. The dispatch handler reaches the
 * manager only through a weak reference and drops the message if the manager is gone.
 */
package me.panpf.app.update;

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

/**
 * Manage listeners and facilitate message communication
 */
public class ListenerManager {

    /**
     * Each listener list is guarded by its own monitor, and both registration and the dispatch
     * walk lock that same list.
     */
    @NonNull
    private final LinkedList<UpdateListListener> updateListListeners = new LinkedList<>();
    @NonNull
    private final LinkedList<UpdateFinishedListener> updateFinishedListeners = new LinkedList<>();
    @NonNull
    private ListenerDispatchHandler listenerDispatchHandler;

    ListenerManager(@NonNull HandlerThread handlerThread) {
        listenerDispatchHandler = new ListenerDispatchHandler(this, handlerThread);
    }

    /**
     * Listen for update list changes
     */
    @AnyThread
    boolean registerListListener(@NonNull UpdateListListener listener) {
        synchronized (updateListListeners) {
            // A null listener returns false. LinkedList.add always returns true, so a duplicate is
            // stored again and called twice.
            return listener != null && updateListListeners.add(listener);
        }
    }

    /**
     * De-register for update list changes
     */
    @AnyThread
    boolean unregisterListListener(@NonNull UpdateListListener listener) {
        synchronized (updateListListeners) {
            // Removes only the first matching entry, so a listener registered twice needs two
            // calls to be fully removed.
            return listener != null && updateListListeners.remove(listener);
        }
    }

    /**
     * Listen for check update completion
     */
    @AnyThread
    void registerFinishedListener(@Nullable UpdateFinishedListener listener) {
        synchronized (updateFinishedListeners) {
            // There is no null check and no duplicate check here, unlike registerListListener.
            updateFinishedListeners.add(listener);
        }
    }

    /**
     * Unregister for check update completion
     */
    @AnyThread
    void unregisterFinishedListener(@Nullable UpdateFinishedListener listener) {
        synchronized (updateFinishedListeners) {
            updateFinishedListeners.remove(listener);
        }
    }

    /**
     * Post update list callback
     */
    @AnyThread
    public void postCallbackListListeners() {
        listenerDispatchHandler.postDispatchListListeners();
    }

    /**
     * Post check update finished callback
     */
    @AnyThread
    void postCallbackFinishedListeners() {
        listenerDispatchHandler.postDispatchFinishedListeners();
    }

    /**
     * Walks the registered listeners on the work thread and hands each one to the main thread callback handler
     */
    private static class ListenerDispatchHandler extends Handler {

        private static final int WHAT_DISPATCH_LIST_LISTENERS = 9902;
        private static final int WHAT_DISPATCH_FINISHED_LISTENERS = 9904;

        /* Put list listener and finished listener into main thread to handle */
        @NonNull
        private WeakReference<ListenerManager> managerWeakReference;
        @NonNull
        private ListenerCallbackHandler listenerCallbackHandler;

        ListenerDispatchHandler(@NonNull ListenerManager manager, @NonNull HandlerThread handlerThread) {
            // Messages are handled on the given HandlerThread, which is the same thread as
            // AppUpdater's work handler.
            super(handlerThread.getLooper());
            this.managerWeakReference = new WeakReference<>(manager);
            this.listenerCallbackHandler = new ListenerCallbackHandler();
        }

        @AnyThread
        void postDispatchListListeners() {
            // Removing the pending message first coalesces bursts: three posts before the work
            // thread runs give one dispatch.
            removeMessages(WHAT_DISPATCH_LIST_LISTENERS);
            obtainMessage(WHAT_DISPATCH_LIST_LISTENERS).sendToTarget();
        }

        @AnyThread
        void postDispatchFinishedListeners() {
            removeMessages(WHAT_DISPATCH_FINISHED_LISTENERS);
            obtainMessage(WHAT_DISPATCH_FINISHED_LISTENERS).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // This becomes null once the manager has been garbage collected; pending messages then
            // do nothing.
            ListenerManager manager = managerWeakReference.get();
            if (manager == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_DISPATCH_LIST_LISTENERS:
                    doDispatchListListeners(manager);
                    break;
                case WHAT_DISPATCH_FINISHED_LISTENERS:
                    doDispatchFinishedListeners(manager);
                    break;
            }
        }

        private void doDispatchListListeners(@NonNull ListenerManager manager) {
            synchronized (manager.updateListListeners) {
                // The walk only queues messages, so the lock is held briefly. A listener
                // registered after the walk misses this notification. One unregistered after the
                // walk is still called once.
                for (UpdateListListener listener : manager.updateListListeners) {
                    listenerCallbackHandler.postCallbackListListeners(listener);
                }
            }
        }

        private void doDispatchFinishedListeners(@NonNull ListenerManager manager) {
            synchronized (manager.updateFinishedListeners) {
                for (UpdateFinishedListener listener : manager.updateFinishedListeners) {
                    listenerCallbackHandler.postCallbackFinishedListeners(listener);
                }
            }
        }
    }

    /**
     * Bound to the main looper and calls one listener per message, so callbacks run on the UI
     * thread in the order they were queued.
     */
    private static class ListenerCallbackHandler extends Handler {

        private static final int WHAT_CALLBACK_LIST_LISTENER = 8801;
        private static final int WHAT_CALLBACK_FINISHED_LISTENERS = 8803;

        ListenerCallbackHandler() {
            super(Looper.getMainLooper());
        }

        @AnyThread
        void postCallbackListListeners(@NonNull UpdateListListener listener) {
            // The listener travels as msg.obj. No coalescing happens at this stage, so each
            // dispatch walk yields one call per registered entry.
            obtainMessage(WHAT_CALLBACK_LIST_LISTENER, listener).sendToTarget();
        }

        @AnyThread
        void postCallbackFinishedListeners(@NonNull UpdateFinishedListener listener) {
            obtainMessage(WHAT_CALLBACK_FINISHED_LISTENERS, listener).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CALLBACK_LIST_LISTENER:
                    doCallbackListListeners((UpdateListListener) msg.obj);
                    break;
                case WHAT_CALLBACK_FINISHED_LISTENERS:
                    doCallbackFinishedListeners((UpdateFinishedListener) msg.obj);
                    break;
            }
        }

        @MainThread
        private void doCallbackListListeners(@NonNull UpdateListListener listener) {
            listener.onListChanged();
        }

        @MainThread
        private void doCallbackFinishedListeners(@NonNull UpdateFinishedListener listener) {
            listener.onCheckUpdateFinished();
        }
    }
}
