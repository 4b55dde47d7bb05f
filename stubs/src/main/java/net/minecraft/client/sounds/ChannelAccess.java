// Stand-in for Minecraft's ChannelAccess: channels made on the sound thread and used through handles.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ChannelAccess {
    private final Set<ChannelHandle> channels = ConcurrentHashMap.newKeySet();
    private final Library library;
    private final SoundEngineExecutor executor;

    public ChannelAccess(Library library, SoundEngineExecutor executor) {
        this.library = library;
        this.executor = executor;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        CompletableFuture<ChannelHandle> result = new CompletableFuture<>();
        executor.execute(() -> {
            Channel channel = library.acquireChannel(pool);
            ChannelHandle handle = channel == null ? null : new ChannelHandle(channel);
            if (handle != null) channels.add(handle);
            result.complete(handle);
        });
        return result;
    }

    public void clear() {
        executor.execute(() -> {
            channels.forEach(ChannelHandle::release);
            channels.clear();
        });
    }

    public class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public boolean isStopped() {
            return stopped;
        }

        public void execute(Consumer<Channel> task) {
            executor.execute(() -> {
                if (channel != null) task.accept(channel);
            });
        }

        public void release() {
            stopped = true;
            if (channel != null) library.releaseChannel(channel);
            channel = null;
        }
    }
}
