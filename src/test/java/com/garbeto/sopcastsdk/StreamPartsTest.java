/*
 * Tests the streaming parts on their own. It checks FlvEncoder's byte layout of FLV audio and
 * video tags, and that nothing is emitted after close. It checks that AudioProcessor turns muted
 * audio into zero frames. It also checks that FlvDataSender counts uploaded kilobits and reports a
 * failed write once, using a loopback socket.
 */
package com.garbeto.sopcastsdk;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import com.garbeto.sopcastsdk.audio.*;
import com.garbeto.sopcastsdk.flv.FlvEncoder;
import com.garbeto.sopcastsdk.sender.FlvDataSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.net.*;
import java.nio.channels.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StreamPartsTest {
    private final FlvEncoder encoder = new FlvEncoder();
    private final FlvDataSender sender = new FlvDataSender();

    /**
     * Takes ints so that values above 127, such as 0xAF, can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void flvEncoderLaysOutHeaderAndTags() throws Exception {
        List<byte[]> packets = new ArrayList<>();
        encoder.initAudioParams(44100, 16, false);
        encoder.setOnPacketListener(packets::add);
        // Packets 0 and 1 are not checked. In packet 2, byte 8 is the audio tag type, followed by
        // data size 4, timestamp 0 and stream id bytes 1,2,3 from the last argument. 0xAF marks
        // AAC, and 0 marks a sequence header with AudioSpecificConfig 0x12 0x08 (AAC LC, 44100 Hz
        // index 4, 1 channel). The trailing size 15 is 11 header bytes plus 4. Packet 3 carries
        // raw frame 1 with the first 2 bytes.
        encoder.writeAudioFlv(bytes(5, 6, 7), 2, true, 0x010203);
        assertArrayEquals(bytes(8, 0, 0, 4, 0, 0, 0, 0, 1, 2, 3, 0xAF, 0, 0x12, 0x08, 0, 0, 0, 15), packets.get(2));
        assertArrayEquals(bytes(8, 0, 0, 4, 0, 0, 0, 0, 1, 2, 3, 0xAF, 1, 5, 6, 0, 0, 0, 15), packets.get(3));
        // Sleeping 20 ms makes the next tag's timestamp, whose low byte is index 6, at least 20.
        Thread.sleep(20);
        encoder.writeFlvHeaders(bytes(0x67, 0x42, 0, 0x1E), bytes(0x68), true, 0);
        encoder.writeVideoFlv(bytes(0, 0, 0, 1, 0x65, 9, 0, 0, 1, 0x41), 10, false, true, 0);
        assertTrue(packets.get(4)[6] >= 20);
        // Bytes 11 to 32 skip the 11-byte tag header. 0x17 means key frame plus AVC, and 0 means
        // sequence header. Then come composition time 0 and a decoder record with version 1,
        // profile 0x42, level 0x1E, 4-byte NALU lengths (0xFF), one SPS of length 4, and one PPS
        // of length 1.
        assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, 0xFF, 0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 1, 0x68),
                Arrays.copyOfRange(packets.get(4), 11, 32));
        // 0x27 means inter frame plus AVC, and 1 means NALU. Both start codes, 4-byte and 3-byte,
        // become 4-byte lengths: 2 for 0x65 9 and 1 for 0x41.
        assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 9, 0, 0, 0, 1, 0x41),
                Arrays.copyOfRange(packets.get(5), 11, 27));
        // After close, writes are dropped, so the count stays at 6.
        encoder.close();
        encoder.writeAudioFlv(bytes(1), 1, true, 1);
        assertEquals(6, packets.size());
    }

    @Test
    public void mutedAudioIsSilence() throws Exception {
        ShadowAudioRecord.setSource(Platform.MICROPHONE);
        AudioRecord record = AudioUtils.getDefaultAudioRecord();
        record.startRecording();
        AudioProcessor processor = new AudioProcessor(record);
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        processor.setOnAudioEncodeListener(frames::add);
        processor.start();
        assertEquals(1, frames.take()[0]);
        processor.setMute(true);
        // Up to 8 frames read before the mute may still carry ones. The loop stops at the first
        // zero frame, and the next frame must be 512 zero bytes.
        for (int inFlight = 0; inFlight < 8 && frames.take()[0] != 0; inFlight++) {
            // Frames read before the mute still come.
        }
        assertArrayEquals(new byte[512], frames.take());
        processor.stopEncode();
    }

    @Test
    public void senderCountsKilobitsAndReportsAFailedWriteOnce() throws Exception {
        // A loopback server on a free port receives what the sender writes.
        ServerSocketChannel server = ServerSocketChannel.open()
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        sender.setSocket(SocketChannel.open(server.getLocalAddress()));
        sender.setFlvEncoder(encoder);
        AtomicInteger closed = new AtomicInteger();
        sender.setProcessorListener(closed::incrementAndGet);
        sender.start();
        encoder.writeAudioFlv(new byte[12000], 12000, true, 1);
        Socket peer = server.accept().socket();
        peer.setSoTimeout(300);
        int received = 0;
        try {
            while (true) {
                // Reads until 300 ms pass without data.
                received += peer.getInputStream().read(new byte[4096]);
            }
        } catch (SocketTimeoutException e) {
            // upLoadFlowSize is in kilobits with integer division. For example, 12017 bytes
            // received gives 12017 × 8 / 1000 = 96.
            assertEquals(received * 8 / 1000, sender.getStatisticsData().upLoadFlowSize);
        }
        // After the peer closes, writes start failing. The loop writes until the listener fires,
        // then waits 100 ms more to check that it fired only once.
        peer.close();
        for (int i = 0; i < 50 && closed.get() == 0; i++) {
            encoder.writeAudioFlv(new byte[1000], 1000, true, 1);
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(1, closed.get());
    }
}
