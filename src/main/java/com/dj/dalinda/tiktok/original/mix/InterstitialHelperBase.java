package com.dj.dalinda.tiktok.original.mix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

abstract public class InterstitialHelperBase {
    boolean enabled = true;
    private Runnable pendingAction;

    static boolean pendingResume;
    static Context appContext;
    static AudioItem pendingAudioItem;
    static boolean awaitingItem;

    /**
     * Receives audio playback state changes. When playback is paused while an
     * item is being awaited, the current item is stored.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.dj.dalinda.tiktok.original.mix.extra.STATE");
                    switch(AudioService.PlaybackState.valueOf(stateStr)) {
                        case Paused:
                            // If we're awaiting the current item, set that now.
                            if(awaitingItem) {
                                pendingAudioItem = intent.getParcelableExtra("com.dj.dalinda.tiktok.original.mix.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {
        if(receiver != null) return;

        IntentFilter filter = new IntentFilter("com.dj.dalinda.tiktok.original.mix.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AudioServiceReceiver();
        context.registerReceiver(receiver, filter, AudioService.RECEIVER_PERMISSION, null);
    }

    static void unregisterReceiver(Context context) {
        if(receiver == null) return;

        try {
            context.unregisterReceiver(receiver);
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    /**
     * Returns the current state of the interstitial helper.
     */
    protected abstract int getState();

    /**
     * Tries to show the interstitial; returns whether it was shown.
     */
    protected abstract boolean tryShow(Activity activity);

    /**
     * Requests a new interstitial.
     */
    protected abstract void load();

    /**
     * Returns whether an interstitial is available for the given activity.
     */
    protected abstract boolean isAvailable(Activity activity);

    /**
     * Returns whether or not an interstitial is loaded and ready to be shown.
     */
    protected abstract boolean isLoaded();

    /**
     * Runs the pending completion action once, if there is one.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Shows the interstitial ad if possible. The completion handler is run right
     * away when nothing is shown or the state requires it; otherwise it runs later
     * from {@link #onStopped()} or {@link #onDestroyed()}.
     */
    public final boolean show(Activity activity, Runnable completionHandler) {
        pendingAction = completionHandler;

        if (getState() == InterstitialState.NONE) {
            runPendingAction();
            AdLoader.refresh();
        }

        boolean shown = tryShow(activity);
        if (!shown || getState() == InterstitialState.FAILED) {
            runPendingAction();
            AdLoader.refresh();
        }

        return shown;
    }

    /** Hook for subclasses; does nothing by default. */
    protected void onDismissed() {}

    protected final void onStopped() {
        if (getState() == InterstitialState.SHOWING || getState() == InterstitialState.DISMISSED) {
            runPendingAction();
        }

        AdLoader.refresh();
    }

    protected final void onDestroyed() {
        if (getState() == InterstitialState.DISMISSED) {
            runPendingAction();
        }

        AdLoader.refresh();
    }
}
