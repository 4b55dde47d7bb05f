package com.renroren.mcvaddon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

/** The rules the media runtime's start and reads rest on. */
class MediaRuntimeRulesTest {
    @Test
    void theRuntimeTakesOnlyThisPlatformsNativesAndRefusesAPlatformItDoesNotCarry() throws Exception {
        Path cache = Files.createDirectories(Path.of("rules-cache"));
        List<String> arm = DependencyStore.prepare(cache, "linux-arm64", message -> {}).stream()
                .map(p -> p.getFileName().toString()).toList();
        assertTrue(arm.stream().anyMatch(n -> n.startsWith("ffmpeg-") && n.endsWith("-linux-arm64.jar")), arm.toString());
        assertTrue(arm.stream().anyMatch(n -> n.startsWith("javacv-")), arm.toString());
        assertTrue(arm.stream().noneMatch(n -> n.contains("x86_64")), arm.toString());
        assertThrows(IOException.class, () -> DependencyStore.prepare(cache, "windows-x86_64", message -> {}));
        assertThrows(IOException.class, () -> FabricRuntimeArtifact.extract("forge", "26.3", cache));
        assertTrue(Files.size(FabricRuntimeArtifact.extract("fabric", "26.3", cache)) > 0);
    }

    @Test
    void aClosedSessionsReadStopsAndAWaitEndsAtItsDeadline() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        MediaReadScope.enter(closed);
        try {
            MediaReadScope.check();
            assertThrows(TimeoutException.class, () -> MediaReadScope.await(new CompletableFuture<>(), 60, TimeUnit.MILLISECONDS));
            closed.set(true);
            assertTrue(MediaReadScope.cancellation().getAsBoolean());
            assertThrows(InterruptedIOException.class, MediaReadScope::check);
            assertThrows(InterruptedIOException.class, () -> MediaReadScope.await(new CompletableFuture<>(), 5, TimeUnit.SECONDS));
        } finally {
            MediaReadScope.leave();
        }
        MediaReadScope.check();
    }
}
