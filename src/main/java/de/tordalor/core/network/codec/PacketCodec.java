package de.tordalor.core.network.codec;

import de.tordalor.bridge.libs.netty.buffer.ByteBuf;
import de.tordalor.bridge.libs.netty.buffer.ByteBufUtil;
import de.tordalor.bridge.libs.netty.channel.ChannelHandlerContext;
import de.tordalor.bridge.libs.netty.handler.codec.DecoderException;
import de.tordalor.bridge.libs.netty.handler.codec.MessageToMessageCodec;
import de.tordalor.core.console.Console;
import de.tordalor.core.network.PacketContainer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Turns {@link PacketContainer}s into strict JSON text frames and back. The
 * payload objects are (de)serialized with Gson, every value is tagged with an
 * explicit type so primitives, enums, Lists and Maps survive the round trip.
 */
public class PacketCodec extends MessageToMessageCodec<ByteBuf, PacketContainer> {

  @Override
  protected void encode(ChannelHandlerContext ctx, PacketContainer packetContainer, List<Object> list) {
    list.add(ByteBufUtil.writeUtf8(ctx.alloc(), PacketJson.write(packetContainer)));
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, ByteBuf byteBuf, List<Object> list) {
    // Each inbound buffer is taken as one complete JSON document, so framing must already be done
    // by an earlier handler.
    String json = byteBuf.toString(StandardCharsets.UTF_8);
    try {
      list.add(PacketJson.read(json));
    } catch (RuntimeException ex) {
      // a malformed frame is dropped instead of passing the exception on
      Console.error("Invalid message from %s dropped: %s", ctx.channel().remoteAddress(), ex.getMessage());
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    // A TLS handshake failure arrives wrapped in a DecoderException; the inner cause usually holds
    // the readable reason.
    if(cause instanceof DecoderException && cause.getCause() instanceof SSLException tls) {
      // TLS failure: log a short message instead of the stack trace, then hang up
      Console.error("Encrypted connection with %s failed: %s", ctx.channel().remoteAddress(),
          tls.getCause() != null ? tls.getCause().getMessage() : tls.getMessage());
      ctx.close();
      return;
    }

    if(cause instanceof DecoderException) {
      // the peer does not speak our protocol: log a short message and hang up
      Console.error("Connection from %s closed, it does not speak the cloud protocol: %s", ctx.channel().remoteAddress(), cause.getMessage());
      ctx.close();
      return;
    }

    // All other errors go on to the next handler unchanged.
    ctx.fireExceptionCaught(cause);
  }
}
