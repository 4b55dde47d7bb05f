/*
 * Lets code read the client's server-pack record through PackEntryView by shadowing its id, URL
 * and hash fields. The URL and hash come back as strings, and a null field gives null.
 * meowline$active has no working body here and throws IllegalStateException when called.
 */
package cn.daldevel.line.packmixin;

import cn.daldevel.line.PackEntryView;

import com.google.common.hash.HashCode;

import java.net.URL;
import java.util.UUID;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.client.resources.server.ServerPackManager$ServerPackData")
public abstract class MeowLinePackDataMixin implements PackEntryView {
    @Shadow @Final private UUID id;
    @Shadow @Final private URL url;
    @Shadow @Final private HashCode hash;

    @Override
    public UUID meowline$id() { return this.id; }

    @Override
    public String meowline$url() { return this.url == null ? null : this.url.toExternalForm(); }

    @Override
    public String meowline$hash() { return this.hash == null ? null : this.hash.toString(); }

    @Override
    public boolean meowline$active() { throw new IllegalStateException("Pack view predicate was not installed"); }
}
