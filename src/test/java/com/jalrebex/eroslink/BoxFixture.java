package com.jalrebex.eroslink;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.Assume;

/**
 * The ET312 stand-in (stubs/et312box.py) on one end of a socat pseudo-terminal pair; the other
 * end is named in the system property "javax.comm.ports". Skips the test if socat or python3 is
 * missing. The stand-in keeps its permanent memory in a file of the temp dir across restarts.
 */
class BoxFixture implements AutoCloseable {
    private final File dir;
    private final Process socat;
    private Process box;

    private BoxFixture(File dir) throws IOException {
        this.dir = dir;
        this.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + new File(dir, "box"),
                "pty,raw,echo=0,link=" + hostPort()).inheritIO().start();
    }

    static BoxFixture start() throws Exception {
        // The check comes before anything is started, so a skipped test leaves no temp dir or
        // process behind.
        Assume.assumeTrue("socat and python3 are needed", onPath("socat") && onPath("python3"));
        BoxFixture fixture = new BoxFixture(Files.createTempDirectory("et312box").toFile());
        try {
            // Waits for both links for at most 100 × 50 ms = 5 s; if they never appear, startBox
            // still tries and fails on its own.
            for (int i = 0; i < 100 && !(new File(fixture.dir, "box").exists() && new File(fixture.hostPort()).exists()); i++) {
                Thread.sleep(50);
            }
            fixture.startBox();
        } catch (Exception ex) {
            // socat is already running here, so a failed start has to stop it before rethrowing.
            fixture.close();
            throw ex;
        }
        // Set only after the box listens, so drivers that look up ports find a line with something
        // on it.
        System.setProperty("javax.comm.ports", fixture.hostPort());
        return fixture;
    }

    private static boolean onPath(String program) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(d, program).canExecute())
                return true;
        }
        return false;
    }

    String hostPort() {
        return new File(dir, "host").getPath();
    }

    /** Starts the stand-in and waits until it listens; it starts with key 0 and fresh RAM. */
    void startBox() {
        try {
            box = new ProcessBuilder("python3", "stubs/et312box.py", new File(dir, "box").getPath(),
                    "--state", new File(dir, "state").getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The first line the script prints means it is listening. A null means it exited
            // first.
            if (new BufferedReader(new InputStreamReader(box.getInputStream())).readLine() == null)
                throw new IOException("stubs/et312box.py did not start");
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Kills only the stand-in: the line stays but goes silent. */
    void stopBox() {
        // Callable more than once; close also calls it.
        if (box != null) {
            kill(box);
            box = null;
        }
    }

    private static void kill(Process p) {
        p.destroy();
        try {
            // Waits until the process has exited, so the next start or the dir cleanup does not
            // race it. An interrupt is put back, not swallowed.
            p.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        stopBox();
        kill(socat);
        // The dir only ever holds flat files and links, so deleting them one level deep is enough
        // for dir.delete to succeed.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }
}
