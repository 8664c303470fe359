/*
 * Forwards the application's activity lifecycle callbacks to listeners chosen by which
 * sub-interfaces of Any they implement. One instance is created on the first getInstance call, and
 * its constructor registers it with the Application. register adds an object to the set of every
 * callback interface it implements, so one listener can receive several kinds of event, and
 * unregister removes it from all seven sets. Each Android callback then calls the listeners in its
 * set in registration order.
 */
package cz.dorvezo.libsoftphone.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ActivityLifecycleListeners implements Application.ActivityLifecycleCallbacks {

    private static final Log LOG = new Log(ActivityLifecycleListeners.class);

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static ActivityLifecycleListeners sInstance;

    public static ActivityLifecycleListeners getInstance() {
        if (sInstance == null) sInstance = new ActivityLifecycleListeners(AndroidUtil.getApplication());
        return sInstance;
    }

    /**
     * One insertion-ordered set per callback kind, so dispatch follows registration order and a
     * second add of an equal listener leaves the set unchanged.
     */
    private final Set<OnActivityCreated> mOnActivityCreated = new LinkedHashSet<>();
    private final Set<OnActivityStarted> mOnActivityStarted = new LinkedHashSet<>();
    private final Set<OnActivityResumed> mOnActivityResumed = new LinkedHashSet<>();
    private final Set<OnActivityPaused> mOnActivityPaused = new LinkedHashSet<>();
    private final Set<OnActivityStopped> mOnActivityStopped = new LinkedHashSet<>();
    private final Set<OnActivitySaveInstanceState> mOnActivitySaveInstanceStateSet = new LinkedHashSet<>();
    private final Set<OnActivityDestroyed> mOnActivityDestroyed = new LinkedHashSet<>();

    /**
     * Private, so the only registration with the Application happens through getInstance. Nothing
     * in this class unregisters it, so events flow into the sets from construction on.
     */
    private ActivityLifecycleListeners(@NonNull Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Each instanceof test is independent, so an object implementing both OnActivityStarted and
     * OnActivityStopped lands in two sets. add returns false for a set that already holds the
     * object, so registering it again changes nothing, and only those results reach the counter
     * that is logged.
     */
    public void register(Any o) {
        Counter counter = new Counter();
        if (o instanceof OnActivityCreated) counter.count(mOnActivityCreated.add((OnActivityCreated) o));
        if (o instanceof OnActivityStarted) counter.count(mOnActivityStarted.add((OnActivityStarted) o));
        if (o instanceof OnActivityResumed) counter.count(mOnActivityResumed.add((OnActivityResumed) o));
        if (o instanceof OnActivityPaused) counter.count(mOnActivityPaused.add((OnActivityPaused) o));
        if (o instanceof OnActivityStopped) counter.count(mOnActivityStopped.add((OnActivityStopped) o));
        if (o instanceof OnActivitySaveInstanceState) counter.count(mOnActivitySaveInstanceStateSet.add((OnActivitySaveInstanceState) o));
        if (o instanceof OnActivityDestroyed) counter.count(mOnActivityDestroyed.add((OnActivityDestroyed) o));
        LOG.info("%s(%H): %d callbacks registered", o.getClass().getSimpleName(), o, counter.success);
    }

    /**
     * Removal does not depend on type: Set.remove accepts any object and returns false for a set
     * that never held it, so calling this for an unregistered object leaves every set unchanged.
     */
    public void unregister(@NonNull Any o) {
        Counter counter = new Counter();
        counter.count(mOnActivityCreated.remove(o));
        counter.count(mOnActivityStarted.remove(o));
        counter.count(mOnActivityResumed.remove(o));
        counter.count(mOnActivityPaused.remove(o));
        counter.count(mOnActivityStopped.remove(o));
        counter.count(mOnActivitySaveInstanceStateSet.remove(o));
        counter.count(mOnActivityDestroyed.remove(o));
        LOG.info("%s(%H): %d callbacks unregistered", o.getClass().getSimpleName(), o, counter.success);
    }

    /**
     * Every dispatch loop iterates the live set. A listener must not register or unregister
     * anything from inside a callback, or the set's iterator throws
     * ConcurrentModificationException.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        for (OnActivityCreated onActivityCreated: mOnActivityCreated) onActivityCreated.onActivityCreated(activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (OnActivityStarted onActivityStarted: mOnActivityStarted) onActivityStarted.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (OnActivityResumed onActivityResumed: mOnActivityResumed) onActivityResumed.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (OnActivityPaused onActivityPaused: mOnActivityPaused) onActivityPaused.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (OnActivityStopped onActivityStopped: mOnActivityStopped) onActivityStopped.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        for (OnActivitySaveInstanceState onActivitySaveInstanceState: mOnActivitySaveInstanceStateSet) onActivitySaveInstanceState.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (OnActivityDestroyed onActivityDestroyed: mOnActivityDestroyed) onActivityDestroyed.onActivityDestroyed(activity);
    }

    /**
     * Marker type accepted by register and unregister. It declares no methods, so an object that
     * implements only Any is accepted but receives no callbacks.
     */
    public interface Any {}

    /**
     * Each sub-interface mirrors one Application.ActivityLifecycleCallbacks method, and the
     * dispatch methods above pass their arguments through unchanged.
     */
    public interface OnActivityCreated extends Any {
        @MainThread
        void onActivityCreated(@NonNull Activity activity, @NonNull Bundle savedInstanceState);
    }

    public interface OnActivityStarted extends Any {
        @MainThread
        void onActivityStarted(@NonNull Activity activity);
    }

    public interface OnActivityResumed extends Any {
        @MainThread
        void onActivityResumed(@NonNull Activity activity);
    }

    public interface OnActivityPaused extends Any {
        @MainThread
        void onActivityPaused(@NonNull Activity activity);
    }

    public interface OnActivityStopped extends Any {
        @MainThread
        void onActivityStopped(@NonNull Activity activity);
    }

    public interface OnActivitySaveInstanceState extends Any {
        @MainThread void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState);
    }

    public interface OnActivityDestroyed extends Any {
        @MainThread
        void onActivityDestroyed(@NonNull Activity activity);
    }

    /**
     * The message is built with Locale.ROOT and %H, the listener's hash code in hexadecimal, which
     * is the same identification the register and unregister log lines print.
     */
    public static class AlreadyRegisteredException extends IllegalStateException {
        public AlreadyRegisteredException(@NonNull Any listener) {
            super(String.format(Locale.ROOT, "Listener %s(%H) is already registered", listener.getClass().getSimpleName(), listener));
        }
    }
}
