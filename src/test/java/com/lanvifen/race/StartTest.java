package com.lanvifen.race;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvifen.race.activity.WelAct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the app from its launcher on a fresh install, with the server up.
 * Prints the texts of the screen it reaches and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        AppHost.start();
    }

    @Test
    public void start() throws Exception {
        Activity launcher = AppHost.launch();
        assertTrue(AppHost.await(() -> AppHost.dialog() != null, AppHost.TIMEOUT));
        String texts = AppHost.texts(launcher);
        File png = AppHost.capture(launcher, "start.png");
        System.out.println("== " + launcher.getClass().getSimpleName() + " + " + AppHost.dialog().getClass().getSimpleName() + "\n" + texts + "== " + png.getPath());
        assertTrue(launcher instanceof WelAct);
        assertTrue(texts, texts.contains("《隐私政策》"));
        assertTrue(png.length() > 10000);
    }
}
