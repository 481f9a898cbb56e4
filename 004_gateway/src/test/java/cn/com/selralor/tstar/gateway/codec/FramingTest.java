package cn.com.selralor.tstar.gateway.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.selralor.tstar.gateway.GatewayProcess;
import cn.com.selralor.tstar.gateway.common.GatewayConstants;
import cn.com.selralor.tstar.gateway.demo.DemoCarDecoder;
import cn.com.selralor.tstar.gateway.entity.CommandData;
import cn.com.selralor.tstar.gateway.handler.AccessChannelInBoundHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FramingTest {

    // the packet CmdService.packCmd writes
    private static byte[] packet(String id, int cmdId, int serial, int sendType, String body) {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        // 14 fixed bytes: start 0x63, 2-byte total length, id length, cmdId, serial, sendType, end
        // 0x64. For "car1" and "open" that is 14+4+4 = 22.
        ByteBuffer b = ByteBuffer.allocate(14 + idBytes.length + bodyBytes.length);
        b.put((byte) 0x63).putShort((short) b.capacity()).put((byte) idBytes.length).put(idBytes)
                .putInt(cmdId).putInt(serial).put((byte) sendType).put(bodyBytes).put((byte) 0x64);
        return b.array();
    }

    @Test
    public void udpPacketIsHandedOnOnceWithItsSender() {
        // The handler must pass on the datagram's content and keep its sender in the channel
        // attribute.
        EmbeddedChannel channel = new EmbeddedChannel(new AccessChannelInBoundHandler());
        InetSocketAddress sender = new InetSocketAddress("127.0.0.1", 9999);
        channel.writeInbound(new DatagramPacket(Unpooled.copiedBuffer("frame", StandardCharsets.UTF_8),
                new InetSocketAddress("127.0.0.1", 7000), sender));

        ByteBuf passed = channel.readInbound();
        assertEquals("frame", passed.toString(StandardCharsets.UTF_8));
        assertEquals(sender, channel.attr(GatewayConstants.UDP_CLIENT_ADDRESS).get());
        passed.release();
        // One release by the next handler must bring the count to 0, so the handler holds no
        // reference of its own.
        assertEquals("the next handler's release frees the packet", 0, passed.refCnt());
    }

    @Test
    public void cmdDecoderFramesSplitPacketsAndSkipsJunk() {
        EmbeddedChannel channel = new EmbeddedChannel(new CmdDecoder());
        byte[] first = packet("car1", 48, 7, 1, "open");
        byte[] second = packet("car2", 49, 8, 0, "");
        // A junk byte before the first packet. The second packet is split after its first two
        // bytes, so its length field is cut across the two writes.
        channel.writeInbound(Unpooled.wrappedBuffer(new byte[] {0x11}, first, new byte[] {second[0], second[1]}));
        channel.writeInbound(Unpooled.wrappedBuffer(second, 2, second.length - 2));

        CommandData a = channel.readInbound();
        assertEquals("car1", a.getTerminalID());
        assertEquals(48, a.getCmdID());
        assertEquals(7, a.getCmdSerialNo());
        // sendType 1 maps to needSendOffline true and 0 to false.
        assertTrue(a.getNeedSendOffline());
        assertArrayEquals("open".getBytes(StandardCharsets.UTF_8), a.getMsgBody());
        CommandData b = channel.readInbound();
        assertEquals("car2", b.getTerminalID());
        assertEquals(false, b.getNeedSendOffline());
        assertEquals(0, b.getMsgBody().length);
        assertNull(channel.readInbound());
    }

    @Test
    public void demoCarDecoderWaitsForWholeFrames() {
        EmbeddedChannel channel = new EmbeddedChannel(new DemoCarDecoder());
        byte[] frame = GatewayProcess.frame("car1", 1, 2, "{\"a\":1}");
        // Only the first 10 bytes, so nothing may come out yet.
        channel.writeInbound(Unpooled.wrappedBuffer(frame, 0, 10));
        assertNull(channel.readInbound());
        // The rest of the first frame plus a whole second frame in one buffer must yield exactly
        // two frames.
        channel.writeInbound(Unpooled.wrappedBuffer(Unpooled.wrappedBuffer(frame, 10, frame.length - 10), Unpooled.wrappedBuffer(frame)));

        for (int i = 0; i < 2; i++) {
            ByteBuf buf = channel.readInbound();
            byte[] read = new byte[buf.readableBytes()];
            buf.readBytes(read);
            buf.release();
            assertArrayEquals(frame, read);
        }
        assertNull(channel.readInbound());
    }
}
