// Stand-in for Jade's RequestBlockPacket: asks Jade's server side for a block's data.
package snownee.jade.network;

import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import snownee.jade.impl.BlockAccessorImpl;

public record RequestBlockPacket(BlockAccessorImpl.SyncData data, List<Identifier> dataProviders) implements CustomPacketPayload {
    public static final Type<RequestBlockPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("jade", "request_block"));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
