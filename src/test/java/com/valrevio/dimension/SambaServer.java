package com.valrevio.dimension;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

/**
 * Debian's smbd on 127.0.0.1 (ports 445, 139) for a test class: configuration from
 * stubs/test/samba/smb.conf, state under target/samba, share "videos" holding clip.mkv (known
 * bytes) and Movies/trailer.mp4, user USER with PASSWORD. Needs root. Stopped by its pid file.
 */
public class SambaServer extends ExternalResource {
    public static final String USER = "dimension", PASSWORD = "loopback-6";
    public static final String CLIP = "smb://127.0.0.1/videos/clip.mkv";
    private static final File DIR = new File("target/samba").getAbsoluteFile();

    /** The bytes of clip.mkv: more than three stream buffers, with a short tail. */
    public static byte[] clip() {
        byte[] b = new byte[3 * 65536 + 1234];
        new Random(6).nextBytes(b);
        return b;
    }

    /** Runs the main looper until done holds (worker threads post there), failing after 60 s. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    @Override
    protected void before() throws Exception {
        after();
        for (String d : new String[] {"state", "lock", "cache", "private", "pid", "ncalrpc", "share/Movies"}) {
            new File(DIR, d).mkdirs();
        }
        Files.write(new File(DIR, "share/clip.mkv").toPath(), clip());
        Files.write(new File(DIR, "share/Movies/trailer.mp4").toPath(), new byte[1000]);
        String conf = new String(Files.readAllBytes(new File("stubs/test/samba/smb.conf").toPath()), StandardCharsets.UTF_8);
        File confFile = new File(DIR, "smb.conf");
        Files.write(confFile.toPath(), conf.replace("@DIR@", DIR.getPath()).replace("@USER@", USER).getBytes(StandardCharsets.UTF_8));
        if (run(null, "id", "-u", USER) != 0) run(null, "useradd", "-M", USER);
        run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", confFile.getPath(), "-s", "-a", USER);
        if (run(null, "smbd", "-D", "-s", confFile.getPath()) != 0) throw new IOException("smbd did not start");
        // Ready once our smbd has written its pid and listens (a Samba of the machine's own on 445
        // would make ours fail to start: no pid file).
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 445)) {
                if (new File(DIR, "pid/smbd.pid").length() > 0) return;
            } catch (IOException e) {
                // not yet
            }
            if (i == 100) throw new IOException("smbd did not start; see " + DIR + "/log.smbd");
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        File pidFile = new File(DIR, "pid/smbd.pid");
        try {
            long pid = Long.parseLong(new String(Files.readAllBytes(pidFile.toPath())).trim());
            ProcessHandle.of(pid).filter(p -> p.info().command().orElse("").endsWith("smbd")).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        } catch (IOException | NumberFormatException e) {
            // not running
        }
        pidFile.delete();
    }

    /** smbstatus's list of the files the server holds open ("No locked files" when none). */
    public static String openFiles() throws IOException, InterruptedException {
        run(null, "smbstatus", "-s", new File(DIR, "smb.conf").getPath(), "-L");
        return new String(Files.readAllBytes(new File(DIR, "cmd.log").toPath()), StandardCharsets.UTF_8);
    }

    private static int run(String input, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(DIR, "cmd.log")).start();
        if (input != null) p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        return p.waitFor();
    }
}
