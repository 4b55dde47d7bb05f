package com.renroren.mcvaddon;

import com.google.gson.JsonObject;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.phys.Vec3;

public final class MediaEngine {
    private static volatile BiConsumer<String, String> VISUAL_READY_LISTENER = (id,k)->{};

    private static final class ScreenState {
        final String id; volatile long lastSeen; volatile double x,y,z;
        volatile int width=1,height=1; volatile double visualWidth=1, visualHeight=1;
        volatile String facing="NORTH", planeRight = "WEST", shape="RECTANGLE";
        volatile int foldColumn=-1, foldDirection=0; volatile double curveDegrees;
        volatile boolean playing,paused,streamCache,occluded; volatile double time,fps; volatile String kind="logo",source="server",mediaKey=""; volatile long mediaSize;
        volatile long serverTime;
        volatile boolean addonEnabled=true;
        final SpatialAudio spatial = new SpatialAudio();
        volatile MediaSession root; volatile AudioOnly screenAudio;
        final ConcurrentHashMap<String, LayerState> layers=new ConcurrentHashMap<>();
        volatile Set<Integer> vanillaMapIds=Set.of();
        volatile String visualKey=""; volatile boolean visualReadyAcked; volatile long lastVisualReadyAt;
        volatile long viewEpoch=Long.MIN_VALUE, mediaGeneration;
        ScreenState(String id){this.id=id;}

