package com.garrania.rmsfulda;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TemporaryFolder;

import stubs.SiteServer;

/** The test's files behind the stand-in server of stubs/, and waiting for the app's downloads. */
final class TestSite extends TemporaryFolder {
    static final String SCHOOL = "rms-fulda.de";
    final String username = "schueler";
    // a new password for each site: the JDK keeps accepted credentials for the whole JVM
    final String password = "geheim" + System.nanoTime();
    private SiteServer server;

    File write(String host, String path, String text, Charset charset) throws Exception {
        File file = new File(new File(getRoot(), host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(charset));
        return file;
    }

    TestSite start() throws Exception {
        new File(getRoot(), SCHOOL).mkdirs();
        server = new SiteServer(getRoot(), username, password).start();
        return this;
    }

    @Override
    protected void after() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        super.after();
    }

    /** Waits for a download task of the app, unless it is done already, then runs its result on the main looper. */
    static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        if (task != null) {
            task.get(30, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
