package com.lanvifen.race;

/**
 * Robolectric runs the app as this class (its Application's name with "Test" before it): each test
 * gets a new process (AppHost.newProcess), then EkwRaceApp.onCreate runs as on a device.
 */
public class TestEkwRaceApp extends EkwRaceApp {
    @Override
    public void onCreate() {
        try {
            AppHost.newProcess(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