        void update(JsonObject j, long now){
            AudioPacketClock.correct(this,j,now);
            VideoOnlyProtocol.screen(j);
            OnlineQualityMonitor.tick(this,j,now);
            HashSet<Integer> ids=new HashSet<>();
            if(j.has("mapIds")&&j.get("mapIds").isJsonArray()) for(var el:j.getAsJsonArray("mapIds")) try{ids.add(el.getAsInt());}catch(RuntimeException ignored){}
            vanillaMapIds=Set.copyOf(ids);
            long nextViewEpoch=(long)num(j,"viewEpoch",0);
            if(viewEpoch!=Long.MIN_VALUE&&viewEpoch!=nextViewEpoch){
                if(root!=null){root.close();root=null;}
                layers.values().forEach(l->{if(l.media!=null)l.media.close();});
                layers.clear();
                visualReadyAcked=false; lastVisualReadyAt=0;
                diag(id,"view_epoch_reset","from="+viewEpoch+" to="+nextViewEpoch+" target="+String.format(Locale.ROOT,"%.3f",num(j,"time",0)));
            }
            viewEpoch=nextViewEpoch;
            mediaGeneration=(long)num(j,"mediaGeneration",0);

            lastSeen=now; x=num(j,"x",x); y=num(j,"y",y); z=num(j,"z",z); width=Math.max(1,integer(j,"width",width)); height=Math.max(1,integer(j,"height",height)); visualWidth=Math.max(0.0078125,Math.min(width,num(j,"visualWidth",width))); visualHeight=Math.max(0.0078125,Math.min(height,num(j,"visualHeight",height))); facing=str(j,"facing",facing); planeRight=str(j,"planeRight",FrameGeometry.defaultRight(facing)); foldColumn=integer(j,"imageFoldColumn",-1); foldDirection=integer(j,"imageFoldDirection",0); curveDegrees=num(j,"curveDegrees",0); shape="RECTANGLE";
            playing=bool(j,"playing",playing); paused=bool(j,"paused",paused); time=num(j,"time",time); fps=num(j,"fps",fps); serverTime=(long)num(j,"serverTimeMs",now); kind=str(j,"kind",kind); source=str(j,"source",source); var previousAddonEnabled=addonEnabled; addonEnabled=bool(j,"addonEnabled",true); occluded=bool(j,"occluded",false); if(previousAddonEnabled!=addonEnabled){visualReadyAcked=false;lastVisualReadyAt=0;} mediaKey=str(j,"mediaKey",""); mediaSize=(long)num(j,"size",0); streamCache=bool(j,"streamCache",false); var nextVisualKey=str(j,"visualKey",""); if(!Objects.equals(visualKey,nextVisualKey)){ visualKey=nextVisualKey; visualReadyAcked=false; lastVisualReadyAt=0; } visualReadyAcked=bool(j,"visualReady",false);
            spatial.update(num(j,"cx",x),num(j,"cy",y),num(j,"cz",z),num(j,"audioRange",32),1.0);

            var videoNetwork=UrlPlaybackOptions.from(j,false);
            var audioNetwork=UrlPlaybackOptions.from(j,true);
            if(videoNetwork.online()&&!videoNetwork.cacheable()){ mediaSize=0; streamCache=false; }

            if(!addonEnabled){
                if(root!=null){root.close();root=null;}
                layers.values().forEach(l->{if(l.media!=null)l.media.close();});
                layers.clear();
                var au=str(j,"audioUrl",str(j,"url",""));
                if(!au.isBlank()){
                    if(screenAudio==null)screenAudio=new AudioOnly("screen-audio-"+id,spatial);
                    boolean sameAudioSource=au.equals(screenAudio.source);
                    String audioKey=mediaKey;
                    long audioSize=mediaSize;
                    if(sameAudioSource){
                        if((audioKey==null||audioKey.isBlank())&&screenAudio.mediaKey!=null&&!screenAudio.mediaKey.isBlank())audioKey=screenAudio.mediaKey;
                        if(audioSize<=0&&screenAudio.mediaSize>0)audioSize=screenAudio.mediaSize;
                    }
                    screenAudio.mediaKey=audioKey==null?"":audioKey; screenAudio.mediaSize=Math.max(0,audioSize);
                    screenAudio.network=audioNetwork; screenAudio.sharedClock=null;
                    // snapshot the playback state before the live options are applied
                    AudioOnly audio=screenAudio; boolean playingNow=playing, pausedNow=paused; double timeNow=time;
                    LivePlayback.audioOptions(this,screenAudio,j);
                    BackgroundAudio.update(audio,au,playingNow,pausedNow,timeNow,now,this);
                } else if(screenAudio!=null){screenAudio.close();screenAudio=null;}
                return;
            }

            var url=str(j,"url","");
            var hasLayers=j.has("layers")&&!j.getAsJsonArray("layers").isEmpty();
            if((hasLayers&&!"video".equals(kind))||url.isBlank()){if(root!=null){root.close();root=null;}}
            else{
                if(root==null||!root.source.equals(url)||!root.mediaKey.equals(mediaKey)||!root.network.equals(videoNetwork)||root.retryDue(now)){if(root!=null)root.close();root=new MediaSession("screen-"+id,url,kind,shape,0,0,width,height,width,height,spatial,id,mediaKey,mediaSize,streamCache,true);}
                root.network=videoNetwork;
                root.requiredBufferSeconds=num(j,"prebufferSeconds",0.35);
                // snapshot the playback state before the live options are applied
                MediaSession session=root; boolean playingNow=playing, pausedNow=paused; double timeNow=time; long serverTimeNow=serverTime;
                LivePlayback.videoOptions(root,j);
                session.sync(playingNow,pausedNow,timeNow,serverTimeNow);
                root.retryReady(now,bool(j,"videoReady",false));
            }

            var audioSource=str(j,"audioUrl",str(j,"url",""));
            if("video".equals(kind)&&!audioSource.isBlank()){
                if(screenAudio==null)screenAudio=new AudioOnly("screen-audio-"+id,spatial);
                screenAudio.mediaKey=mediaKey;
                screenAudio.mediaSize=mediaSize;
                screenAudio.network=audioNetwork;
                screenAudio.sharedClock=()->{MediaSession media=root;return media==null?Double.NaN:media.videoPresentationTime();};
                screenAudio.prebufferSeconds=num(j,"prebufferSeconds",0.35);
                var avReady=root!=null&&root.visualReady()&&root.bufferComplete;
                var localBuffering=root!=null&&root.localBuffering();
                // snapshot the playback state before the live options are applied
                AudioOnly audio=screenAudio; boolean playNow=playing&&avReady&&!localBuffering, pauseNow=paused||!avReady||localBuffering; double timeNow=time;
                LivePlayback.audioOptions(this,screenAudio,j);
                BackgroundAudio.update(audio,audioSource,playNow,pauseNow,timeNow,now,this);
            }else if(screenAudio!=null){screenAudio.close();screenAudio=null;}

            HashSet<String> live=new HashSet<>(); int layerOrder=0;
            if(hasLayers) for(var e:j.getAsJsonArray("layers")){var q=e.getAsJsonObject(); String lid=str(q,"id",""); if(lid.isEmpty())continue; live.add(lid); var l=layers.computeIfAbsent(lid,k->new LayerState()); l.order=++layerOrder; l.offCol=integer(q,"offsetCol",0); l.offBottom=integer(q,"offsetBottom",0); l.w=Math.max(1,integer(q,"width",1)); l.h=Math.max(1,integer(q,"height",1)); l.zoomStep=integer(q,"zoomStep",0); l.shiftPx=integer(q,"shiftPx",0); l.shiftY=integer(q,"shiftY",0); l.active=bool(q,"active",false); l.playing=bool(q,"playing",false); l.paused=bool(q,"paused",false);
                String u=str(q,"url",""); String k=bool(q,"gif",false)?"gif":"image"; String layerKey=str(q,"mediaKey",""); long layerSize=(long)num(q,"size",0); boolean layerStream=bool(q,"streamCache",false); var layerNetwork=UrlPlaybackOptions.from(q,false);
                if(l.media==null||!l.media.source.equals(u)||!l.media.mediaKey.equals(layerKey)||!l.media.network.equals(layerNetwork)){if(l.media!=null)l.media.close(); l.media=new MediaSession("layer-"+lid,u,k,shape,l.offCol,l.offBottom,l.w,l.h,width,height,null,"",layerKey,layerSize,layerStream,false);} l.media.network=layerNetwork; l.media.canvasLayer=true;
                l.media.layoutZoomStep=l.zoomStep;
                l.media.layoutShiftPx=l.shiftPx;
                l.media.layoutShiftY=l.shiftY;
                l.media.sync("gif".equals(k)&&l.active&&l.playing,"gif".equals(k)&&l.active&&l.paused,time,serverTime);
            }
            layers.entrySet().removeIf(e->{if(live.contains(e.getKey()))return false; if(e.getValue().media!=null)e.getValue().media.close(); return true;});
            maybeVisualReady(now);
        }

