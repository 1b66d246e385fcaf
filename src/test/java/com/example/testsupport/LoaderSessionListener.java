package com.example.testsupport;

import net.fabricmc.loader.Launcher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

// Boots the loader stand-in once and makes its class loader the context loader, so test classes
// load through it and the mixins apply to the game classes they touch.
public class LoaderSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // boot() returns the loader it already built on later calls, so another session reuses
            // the same loader and game classes.
            Thread.currentThread().setContextClassLoader(Launcher.boot());
        } catch (Exception e) {
            throw new IllegalStateException("The loader could not boot", e);
        }
    }
}
