package com.dj.dalinda.tiktok.original.mix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device's part under Robolectric, which only records started services: it hands each
 * intent the app starts to a real instance of its service, binds the services the screens bind,
 * runs the services' worker threads and the main looper, and gives every media source a length,
 * as a device's decoder would.
 */
final class Device {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final AtomicInteger asyncTasks = new AtomicInteger();

    Device() {
        ShadowMediaPlayer.setMediaInfoProvider(
            (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks still run one after another on a real thread; counting them lets run() wait for their results
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            IBinder binder = controller.get().onBind(new Intent());
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
            }
        }
        return (T) controller.get();
    }

    /** Delivers the intents started so far to their services, without waiting for their work. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers started intents and idles every looper until the app has nothing left to do. */
    void run() {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            deliver();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            while (asyncTasks.get() > 0) {
                Thread.yield();
            }
            ShadowLooper.idleMainLooper();
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Starts a screen as the launcher does: through its MAIN/LAUNCHER entry in the manifest. */
    ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, main.setClassName(app, info.activityInfo.name)).setup();
                run();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + screen);
    }
}
