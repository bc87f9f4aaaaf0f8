package com.fenvarix.afassi3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Plays Android's part under Robolectric: one instance of each service, created when the app first
 * starts or binds it, started intents delivered to it, the workers' and main loopers run, and an
 * IntentService destroyed once it stops itself.
 */
public class TestSupport {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, Service> services = new HashMap<>();
    /** Background work of AsyncTasks, run by settle(). */
    public final List<Runnable> asyncWork = new ArrayList<>();
    /** Bind intents, which Robolectric lists among the started ones. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    public TestSupport() {
        // The local broadcast manager is a process-wide singleton: each test starts with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                asyncWork.add(command);
            }
        });
        Intent player = new Intent("com.fenvarix.afassi3.soundboard.action.START", null, app, SoundboardService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service(SoundboardService.class).onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        bindIntents.add(player);
        bindIntents.add(cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cache, new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs everything the app has set going until nothing is left to do. */
    public void settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 200; round++) {
            // A worker's idle() waits for the work it has in hand, which may post to the main
            // looper: the main looper goes last.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            // An IntentService that has stopped itself is done with all it was given.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    services.remove(service.getClass());
                    service.onDestroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while (!asyncWork.isEmpty()) {
                asyncWork.remove(0).run();
                busy = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps each local broadcast of the given actions (category DEFAULT) sent from now on. */
    public List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /** The last part of each broadcast's action, such as "ERROR". */
    public static List<String> names(List<Intent> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** Opens the screen through the launcher intent, as Android does, and lets it settle. */
    public ActivityController<Audio529522> openScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio529522> controller = Robolectric.buildActivity(Audio529522.class, launch).setup();
        settle();
        return controller;
    }
}
