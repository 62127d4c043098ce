/*
 * Watches whether this app's process is in the foreground by re-checking the running process list
 * each time an activity starts or stops, and forces a background state when the screen turns off.
 * Lifecycle callbacks and the screen-off receiver only post work to the handler. The actual check
 * and the observer notifications run there under mLock, and observers hear only changes of
 * mIsForeground. destroy unregisters both sources and nulls the shared fields, after which posted
 * work finds mActivityManager null and does nothing.
 */
package com.tencent.xcast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.avlab.sdk.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks whether this app's process is in the foreground and tells observers on each change;
 * observers are called on the given handler's thread while holding mLock.
 */
public class AppLifecycle implements Runnable {

    public interface LifecycleObserver {
        void onAppForegrounded();
        void onAppBackgrounded();
    }

    /**
     * Screen-off path: unlike the outer run, it does not query the process list and sets the state
     * to background directly.
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver implements Runnable {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Platform.logInfo("receive screen off");
                synchronized (mLock) {
                    if (mHandler != null) {
                        // Posting itself defers the state change to the handler thread, so it is
                        // serialized with the checks posted by activity callbacks.
                        mHandler.post(this);
                    }
                }
            }
        }

        @Override
        public void run() {
            synchronized (mLock) {
                ActivityManager act = mActivityManager;
                if (null != act) {
                    // Only a foreground-to-background change notifies; if the state is already
                    // background, nothing is sent. The next activity start re-queries the real
                    // state and can switch it back.
                    if (mIsForeground) {
                        Platform.logInfo("notify background");
                        mIsForeground = false;
                        for (LifecycleObserver observer : mObservers) {
                            observer.onAppBackgrounded();
                        }
                    } else {
                        Platform.logInfo("already background");
                    }
                }
            }
        }
    }

    public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityCreated:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Platform.logInfo("onActivityStarted:" + activity.getLocalClassName());
            // The handler is read under mLock because destroy() clears it; after destroy nothing
            // more is posted.
            synchronized (mLock) {
                if (mHandler != null) {
                    mHandler.post(AppLifecycle.this);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityResumed:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logInfo("onActivityPaused:" + activity.getLocalClassName());
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Platform.logInfo("onActivityStopped:" + activity.getLocalClassName());
            // Stopping posts the same check as starting; whatever state the process list reports
            // at run time decides the outcome.
            synchronized (mLock) {
                if (mHandler != null) {
                    mHandler.post(AppLifecycle.this);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (Platform.isDebugLevel()) {
                Platform.logDebug("onActivityDestroyed:" + activity.getLocalClassName());
            }
        }
    }

    final private Object mLock = new Object();
    private static final String TAG = "AppLifecycle";
    private Application mApp;
    private AppLifecycleListener mListener;
    private ScreenBroadcastReceiver mReceiver;
    private ActivityManager mActivityManager;
    private List<LifecycleObserver> mObservers;
    private String mProcessName;
    private boolean mIsForeground;
    private Handler mHandler;

    public static AppLifecycle create(Context ctx, Handler handler) {
        // A call from another thread is only logged; construction still goes ahead.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Platform.logDebug("called int none main thread");
        }
        return new AppLifecycle((Application) ctx.getApplicationContext(), handler);
    }

    private AppLifecycle(final Application app, Handler handler) {
        mApp = app;
        mObservers = new ArrayList<LifecycleObserver>();
        mListener = new AppLifecycleListener();
        mHandler = handler;
        mApp.registerActivityLifecycleCallbacks(mListener);
        mActivityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // String.valueOf keeps mProcessName non-null even if the application info has no process
        // name.
        mProcessName = String.valueOf(mApp.getApplicationInfo().processName);
        // The initial state is read from the process list before any event arrives, so the first
        // run notifies only if the state changed since construction.
        mIsForeground = isAppForeground(mActivityManager, mProcessName);
        mReceiver = new ScreenBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mApp.registerReceiver(mReceiver, intentFilter);
    }

    public static boolean isAppForeground(ActivityManager am, String processName) {
        List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // A process counts as foreground only when an entry has IMPORTANCE_FOREGROUND and its name
        // equals processName exactly; no match returns false.
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (appProcess.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean addObserver(LifecycleObserver observer) {
        synchronized (mLock) {
            // After destroy the list is null and false is returned. The list allows duplicates, so
            // an observer added twice is called twice per change.
            return mObservers != null ? mObservers.add(observer) : false;
        }
    }

    public void removeObserver(LifecycleObserver observer) {
        synchronized (mLock) {
            if (mObservers != null) {
                // Removes one occurrence; after destroy this does nothing.
                mObservers.remove(observer);
            }
        }
    }

    public void destroy() {
        synchronized (mLock) {
            // Everything is unregistered and cleared under mLock, so a run already waiting on the
            // lock sees the nulled fields afterwards and returns without notifying.
            mApp.unregisterActivityLifecycleCallbacks(mListener);
            mApp.unregisterReceiver(mReceiver);
            mObservers.clear();
            mListener = null;
            mActivityManager = null;
            mObservers = null;
            mHandler = null;
            mApp = null;
        }
    }

    @Override
    public void run() {
        synchronized (mLock) {
            ActivityManager am = mActivityManager;
            if (null != am) {
                boolean isForeground = isAppForeground(am, mProcessName);
                // Notifies only on a change. For example, if the stored value is true and the list
                // now reports false, the value is set to false and onAppBackgrounded is called on
                // each observer; equal values do nothing.
                if (isForeground != mIsForeground) {
                    mIsForeground = isForeground;
                    for (LifecycleObserver observer : mObservers) {
                        if (isForeground) observer.onAppForegrounded();
                        else observer.onAppBackgrounded();
                    }
                }
            }
        }
    }
}
