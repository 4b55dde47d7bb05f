/*
 * Sends a DNS query as an HTTPS POST to /dns-query through Netty and returns the raw response
 * body. request first waits for a one-time background warm-up of the shared event loop and TLS
 * context, then calls requestReady. requestReady limits concurrent exchanges, runs connect, TLS
 * handshake and HTTP exchange under one deadline, and frees the slot and channel in a single
 * completion listener. A generation number read from EPOCH lets a later change cancel requests
 * that are still in flight, and completing or cancelling the caller's future cancels the inner
 * exchange.
 */
package cn.daldevel.line;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

/**
 * Minimal HTTP/1.1 POST RFC 8484 client with host verification, SNI, and explicitly pinned IPs.
 */
final class DohTransport {
    /**
     * host drives SNI, certificate checking and the Host header, while ip is the literal address
     * actually dialed; port defaults to 443.
     */
    record Provider(String host,String ip,int port){
        Provider(String host,String ip){this(host,ip,443);}
        // Setting "host@address:port,host@address:port" points the providers elsewhere (e.g. at this machine).
        static List<Provider> setting(String property,List<Provider> defaults){
            String value=System.getProperty(property);if(value==null||value.isBlank())return defaults;
            List<Provider> providers=new java.util.ArrayList<>();
            // The host ends at the first '@' and the port starts after the last ':', so
            // "dns.example@[::1]:8443" gives host dns.example, ip ::1, port 8443; an entry lacking
            // '@', ':' or a numeric port throws.
            for(String entry:value.split(",")){int at=entry.indexOf('@'),colon=entry.lastIndexOf(':');
                providers.add(new Provider(entry.substring(0,at).trim(),entry.substring(at+1,colon).replace("[","").replace("]","").trim(),Integer.parseInt(entry.substring(colon+1).trim())));}
            return List.copyOf(providers);
        }
    }
    /**
     * Has the same shape as the static request method, so DohTransport::request fits it.
     */
    interface Exchange{CompletableFuture<byte[]> request(Provider provider,byte[] query);}

    private static final class Network{
        /**
         * Two daemon I/O threads, which do not keep the JVM running.
         */
        static final EventLoopGroup IO=new NioEventLoopGroup(2,runnable->{
            Thread thread=new Thread(runnable,"MeowLine-DoH");thread.setDaemon(true);return thread;
        });
        /**
         * Built when Network is first loaded; an SSLException becomes an IllegalStateException
         * during class initialization.
         */
        static final SslContext TLS=tls();
        private static SslContext tls(){
            try{return SslContextBuilder.forClient().sslProvider(SslProvider.JDK).build();}
            catch(SSLException e){throw new IllegalStateException(e);}
        }
    }

    private static final class Preparation{
        /**
         * READY is created once, when Preparation is first loaded.
         */
        static final CompletableFuture<Void> READY=start();
        private static CompletableFuture<Void> start(){
            CompletableFuture<Void> future=new CompletableFuture<>();
            Thread.ofPlatform().daemon().name("MeowLine-DoH-Init").start(()->{
                // Touching both fields forces Network's static initialization on this thread; a
                // failing initializer surfaces as a LinkageError and fails READY.
                try{Network.IO.next();Network.TLS.sessionCacheSize();future.complete(null);}
                catch(RuntimeException|LinkageError error){future.completeExceptionally(error);}
            }); return future;
        }
    }

