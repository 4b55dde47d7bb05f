// Stand-in for Minecraft's ClientConfigurationPacketListenerImpl: the configuration-phase listener of a connection.
// In the game Mixin adds the mods' accessor interfaces to ClientCommonPacketListenerImpl; the stand-in host hands out
// the listener through a proxy that carries those accessors (the @Accessor interfaces the mixin configs list).
package net.minecraft.client.multiplayer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl implements ClientConfigurationPacketListener {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData) {
        super(minecraft, connection, serverData);
    }

    /**
     * Does nothing here, unlike the game, which leaves the server and shows why.
     */
    @Override
    public void onDisconnect(DisconnectionDetails details) {
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    /** Host side: the connection enters the configuration phase; returns its listener, as the mods see it. */
    public static ClientConfigurationPacketListener start(Minecraft minecraft, Connection connection, ServerData serverData) {
        ClientConfigurationPacketListenerImpl listener = new ClientConfigurationPacketListenerImpl(minecraft, connection, serverData);
        List<Class<?>> faces = new ArrayList<>(List.of(ClientConfigurationPacketListener.class));
        Map<Method, Field> fields = new HashMap<>();
        for (String name : FabricLoader.getInstance().mixinClasses()) {
            try {
                Class<?> mixin = Class.forName(name, false, ClientConfigurationPacketListenerImpl.class.getClassLoader());
                Map<Method, Field> found = new HashMap<>();
                for (Method method : mixin.getDeclaredMethods()) {
                    Field field = accessed(method);
                    if (field != null) found.put(method, field);
                }
                if (mixin.isInterface() && !found.isEmpty() && found.size() == mixin.getDeclaredMethods().length) {
                    faces.add(mixin);
                    fields.putAll(found);
                }
            } catch (ReflectiveOperationException | LinkageError notHere) {
                // a mixin of another target or side
            }
        }
        ClientConfigurationPacketListener view = (ClientConfigurationPacketListener) Proxy.newProxyInstance(
                ClientConfigurationPacketListenerImpl.class.getClassLoader(), faces.toArray(Class<?>[]::new), (proxy, method, args) -> {
                    Field field = fields.get(method);
                    if (field != null) return field.get(listener);
                    if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                        // Equality is by proxy identity, so the view never equals the listener
                        // behind it.
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        default -> "ClientConfigurationPacketListener@" + Integer.toHexString(System.identityHashCode(proxy));
                    };
                    return method.invoke(listener, args);
                });
        connection.setListener(view);
        return view;
    }

    private static Field accessed(Method method) throws ReflectiveOperationException {
        for (Annotation annotation : method.getAnnotations()) {
            if (!annotation.annotationType().getName().equals("org.spongepowered.asm.mixin.gen.Accessor")) continue;
            String name = (String) annotation.annotationType().getMethod("value").invoke(annotation);
            for (Class<?> type = ClientConfigurationPacketListenerImpl.class; type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name) && method.getParameterCount() == 0 && method.getReturnType().isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        return field;
                    }
                }
            }
        }
        return null;
    }
}
