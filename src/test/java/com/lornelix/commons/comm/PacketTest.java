/*
 * Checks length-prefixed packets, the telephone head that PacketHelper finds after the TPDU, and
 * the endpoint taken from a tcp URL.
 */
package com.lornelix.commons.comm;

import static org.junit.Assert.*;

import com.lornelix.commons.util.HexDump;

import java.io.ByteArrayInputStream;

import org.junit.Test;

// BigEndianIntLenPacket, HeartbeatPacket and TcpClientConfig run in the server and ssf tests.
public class PacketTest {

    @Test
    public void lengthFieldsAndTheirByteOrder() throws Exception {
        LittleEndianIntLenPacket le = new LittleEndianIntLenPacket();
        le.setContent("abc".getBytes());
        // The 3-byte content gets a 4-byte little-endian length, 03000000, in front.
        assertEquals("03000000616263", HexDump.toHexString(le.getBuffer()));
        UnsignedShortLenPacket us = new UnsignedShortLenPacket();
        // Length 0003 takes exactly three bytes, and the trailing FF is left unread in the stream.
        us.receive(new ByteArrayInputStream(HexDump.toByteArray("0003616263FF")));
        assertEquals("abc", new String(us.getContent()));
        try {
            // Header 0005 announces five bytes where only one follows.
            new UnsignedShortLenPacket().receive(new ByteArrayInputStream(HexDump.toByteArray("000561")));
            fail();
        } catch (IllegalPacketFormatException expected) { // short body
        }
    }

    @Test
    public void telephoneHeadAfterTheTpduIsCutOut() {
        // A 33-character head starting with LRI, placed after the 5-character TPDU.
        String tel = "LRI" + "0".repeat(30);
        byte[] msg = ("TPDU!" + tel + "body").getBytes();
        assertEquals(tel, new String(PacketHelper.getTelHead(msg)));
        assertEquals("TPDU!body", new String(PacketHelper.removeTelHead(msg)));
        byte[] plain = "TPDU!body".getBytes();
        assertNull(PacketHelper.getTelHead(plain));
        // Without a head, removeTelHead returns the very same array, not a copy.
        assertSame(plain, PacketHelper.removeTelHead(plain));
    }

    @Test
    public void shortTcpUrlIsTaken() {
        // The tcp scheme is stripped, and the host with its port is kept.
        assertEquals("db:5050", new TcpClientConfig("tcp://db:5050").getEndpoint());
    }
}