    /**
     * Both suppliers are volatile and replaceable; with the default EPOCH always returning 0, no
     * request is cancelled by generation.
     */
    static volatile Supplier<CompletableFuture<Void>> PREPARATION=()->Preparation.READY;
    static volatile LongSupplier EPOCH=()->0L;
    /**
     * At most 32 exchanges run at once; extra ones fail at once with DOH_BUSY instead of queueing.
     */
    private static final Semaphore SLOTS=new Semaphore(32);
    static CompletableFuture<Void> prepare(){return PREPARATION.get();}
    static CompletableFuture<byte[]> request(Provider provider,byte[] query){
        CompletableFuture<byte[]> result=new CompletableFuture<>();
        AtomicReference<CompletableFuture<byte[]>> reference=new AtomicReference<>();
        long generation=EPOCH.getAsLong();
        // Once the caller's future finishes or is cancelled, an inner exchange still running is
        // cancelled too.
        result.whenComplete((value,error)->{CompletableFuture<byte[]> pending=reference.get();if(pending!=null&&!pending.isDone())pending.cancel(false);});
        prepare().whenComplete((ready,failure)->{
            // Stops before connecting if the caller already gave up or EPOCH moved on during
            // preparation.
            if(result.isDone()||generation!=EPOCH.getAsLong()){result.cancel(false);return;}
            if(failure!=null){result.completeExceptionally(failure);return;}
            CompletableFuture<byte[]> request=requestReady(provider,query);
            // The inner future is stored before the recheck below, so a cancellation is caught
            // either by the listener above or by the recheck.
            reference.set(request);
            if(result.isDone()||generation!=EPOCH.getAsLong()){request.cancel(false);result.cancel(false);return;}
            // A reply arriving after EPOCH changed is discarded by cancelling rather than
            // delivered.
            request.whenComplete((value,error)->{if(generation!=EPOCH.getAsLong())result.cancel(false);else if(error==null)result.complete(value);else result.completeExceptionally(error);});
        }); return result;
    }
    private static CompletableFuture<byte[]> requestReady(Provider provider,byte[] query){
        CompletableFuture<byte[]> result=new CompletableFuture<>();
        // The failed future never gets the cleanup listener, which is correct because no permit
        // was taken.
        if(!SLOTS.tryAcquire())return CompletableFuture.failedFuture(new IOException("DOH_BUSY"));
        AtomicReference<ChannelFuture> connect=new AtomicReference<>();
        // Names the current stage (INITIALIZATION, TCP, TLS, HTTP) for the timeout message.
        AtomicReference<String> phase=new AtomicReference<>("INITIALIZATION");
        // One 1,100 ms deadline covers every stage together.
        var deadline=RouteProbe.TIMER.schedule(()->result.completeExceptionally(new IOException("DOH_TIMEOUT_"+phase.get())),1_100,TimeUnit.MILLISECONDS);
        // whenComplete fires only once, so the permit is released once and the timer and channel
        // are cleaned up on success, failure, timeout or cancel alike.
        result.whenComplete((value,error)->{deadline.cancel(false);SLOTS.release();ChannelFuture pending=connect.get();
            if(pending!=null){if(!pending.isDone())pending.cancel(false);pending.channel().close();}});
        try{
            var bootstrap=new Bootstrap().group(Network.IO).channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS,400)
                .handler(new ChannelInitializer<SocketChannel>(){protected void initChannel(SocketChannel channel){
                    SslHandler tls=Network.TLS.newHandler(channel.alloc(),provider.host(),provider.port());
                    SSLParameters parameters=tls.engine().getSSLParameters();
                    // "HTTPS" endpoint identification checks the certificate against the host
                    // name, not the dialed IP.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");parameters.setServerNames(List.of(new SNIHostName(provider.host())));
                    tls.engine().setSSLParameters(parameters);tls.setHandshakeTimeoutMillis(700);
                    tls.handshakeFuture().addListener((var handshake)->{if(handshake.isSuccess())phase.set("HTTP");else result.completeExceptionally(handshake.cause());});
                    // The 65,535-byte aggregation limit matches the largest message
                    // DnsMessage.Reader accepts.
                    channel.pipeline().addLast(tls,new HttpClientCodec(),new HttpObjectAggregator(65_535),new SimpleChannelInboundHandler<FullHttpResponse>(){
                        protected void channelRead0(ChannelHandlerContext context,FullHttpResponse response){
                            if(response.status().code()!=200){result.completeExceptionally(new IOException("DOH_HTTP_"+response.status().code()));return;}
                            // Parameters after ';' and letter case are ignored, so
                            // "Application/DNS-Message; charset=x" is accepted.
                            String type=response.headers().get(HttpHeaderNames.CONTENT_TYPE,"").toLowerCase(Locale.ROOT).split(";",2)[0].trim();
                            if(!type.equals("application/dns-message")){result.completeExceptionally(new IOException("DOH_CONTENT_TYPE"));return;}
                            // The body is copied out because SimpleChannelInboundHandler releases
                            // the response after channelRead0 returns.
                            byte[] body=new byte[response.content().readableBytes()];response.content().getBytes(response.content().readerIndex(),body);result.complete(body);
                        }
                        public void exceptionCaught(ChannelHandlerContext context,Throwable error){result.completeExceptionally(error);context.close();}
                        // A close before any response fails with DOH_EOF; after completion it does
                        // nothing.
                        public void channelInactive(ChannelHandlerContext context){if(!result.isDone())result.completeExceptionally(new IOException("DOH_EOF"));}
                    });
                }});
            if(result.isDone())return result;
            // InetAddress.ofLiteral parses without name lookup and throws on a non-literal, which
            // is caught below; connect is stored so cleanup can close the channel.
            phase.set("TCP");ChannelFuture future=bootstrap.connect(new InetSocketAddress(InetAddress.ofLiteral(provider.ip()),provider.port()));connect.set(future);
            // Cleanup may have run before connect was stored, so the new channel is closed here.
            if(result.isDone()){future.cancel(false);future.channel().close();return result;}
            future.addListener((var connected)->{
                if(!connected.isSuccess()){result.completeExceptionally(connected.cause()==null?new IOException("DOH_CONNECT"):connected.cause());return;}
                // The request is written right after TCP connects; SslHandler holds it until the
                // handshake finishes, hence phase TLS.
                if(result.isDone()){future.channel().close();return;} phase.set("TLS");FullHttpRequest request=new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,HttpMethod.POST,"/dns-query",Unpooled.wrappedBuffer(query));
                // Connection: close limits each channel to one exchange.
                request.headers().set(HttpHeaderNames.HOST,provider.host()).set(HttpHeaderNames.CONTENT_TYPE,"application/dns-message")
                    .set(HttpHeaderNames.ACCEPT,"application/dns-message").set(HttpHeaderNames.CONTENT_LENGTH,query.length)
                    .set(HttpHeaderNames.USER_AGENT,"MeowLine/1.1.14").set(HttpHeaderNames.CONNECTION,HttpHeaderValues.CLOSE);
                future.channel().writeAndFlush(request).addListener(written->{if(!written.isSuccess())result.completeExceptionally(written.cause());});
            });
        }catch(RuntimeException|LinkageError error){result.completeExceptionally(error);}
        return result;
    }
    private DohTransport(){}
}
