package com.telnono.homepainter;

/**
 * Callback interface for AppUpdater.
 */

public interface AppUpdaterEventListener {

    // A callback for successful tasks
    public void onSuccess();

}
