package com.lorvirix.cortex.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

/**
 * In-process notifications by name. An observer's receiver gets an Intent whose action is the
 * notification's name and whose extra "object" is what was posted. Receivers run on the main
 * thread: at once when posted from it, otherwise as soon as the main looper gets to them.
 */
public class NotificationCenter {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Object, List<Observer>> observers = new LinkedHashMap<>();

    public NotificationCenter(Context context) {
        this.context = context;
    }

    /**
     * @return the center every part of the app shares (Koin's).
     */
    public static NotificationCenter defaultCenter() {
        return KoinJavaComponent.get(NotificationCenter.class);
    }

    public static NotificationCenter getInstance() {
        return defaultCenter();
    }

    public synchronized void registerObserver(Object owner, String name, BroadcastReceiver receiver) {
        List<Observer> list = observers.get(owner);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(owner, list);
        }
        list.add(new Observer(name, receiver));
    }

    public void registerObserver(Object owner, String name, final Runnable action) {
        registerObserver(owner, name, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.run();
            }
        });
    }

    /**
     * Removes every receiver registered for owner.
     */
    public synchronized void removeObserver(Object owner) {
        observers.remove(owner);
    }

    /**
     * @param object null, or a Serializable (a Map, a Fault ...)
     */
    public void postNotification(String name, Object object) {
        post(new Intent(name).putExtra("object", (Serializable) object));
    }

    public void postBundleNotification(String name, Bundle bundle) {
        post(new Intent(name).putExtra("object", bundle));
    }

    private void post(final Intent intent) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> post(intent));
            return;
        }
        List<Observer> matching = new ArrayList<>();
        synchronized (this) {
            for (List<Observer> list : observers.values()) {
                for (Observer observer : list) {
                    if (observer.name.equals(intent.getAction())) {
                        matching.add(observer);
                    }
                }
            }
        }
        for (Observer observer : matching) {
            observer.receiver.onReceive(context, intent);
        }
    }

    private static class Observer {
        final String name;
        final BroadcastReceiver receiver;

        Observer(String name, BroadcastReceiver receiver) {
            this.name = name;
            this.receiver = receiver;
        }
    }
}