        boolean visualReady(){if(!addonEnabled) return false; MediaSession r=root; if(r!=null&&!r.source.isBlank()) return r.visualReady(); for(var l:layers.values()){MediaSession m=l.media; if(m!=null&&!m.source.isBlank()&&m.visualReady()) return true;} return false;}
        private static boolean selectedOriginalGif(MediaSession m){return m!=null&&"gif".equals(m.kind)&&!m.closed.get()&&m.failedAt==0&&!m.source.isBlank()&&!m.mediaKey.isBlank();}
        boolean takeoverReady(){MediaSession r=root;if(VideoMapOwnership.suppress(addonEnabled,"video".equals(kind),r!=null&&!r.closed.get()&&!r.mediaKey.isBlank(),visualReady()))return true;if(!addonEnabled)return false;if(selectedOriginalGif(r))return true;for(LayerState layer:layers.values())if(selectedOriginalGif(layer.media))return true;return false;}
        void maybeVisualReady(long now){ if(!addonEnabled||visualReadyAcked||visualKey.isBlank()||!visualReady()||now-lastVisualReadyAt<500)return; lastVisualReadyAt=now; diag(id,"visual_ready","key="+(visualKey.length()>12?visualKey.substring(0,12):visualKey)); try{VISUAL_READY_LISTENER.accept(id,visualKey);}catch(Throwable ignored){}}
        void ackVisualReady(String key){ if(!visualKey.isBlank()&&visualKey.equals(key)) visualReadyAcked=true; }
        void submit(Vec3 cam,SubmitNodeCollector out){ maybeVisualReady(System.currentTimeMillis()); if(occluded)return; MediaSession r=root; if(r!=null){double vw=Math.max(0.0078125,Math.min(width,visualWidth)), vh=Math.max(0.0078125,Math.min(height,visualHeight)); submitMedia(r,cam,out,x,y,z,facing,planeRight,width,height,(width-vw)*.5,(height-vh)*.5,vw,vh,0,foldColumn,foldDirection,curveDegrees);} for(LayerState l:layers.values().stream().sorted(Comparator.comparingInt(v->v.order)).toList()) if(l.media!=null)submitMedia(l.media,cam,out,x,y,z,facing,planeRight,width,height,l.offCol,l.offBottom,l.w,l.h,l.order,foldColumn,foldDirection,curveDegrees); }
        void removeRoot(){MediaSession r=root;root=null;if(r!=null)r.close();AudioOnly a=screenAudio;screenAudio=null;if(a!=null)a.close();}
        void removeLayer(String layerId){LayerState l=layers.remove(layerId);if(l!=null&&l.media!=null)l.media.close();}
        void recoverAfterRenderStall(long gap){
            MediaSession r=root; if(r!=null) r.recoverAfterRenderStall(gap);
            for(LayerState l:layers.values()){ MediaSession m=l.media; if(m!=null) m.recoverAfterRenderStall(gap); }
        }
        void close(){removeRoot();layers.values().forEach(l->{if(l.media!=null)l.media.close();});layers.clear();}
    }
    private static final class LayerState{int offCol,offBottom,w,h,zoomStep,shiftPx,shiftY,order;boolean active,playing,paused;MediaSession media;}
}
