package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaEngine{
private static final Logger LOGGER=LoggerFactory.getLogger("MCV-Addon");
private static final ConcurrentHashMap<String,ScreenState> SCREENS=new ConcurrentHashMap<>();
private static final boolean DESKTOP_HW_DECODE=!MediaEngine.MOBILE_RUNTIME&&!"false".equalsIgnoreCase(System.getProperty("mcv.addon.hwdecode","true"));
private static final Set<String> BAD_HW_DECODERS=ConcurrentHashMap.newKeySet();
private static volatile String GPU_VENDOR_HINT="";
private static final AtomicBoolean GPU_VENDOR_LOGGED=new AtomicBoolean();
private static final Object HW_PROBE_LOCK=new Object();

// Builds a diagnostic snapshot of at most 8 active video sessions.
public static JsonArray mediaDiagnostics(long now){
JsonArray out=new JsonArray();
for(ScreenState s:SCREENS.values()){
MediaSession m=s.root;
if(out.size()>=8)break;
if(m!=null&&!m.closed.get()&&"video".equals(m.kind)&&!m.mediaKey.isBlank()){
JsonObject j=new JsonObject();
j.addProperty("screen",s.id);
j.addProperty("key",m.mediaKey);
j.addProperty("session",m.textureKey);
j.addProperty("source",m.network.online()?"url":"server");
j.addProperty("online",m.network.online());
j.addProperty("occluded",s.occluded);
j.addProperty("viewEpoch",s.viewEpoch);
j.addProperty("generation",s.mediaGeneration);
j.addProperty("seekRevision",m.seekRevision);
j.addProperty("durationMs",diagMillis(m.durationSeconds));
j.addProperty("targetMs",diagMillis(m.targetTime()));
j.addProperty("playing",m.wantedPlaying);
j.addProperty("paused",m.wantedPaused);
j.addProperty("buffering",m.localBuffering);
j.addProperty("pausedCatchup",m.pausedCatchupActive);
j.addProperty("textureReady",m.visualReady());
j.addProperty("frameRevisionMatches",m.uploadedRevision==m.seekRevision);
j.addProperty("uploadMs",diagMillis(m.uploadedPts));
j.addProperty("displayedMs",diagMillis(m.submittedPts));
j.addProperty("uploadAgeMs",diagAge(now,m.lastUploadAtMs));
j.addProperty("renderAgeMs",diagAge(now,m.lastGeometryAtMs));
j.addProperty("frameAgeMs",diagAge(now,m.lastFrameChangeMs));
j.addProperty("decodeAgeMs",diagAge(now,m.lastDecodedAtMs));
j.addProperty("controlAgeMs",diagAge(now,m.serverSyncAt));
j.addProperty("serverEchoMs",s.serverTime);
j.addProperty("decodedFrames",m.decodedFrames.get());
j.addProperty("uploadedFrames",m.diagnosticUploadedFrames.get());
j.addProperty("displayedFrames",m.submittedFrames.get());
j.addProperty("grabMs",m.lastGrabMs);
j.addProperty("uploadCostUs",m.lastUploadCostUs);
j.addProperty("pendingUpload",m.pendingUpload.get()!=null);
j.addProperty("decoder",m.activeDecoder);
j.addProperty("hardwareDecode",m.hardwareDecode);
j.addProperty("sourceFps",Double.isFinite(m.diagnosticSourceFps)?m.diagnosticSourceFps:0.0);
j.addProperty("pixelWidth",m.sourcePixelW);
j.addProperty("pixelHeight",m.sourcePixelH);
RollingVideoBuffer q=m.diagnosticQueue;
double tail=q==null?Double.NaN:q.tailSeconds();
j.addProperty("decodedAheadMs",Double.isFinite(tail)?Math.max(0L,diagMillis(tail-m.targetTime())):0L);
// Rates are measured since the previous diagnostics call; -1 on the first sample.
long sample=m.lastDiagnosticAt==0L?0L:Math.max(1L,now-m.lastDiagnosticAt);
long frames=m.submittedFrames.get();
long renders=m.geometrySubmissions.get();
j.addProperty("frameFps",sample==0L?-1L:Math.min(1000L,Math.max(0L,Math.round((frames-m.lastDiagnosticFrames)*1000.0/sample))));
j.addProperty("renderFps",sample==0L?-1L:Math.min(1000L,Math.max(0L,Math.round((renders-m.lastDiagnosticRenders)*1000.0/sample))));
m.lastDiagnosticAt=now;
m.lastDiagnosticFrames=frames;
m.lastDiagnosticRenders=renders;
AudioOnly a=s.screenAudio;
MinecraftPcmSink sink=a==null?null:a.liveSink;
j.addProperty("audioPresent",a!=null);
j.addProperty("audioSameContainer",a!=null&&Objects.equals(a.source,m.source));
j.addProperty("audioPaused",a==null||!a.playing||a.paused||sink==null||sink.paused);
j.addProperty("audioOutputEstimated",true);
j.addProperty("audioOutputMs",sink==null?-1L:diagMillis(sink.lastOutputPtsSeconds));
j.addProperty("audioOutputAgeMs",sink==null?-1L:diagAge(now,sink.lastOutputObservedAt));
j.addProperty("audioPcmStartMs",sink==null?-1L:diagMillis(sink.timeline.headSeconds()));
j.addProperty("audioPcmEndMs",sink==null?-1L:diagMillis(sink.tailSeconds()));
j.addProperty("audioPcmBytes",sink==null?0:sink.timeline.queuedBytes());
j.addProperty("audioSilenceFrames",sink==null?0L:sink.timeline.silenceFrames());
j.addProperty("audioDroppedFrames",sink==null?0L:sink.timeline.droppedFrames());
j.addProperty("audioGrabMs",a==null?0L:a.lastGrabMs);
out.add(j);
}
}
return LivePlayback.enrich(out,SCREENS);
}

private static long diagMillis(double seconds){
return Double.isFinite(seconds)&&seconds>=0.0?Math.round(seconds*1000.0):-1L;
}

// Age in ms, clamped to one week; -1 when never set.
private static long diagAge(long now,long at){
return at<=0L?-1L:Math.max(0L,Math.min(604800000L,now-at));
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size){
return openGrabber(source,key,size,UrlPlaybackOptions.NONE);
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network){
return openGrabber(source,key,size,network,null,false);
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network,String decoder){
return openGrabber(source,key,size,network,decoder,false);
}

private static FFmpegFrameGrabber openGrabber(String source,String key,long size,UrlPlaybackOptions network,String decoder,boolean rgbaVideo){
try{
if(LivePlayback.isLiveSource(source))return LivePlayback.openLive(source,network);
boolean byteCache=(!network.online()||network.cacheable())&&size>0L&&key!=null&&!key.isBlank()&&(source.startsWith("http://")||source.startsWith("https://"));
if(!byteCache&&source!=null&&(source.startsWith("http://")||source.startsWith("https://"))&&!OnlineVodFrameGrabber.allowsDirectAudio(source,network.online(),network.cacheable()))
throw new IllegalStateException("Mod media requires UDP range; direct TCP media is disabled");
FFmpegFrameGrabber g=byteCache
?new OnlineVodFrameGrabber(McvAddonClient.openMediaStream(key,source,size,network.headers(),network.online()),(int)Math.min(2147483647L,size))
:new OnlineVodFrameGrabber(source);
g.setOption("rw_timeout","8000000");
g.setOption("probesize","1048576");
g.setOption("analyzeduration","1000000");
if(decoder!=null&&!decoder.isBlank())g.setVideoCodecName(decoder);
if(rgbaVideo)g.setPixelFormat(26);
g.setSampleMode(FrameGrabber.SampleMode.SHORT);
g.setSampleFormat(1);
network.apply(g,source);
return g;
}catch(Throwable thrown){
throw rethrow$(thrown);
}
}

private record StartedVideoGrabber(FFmpegFrameGrabber grabber,String decoder,boolean hardware){}

// Probes the codec, then tries each hardware decoder candidate (verified by decoding one frame) before falling back to software.
private static StartedVideoGrabber startVideoGrabber(String source,String key,long size,UrlPlaybackOptions network,String screenId,boolean rgbaVideo)throws Exception{
FFmpegFrameGrabber probe=openGrabber(source,key,size,network,null,rgbaVideo);
probe.start();
probe=Dav1dFrameGrabber.wrap(probe);
String codec=probe.getVideoCodecName()==null?"":probe.getVideoCodecName().toLowerCase(Locale.ROOT);
if(!DESKTOP_HW_DECODE)return new StartedVideoGrabber(probe,codec,false);
List<String> candidates=hardwareDecoders(codec);
if(candidates.isEmpty())return new StartedVideoGrabber(probe,codec,false);
diag(screenId,"hw_candidates","codec="+codec+" gpu="+(GPU_VENDOR_HINT.isBlank()?"unknown":GPU_VENDOR_HINT)+" online="+network.online()+" candidates="+String.join(",",candidates));
try{probe.close();}catch(Throwable ignored){}
Throwable last=null;
synchronized(HW_PROBE_LOCK){
for(String decoder:candidates){
if(BAD_HW_DECODERS.contains(decoder))continue;
try{
if(avcodec.avcodec_find_decoder_by_name(decoder)==null)continue;
}catch(Throwable ignored){
continue;
}
FFmpegFrameGrabber hw=openGrabber(source,key,size,network,decoder,rgbaVideo);
try{
hw.start();
MediaReadScope.beginProbe(8388608L,1500L);
Frame frame=hw.grabImage();
MediaReadScope.check();
MediaReadScope.endProbe();
Frame proof=frame;
if(proof==null)throw new IllegalStateException("hardware decoder produced no frame");
try{proof.close();}catch(Throwable ignored){}
try{hw.close();}catch(Throwable ignored){}
FFmpegFrameGrabber verified=openGrabber(source,key,size,network,decoder,rgbaVideo);
verified.start();
diag(screenId,"hw_decode","decoder="+decoder+" verified=frame");
return new StartedVideoGrabber(verified,decoder,true);
}catch(Throwable ex){
last=ex;
MediaReadScope.endProbe();
banHardwareDecoder(decoder,screenId,ex);
diag(screenId,"hw_probe_failed","decoder="+decoder+" cause="+errorDetail(ex)+" banned=true");
try{hw.close();}catch(Throwable ignored){}
}
}
}
if(last!=null)diag(screenId,"hw_fallback",last.getClass().getSimpleName());
FFmpegFrameGrabber sw=openGrabber(source,key,size,network,null,rgbaVideo);
sw.start();
return new StartedVideoGrabber(sw,codec,false);
}

private static void captureGpuVendorOnRenderThread(){
if(!GPU_VENDOR_HINT.isBlank())return;
String hint=detectGpuVendorWithoutGraphicsApi();
if(!hint.isBlank()){
GPU_VENDOR_HINT=hint;
if(GPU_VENDOR_LOGGED.compareAndSet(false,true))LOGGER.info("[MCV-Addon] GPU vendor detected: {} source=system",hint);
}
}

// Reads PCI vendor ids of DRM cards from sysfs (Linux only).
private static String detectGpuVendorWithoutGraphicsApi(){
String os=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
if(!os.contains("linux"))return "";
boolean nvidia=false;
boolean intel=false;
boolean amd=false;
try(Stream<Path> cards=Files.list(Path.of("/sys/class/drm"))){
for(Path card:cards.filter(p->p.getFileName().toString().matches("card[0-9]+")).toList()){
Path vendor=card.resolve("device/vendor");
if(!Files.isRegularFile(vendor))continue;
String id=Files.readString(vendor).trim().toLowerCase(Locale.ROOT);
if("0x10de".equals(id)){nvidia=true;continue;}
if("0x8086".equals(id)){intel=true;continue;}
if(!"0x1002".equals(id)&&!"0x1022".equals(id))continue;
amd=true;
}
}catch(Throwable ignored){}
StringBuilder out=new StringBuilder();
if(nvidia)out.append("nvidia ");
if(intel)out.append("intel ");
if(amd)out.append("amd ");
return out.toString().trim();
}

private static List<String> hardwareDecoders(String codec){
if(codec.contains("av1"))return List.of();
String base;
if(!codec.contains("264")&&!codec.contains("avc")){
if(!codec.contains("hevc")&&!codec.contains("265")){
if(codec.contains("vp9")){
base="vp9";
}else if(codec.contains("av1")){
base="av1";
}else{
if(!codec.contains("mpeg2"))return List.of();
base="mpeg2";
}
}else{
base="hevc";
}
}else{
base="h264";
}
String os=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
if(!os.contains("win")&&!os.contains("linux"))return List.of();
String gpu=GPU_VENDOR_HINT;
if(gpu==null||gpu.isBlank()){
gpu=detectGpuVendorWithoutGraphicsApi();
if(!gpu.isBlank())GPU_VENDOR_HINT=gpu;
}
ArrayList<String> out=new ArrayList<>(2);
if(gpu.contains("nvidia"))out.add(base+"_cuvid");
if(gpu.contains("intel"))out.add(base+"_qsv");
if(out.isEmpty()&&!gpu.contains("amd")){
out.add(base+"_cuvid");
out.add(base+"_qsv");
}
out.removeIf(BAD_HW_DECODERS::contains);
return out;
}

private static void banHardwareDecoder(String decoder,String screenId,Throwable cause){
if(decoder!=null&&!decoder.isBlank()){
if(BAD_HW_DECODERS.add(decoder))diag(screenId,"hw_banned","decoder="+decoder+" cause="+(cause==null?"unknown":cause.getClass().getSimpleName()));
return;
}
}

private static boolean isFatalHardwareDecoderFailure(Throwable ex){
if(ex==null)return false;
String m=String.valueOf(ex.getMessage()).toLowerCase(Locale.ROOT);
return m.contains("hardware decoder produced no frame")||m.contains("avcodec_open2")||m.contains("could not open codec")||m.contains("no device")||m.contains("unsupported device")||m.contains("device failed")||m.contains("hwaccel initialisation returned error");
}

private static String errorDetail(Throwable ex){
if(ex==null)return "unknown";
String m=ex.getMessage();
return ex.getClass().getSimpleName()+(m!=null&&!m.isBlank()?":"+m.replace('\n',' ').replace('\r',' '):"");
}

private static boolean isRecoverableHardwareStreamFailure(Throwable ex){
if(ex instanceof IllegalStateException)return true;
String m=String.valueOf(ex==null?"":ex.getMessage()).toLowerCase(Locale.ROOT);
return m.contains("timestamp")||m.contains("frame")||m.contains("eof")||m.contains("buffer")||m.contains("temporar")||m.contains("resource temporarily unavailable");
}

private static final ConcurrentHashMap<String,SoftReference<BufferedImage>> STATIC_IMAGE_CACHE=new ConcurrentHashMap<>();
private static final ConcurrentHashMap<String,Object> STATIC_IMAGE_LOCKS=new ConcurrentHashMap<>();

// Loads a still image once per key; results are softly cached and loads are serialized per key.
private static BufferedImage loadStaticImageOnce(String source,String mediaKey,long mediaSize)throws Exception{
if(mediaKey!=null&&!mediaKey.isBlank())McvAddonClient.touchMediaAccess(mediaKey);
String cacheKey=mediaKey!=null&&!mediaKey.isBlank()?mediaKey:source==null?"":"url:"+source;
SoftReference<BufferedImage> ref=STATIC_IMAGE_CACHE.get(cacheKey);
BufferedImage cached=ref==null?null:ref.get();
if(cached!=null)return cached;
Object lock=STATIC_IMAGE_LOCKS.computeIfAbsent(cacheKey,k->new Object());
synchronized(lock){
ref=STATIC_IMAGE_CACHE.get(cacheKey);
cached=ref==null?null:ref.get();
if(cached!=null)return cached;
BufferedImage image;
if(source!=null&&(source.startsWith("http://")||source.startsWith("https://"))){
if(mediaSize<=0L||mediaKey==null||mediaKey.isBlank())throw new IOException("Mod image requires UDP metadata; direct TCP media is disabled");
try(InputStream in=McvAddonClient.openMediaStream(mediaKey,source,mediaSize)){
image=ImageIO.read(in);
}
}else{
image=ImageIO.read(new File(source));
}
if(image==null)throw new IllegalStateException("image decoder returned no image");
image=limitTextureImage(image);
STATIC_IMAGE_CACHE.put(cacheKey,new SoftReference<>(image));
if(STATIC_IMAGE_CACHE.size()>32)STATIC_IMAGE_CACHE.entrySet().removeIf(e->e.getValue().get()==null);
return image;
}
}
}
