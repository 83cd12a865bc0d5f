/*
 * Unit tests for static helpers in this package: hex and BCD conversion, Base64, currency
 * arithmetic and codes, date shifting, card numbers, finding WEB-INF and classpath files, reading
 * jar manifests, decoding longs from streams, and refusing bad classpath entries. Each test stands
 * alone, and TemporaryFolder supplies fresh files per test, removed afterwards.
 */
package com.lornelix.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hexAndBcd() {
        // 0x41 and 0x42 are ASCII 'A' and 'B', so the hex text "4142" also checks that printable
        // bytes are shown as hex.
        byte[] bytes = {0x0A, (byte) 0xBC, 0x41, 0x42};
        assertEquals("0ABC4142", HexDump.toHexString(bytes));
        // Offset 1, count 2 selects 0xBC and 0x41, giving "BC41".
        assertEquals("BC41", HexDump.toHexString(bytes, 1, 2));
        assertEquals("05", HexDump.toHexString((byte) 5));
        // Lowercase digits must parse to the same bytes.
        assertArrayEquals(bytes, HexDump.toByteArray("0abc4142"));
        assertTrue(HexDump.dumpHexString(bytes, 0, 4).contains("0A BC 41 42"));

        // An odd count of digits is padded on the side the caller asks for.
        assertArrayEquals(new byte[]{0x03, 0x45}, StringUtil.ascStringToBCD("345", StringUtil.ALIGN_RIGHT));
        // With no alignment given, "345" is packed left and padded at the end: 0x34, 0x50.
        assertArrayEquals(new byte[]{0x34, 0x50}, StringUtil.ascStringToBCD("345"));
        // Three digits are read from two right-aligned bytes, so the leading pad nibble of 0x03 is
        // dropped.
        assertEquals("345", StringUtil.bcdToASCString(new byte[]{0x03, 0x45}, 3, StringUtil.ALIGN_RIGHT));
        // Nibbles above 9 come out as the letters B and C.
        assertEquals("BC41", StringUtil.bcdToASCString(bytes, 1, 2));
    }

    @Test(expected = NumberFormatException.class)
    public void badHexIsRefused() {
        // 'G' is not a hex digit, so parsing is expected to throw.
        HexDump.toByteArray("12G4");
    }

    @Test
    public void xorFoldStartsAtItsOffset() {
        byte[] data = "xyz12345678ABCDEFGH".getBytes();
        byte[] tail = Arrays.copyOfRange(data, 3, data.length);
        // The third argument is data.length in both calls. For the offset call it therefore marks
        // the end: bytes 3 to 18 are the same 16 bytes as the copied tail.
        assertEquals(StringUtil.mac(tail, 0, tail.length), StringUtil.mac(data, 3, data.length));
    }

    @Test
    public void base64WithLineBreaks() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            // Multiplying by 7 and truncating to a byte gives varied values, including negative
            // bytes.
            data[i] = (byte) (i * 7);
        }
        // 100 bytes encode to 136 characters, which, broken after every 20, must contain a
        // newline.
        String wrapped = Base64.encode(data, 20);
        assertTrue(wrapped.contains("\n"));
        // Decoding must skip the inserted line breaks.
        assertArrayEquals(data, Base64.decode(wrapped));
        assertArrayEquals(data, Base64.decode(Base64.encode(data)));
        // (?s) lets . match newlines, so the pattern finds whitespace anywhere in the unwrapped
        // output.
        assertFalse(Base64.encode(data, false).matches("(?s).*\\s.*"));
    }

    @Test
    public void currency() {
        // A delta of 0 demands exactly 0.3, which plain double addition (0.30000000000000004)
        // misses.
        assertEquals(0.3, CurrencyUtils.add(0.1, 0.2), 0);
        assertEquals(2.35, CurrencyUtils.round(2.345), 0);
        // 12.34 yuan is 1234 fen, zero-padded to 12 digits.
        assertEquals("000000001234", CurrencyUtils.yuanToFenStr12(12.34));
        assertEquals(12.34, CurrencyUtils.fenToYuan("1234"), 0);
        assertEquals(1234, CurrencyUtils.yuanToFen(12.34));
        assertEquals("12.34", CurrencyUtils.format(1234L));
        // 156 is the ISO 4217 numeric code for CNY.
        assertEquals("156", CurrencyCode.getNum("CNY"));
        assertEquals("CNY", CurrencyCode.getCode("156"));
    }

    @Test
    public void dates() {
        // 2024 is a leap year, so 28 February plus one day is 29 February.
        assertEquals("20240229", DateTimeUtil.addDays("20240228", 1));
        // The input has dashes but the result does not; 31 January plus one month is clamped to 29
        // February.
        assertEquals("20240229", DateTimeUtil.addMonth("2024-01-31", 1));
        // 29 February 2024 plus one year falls back to 28 February 2025.
        assertEquals("20250228", DateTimeUtil.addYears("20240229", 1));
        assertEquals("20230228", DateTimeUtil.getMonthLastDay("20230215"));
        assertEquals("20230201", DateTimeUtil.getMonthFirstDay("20230215"));
        assertEquals("2024-03-05", DateTimeUtil.toExtendedDateFormat("20240305"));
    }

    @Test
    public void cardNumbers() {
        // Luhn check digit, for example: the payload 400000000000000 has its 4 in a doubled place,
        // giving 8, and 10 − 8 = 2.
        assertEquals("3", CardUtil.genCardNoLuhnBit("7992739871"));
        assertEquals("2", CardUtil.genCardNoLuhnBit("400000000000000"));
        // The first 6 and last 4 of 19 digits stay visible, and the 9 in between are masked.
        assertEquals("622202*********0123", CardUtil.shieldingCardNo("6222021234567890123"));
        // On track 2 the card number ends at the separator 'D'.
        assertEquals("6222021234567890123", CardUtil.getPanFromTrack2("6222021234567890123D25121010000"));
    }

    @Test
    public void webInfFromAUnixClassPathIsAbsolute() {
        File webInf = IOUtil.getWebInfFile(IOUtil.class);
        assertTrue(webInf.getPath(), webInf.isAbsolute());
    }

    @Test
    public void webInfNextToAPlainJar() throws Exception {
        File dir = tmp.newFolder("lib");
        File jar = new File(dir, "plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The jar holds only IOUtil's class file, inside a folder named lib.
            out.putNextEntry(new JarEntry("com/lornelix/commons/util/IOUtil.class"));
            out.write(IOUtil.class.getResourceAsStream("IOUtil.class").readAllBytes());
        }
        // With a null parent, the loader defines its own copy of IOUtil from the jar, whose
        // location is the jar file. WEB-INF is expected inside that jar's folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            assertEquals(new File(dir, "WEB-INF"), IOUtil.getWebInfFile(loader.loadClass(IOUtil.class.getName())));
        }
    }

    @Test
    public void classpathFileInAFolderWithASpace() throws Exception {
        // The space in the folder name is escaped in the file URL, and the expected path uses the
        // real space.
        File dir = tmp.newFolder("res dir");
        File res = new File(dir, "a.key");
        res.createNewFile();
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null)) {
            t.setContextClassLoader(loader);
            assertEquals(res.getCanonicalPath(), ResourceUtil.getClasspathFile("a.key"));
        } finally {
            // The thread's original context loader is restored even if the assertion fails.
            t.setContextClassLoader(old);
        }
    }

    @Test
    public void jarManifestInfo() throws Exception {
        File jar = tmp.newFile("manifest.jar");
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        new JarOutputStream(new FileOutputStream(jar), m).close();
        assertEquals("Manifest-Version: 1.0" + System.lineSeparator(), JarUtil.getJarManifestInfo(jar.getPath()));
        // Each entry in Linux's /proc/self/fd links to a file this process has open.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the jar is closed again
            assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
        }
        // A jar written without a manifest is expected to give null.
        new JarOutputStream(new FileOutputStream(jar)).close();
        assertNull(JarUtil.getJarManifestInfo(jar.getPath()));
    }

    @Test
    public void longFromAStream() throws Exception {
        // Each read hands back at most 3 bytes, so the 8 bytes arrive as 3, 3 and 2, and the
        // decoder must keep reading until it has all 8.
        InputStream slow = new ByteArrayInputStream(LongUtil.longToBigEndian(0x0102030405060708L)) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        assertEquals(0x0102030405060708L, LongUtil.readBigEndian(slow));
        try {
            // Three bytes cannot make an 8-byte long, so an EOFException is expected.
            LongUtil.readLittleEndian(new ByteArrayInputStream(new byte[3]));
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void classPathRefusals() throws Exception {
        File txt = File.createTempFile("notajar", ".txt");
        txt.deleteOnExit();
        // The nanoTime suffix makes it unlikely that a file with this name exists.
        File missing = new File(txt.getParentFile(), "missing-" + System.nanoTime() + ".jar");
        // Both helper classes are expected to return false, not throw, for a missing file, a file
        // that is not a jar, an empty string and null.
        assertFalse(ClassLoaderUtil.addToClasspath(missing));
        assertFalse(ClassLoaderUtil.addToClasspath(txt));
        assertFalse(ClassLoaderUtil.addToClasspath(""));
        assertFalse(ClassLoaderUtils.addToClasspath(missing));
        assertFalse(ClassLoaderUtils.addToClasspath(txt));
        assertFalse(ClassLoaderUtils.addToClasspath((String) null));
    }
}
