// Stand-in for the part of Fabric Loader that applies the mods' mixins as classes load. The stand-in host applies
// only mixins without injectors (accessor interfaces, and mixin classes whose methods are merged in, followed by the
// config plugin's postApply) to the classes of one package that are not loaded yet; injector mixins are left out (tests
// call what they call).
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.FabricLoader;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class MixinApplier {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";

    /** Host side: applies the mixins that target classes of the anchor's package (before the game first uses them). */
    public static void apply(Class<?> anchor) {
        String pkg = anchor.getPackageName().replace('.', '/') + "/";
        Map<String, ClassNode> targets = new LinkedHashMap<>();
        try {
            for (String config : FabricLoader.getInstance().mixinConfigs()) {
                JsonObject json;
                try (var reader = new InputStreamReader(resource(config), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                Object plugin = null;
                for (String side : List.of("mixins", "client")) {
                    if (!json.has(side)) continue;
                    for (JsonElement name : json.getAsJsonArray(side)) {
                        ClassNode mixin = read(json.get("package").getAsString().replace('.', '/') + "/" + name.getAsString());
                        if (mixin.methods.stream().anyMatch(MixinApplier::injects)) continue;
                        for (String target : targets(mixin)) {
                            if (!target.startsWith(pkg) || target.indexOf('/', pkg.length()) >= 0) continue;
                            ClassNode node = targets.computeIfAbsent(target, MixinApplier::read);
                            merge(mixin, node);
                            if (plugin == null && json.has("plugin")) plugin = Class.forName(json.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
                            // The IMixinInfo argument is always null here, where Mixin passes the
                            // info of the applied mixin.
                            if (plugin != null) plugin.getClass().getMethod("postApply", String.class, ClassNode.class, String.class,
                                    Class.forName("org.spongepowered.asm.mixin.extensibility.IMixinInfo"))
                                    .invoke(plugin, target.replace('/', '.'), node, mixin.name.replace('/', '.'), null);
                        }
                    }
                }
            }
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(anchor, MethodHandles.lookup());
            for (ClassNode node : targets.values()) {
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
                    @Override
                    protected String getCommonSuperClass(String first, String second) {
                        // Every merge of frame types becomes Object, unlike ASM's default, which
                        // loads both classes and so would load targets before they are defined
                        // here.
                        return "java/lang/Object";
                    }
                };
                node.accept(writer);
                try {
                    lookup.defineClass(writer.toByteArray());
                } catch (LinkageError alreadyLoaded) {
                    // the game used the class before: it stays as it is
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("mixins of " + pkg + " not applied", e);
        }
    }

    private static boolean injects(MethodNode method) {
        return method.visibleAnnotations != null && method.visibleAnnotations.stream().anyMatch(a -> a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/"))
                || method.invisibleAnnotations != null && method.invisibleAnnotations.stream().anyMatch(a -> a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> targets(ClassNode mixin) {
        for (AnnotationNode annotation : mixin.invisibleAnnotations == null ? List.<AnnotationNode>of() : mixin.invisibleAnnotations) {
            if (!annotation.desc.equals(MIXIN)) continue;
            for (int i = 0; i < annotation.values.size(); i += 2) {
                List<Object> values = (List<Object>) annotation.values.get(i + 1);
                if (annotation.values.get(i).equals("value")) return values.stream().map(v -> ((Type) v).getInternalName()).toList();
                if (annotation.values.get(i).equals("targets")) return values.stream().map(v -> ((String) v).replace('.', '/')).toList();
            }
        }
        return List.of();
    }

    private static void merge(ClassNode mixin, ClassNode node) {
        if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
            node.interfaces.add(mixin.name);
            for (MethodNode method : mixin.methods) {
                AnnotationNode accessor = annotation(method.visibleAnnotations, ACCESSOR);
                if (accessor == null) continue;
                // The field name comes only from the annotation value, and every accessor becomes
                // a getter; Mixin also infers names from get or is prefixes and makes setters.
                FieldNode field = node.fields.stream().filter(f -> f.name.equals(accessor.values.get(1))).findFirst().orElseThrow();
                MethodNode getter = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                getter.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                getter.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, node.name, field.name, field.desc));
                getter.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
                node.methods.add(getter);
            }
            return;
        }
        node.interfaces.addAll(mixin.interfaces);
        for (FieldNode field : mixin.fields) if (annotation(field.visibleAnnotations, SHADOW) == null) node.fields.add(field);
        for (MethodNode method : mixin.methods) {
            if (method.name.startsWith("<") || (method.access & Opcodes.ACC_ABSTRACT) != 0) continue;
            for (var insn : method.instructions) {
                if (insn instanceof FieldInsnNode field && field.owner.equals(mixin.name)) field.owner = node.name;
                if (insn instanceof MethodInsnNode call && call.owner.equals(mixin.name)) call.owner = node.name;
            }
            node.methods.removeIf(m -> m.name.equals(method.name) && m.desc.equals(method.desc));
            node.methods.add(method);
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        return annotations == null ? null : annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static ClassNode read(String internalName) {
        try (InputStream in = resource(internalName + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, 0);
            return node;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(internalName, e);
        }
    }

    private static InputStream resource(String name) throws java.io.IOException {
        InputStream in = MixinApplier.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new java.io.FileNotFoundException(name);
        return in;
    }

    private MixinApplier() {
    }
}
