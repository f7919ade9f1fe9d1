package com.garrania.rmsfulda;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.SiteServer;

/** The test's files behind the stand-in server of stubs/, and waiting for the app's downloads. */
final class TestSite {
    static final String SCHOOL = "rms-fulda.de";
    final File root;
    final String username = "schueler";
    // a new password for each site: the JDK keeps accepted credentials for the whole JVM
    final String password = "geheim" + System.nanoTime();
    private SiteServer server;

    TestSite(File root) {
        this.root = root;
    }

    File write(String host, String path, String text, Charset charset) throws Exception {
        File file = new File(new File(root, host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    TestSite start() throws Exception {
        new File(root, SCHOOL).mkdirs();
        server = new SiteServer(root, username, password).start();
        return this;
    }

    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** Waits for a download task of the app, unless it is done already, then runs its result on the main looper. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        if (task != null) {
            task.get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
