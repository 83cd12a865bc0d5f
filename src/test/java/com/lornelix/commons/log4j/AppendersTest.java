/*
 * Configures log4j from a properties resource and checks three appenders: file output into a
 * per-day directory, UDP, and multicast sending from a fixed local port. It then drives
 * DailyRollingFileAppender directly with events whose timestamps are set by the test. Receiving
 * sockets bind loopback with a timeout, and file names depend on the yyyyMMdd day of the event
 * time.
 */
package com.lornelix.commons.log4j;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppendersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static DatagramSocket listen() throws Exception {
        // Port 0 takes a free ephemeral port. The 3 second timeout makes a missing packet fail the
        // test instead of blocking it.
        DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        s.setSoTimeout(3000);
        return s;
    }

    private static DatagramPacket receive(DatagramSocket s) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        s.receive(p);
        return p;
    }

    private static String text(DatagramPacket p) {
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    }

    private static String day(long ts) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(ts));
    }

    @Test
    public void fileUdpAndMulticastAppendersFromProperties() throws Exception {
        File dir = tmp.newFolder();
        int local;
        // The free port is found and then released, so the configured appender can bind it as its
        // source port.
        try (DatagramSocket free = new DatagramSocket(0)) {
            local = free.getLocalPort();
        }
        try (DatagramSocket udp = listen(); DatagramSocket m1 = listen(); DatagramSocket m2 = listen()) {
            // These system properties are set before configure so the configuration can read the
            // directory and ports from them.
            System.setProperty("appendertest.dir", dir.getPath());
            System.setProperty("appendertest.udp", String.valueOf(udp.getLocalPort()));
            System.setProperty("appendertest.m1", String.valueOf(m1.getLocalPort()));
            System.setProperty("appendertest.m2", String.valueOf(m2.getLocalPort()));
            System.setProperty("appendertest.local", String.valueOf(local));
            PropertyConfigurator.configure(getClass().getResource("log4j.properties"));
            long now = System.currentTimeMillis();
            try {
                Logger.getLogger("appendertest").warn("über alles");

                // The UDP payload is the level, a space and the message, decoded as UTF-8. The
                // non-ASCII ü checks that the encoding survives the trip.
                assertEquals("WARN über alles", text(receive(udp)));
                DatagramPacket p = receive(m1);
                assertEquals(local, p.getPort()); // sent from the configured local port
                // Both multicast listeners must receive the same text.
                assertEquals(text(p), text(receive(m2)));
                // The log file sits in a directory named for the yyyyMMdd day of the time taken
                // before logging.
                File log = new File(new File(dir, day(now)), "app.log");
                assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("WARN "));
            } finally {
                // Removes the appenders so later tests do not send or write through them.
                Logger.getLogger("appendertest").removeAllAppenders();
            }
        }
    }

    private static LoggingEvent event(long ts, String msg) {
        // The timestamp is passed in explicitly, so the test controls which day each event belongs
        // to.
        return new LoggingEvent(AppendersTest.class.getName(), Logger.getLogger("roll"), ts, Level.INFO, msg, null);
    }

    @Test
    public void dailyFileRollsOverBySizeAndStartsADirectoryPerDay() throws Exception {
        File dir = tmp.newFolder();
        DailyRollingFileAppender a = new DailyRollingFileAppender();
        a.setLogsDir(dir.getPath());
        a.setFileName("app");
        // Each line is 61 characters plus a line separator. After two lines the file holds about
        // 124 bytes, over the 100-byte limit.
        a.setMaxFileSize("100");
        a.setLayout(new PatternLayout("%m%n"));
        a.activateOptions();
        long now = System.currentTimeMillis();
        String line = "x".repeat(60);
        a.doAppend(event(now, line + 1));
        a.doAppend(event(now, line + 2));
        a.doAppend(event(now, line + 3)); // past 100 bytes: the file is renamed aside first
        // An event dated one day later must start a new day directory.
        a.doAppend(event(now + 86400000L, "tomorrow"));
        a.close();

        String[] today = new File(dir, day(now)).list();
        Arrays.sort(today);
        assertEquals(2, today.length);
        // The rolled file is named app, six digits, three digits, then log, and it sorts before
        // app.log.
        assertTrue(today[0], today[0].matches("app\\.\\d{6}\\.\\d{3}\\.log"));
        assertEquals("app.log", today[1]);
        String rolled = new String(Files.readAllBytes(new File(dir, day(now) + "/" + today[0]).toPath()));
        // The rolled file holds the first two lines but not the third.
        assertTrue(rolled.contains(line + 1) && rolled.contains(line + 2) && !rolled.contains(line + 3));
        assertEquals(line + 3, new String(Files.readAllBytes(new File(dir, day(now) + "/app.log").toPath())).trim());
        assertEquals("tomorrow", new String(Files.readAllBytes(new File(dir, day(now + 86400000L) + "/app.log").toPath())).trim());
    }
}
