/*
 * Mixin config plugin that, after a mixin is applied to ServerPackManager$ServerPackData, rewrites
 * that class's meowline$active method in bytecode. It first checks the target class and that five
 * vanilla fields still exist with the expected descriptors, failing loading otherwise. The
 * method's body is then discarded and replaced by a chain of field reads and comparisons returning
 * 1 or 0. The other callbacks leave defaults: no refmap, no extra mixins, and every mixin applies.
 */
package cn.daldevel.line.mixin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class PackViewMixinPlugin implements IMixinConfigPlugin, Opcodes {
    /**
     * Internal name of the class whose fields are read and whose method is rewritten.
     */
    private static final String OWNER =
        "net/minecraft/client/resources/server/ServerPackManager$ServerPackData";
    /**
     * Prefix for nested types of ServerPackManager; appending an enum name gives, for example,
     * ServerPackManager$PackDownloadStatus.
     */
    private static final String OUTER =
        "net/minecraft/client/resources/server/ServerPackManager$";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
        String targetClassName,
        ClassNode target,
        String mixinClassName,
        IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
        String targetClassName,
        ClassNode target,
        String mixinClassName,
        IMixinInfo mixinInfo
    ) {
        // Any other target would receive reads of ServerPackData fields it does not have, so
        // loading fails here instead.
        if (!target.name.equals(OWNER)) {
            throw new IllegalStateException("Unexpected pack view target");
        }
        // Descriptors in JVM form: Z is boolean and L...; is an object type; Map.of has no fixed
        // iteration order, so when several fields are missing the one reported may vary.
        Map<String, String> fields = Map.of(
            "path", "Ljava/nio/file/Path;",
            "removalReason", "L" + OUTER + "RemovalReason;",
            "promptAccepted", "Z",
            "downloadStatus", "L" + OUTER + "PackDownloadStatus;",
            "activationStatus", "L" + OUTER + "ActivationStatus;"
        );
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            boolean found = target.fields.stream().anyMatch(
                field -> field.name.equals(entry.getKey())
                    && field.desc.equals(entry.getValue())
            );
            if (!found) {
                throw new IllegalStateException(
                    "Official pack field changed: " + entry.getKey()
                );
            }
        }

        // orElseThrow fails with NoSuchElementException if no method named meowline$active with
        // descriptor ()Z is present.
        MethodNode active = target.methods.stream()
            .filter(method -> method.name.equals("meowline$active")
                && method.desc.equals("()Z"))
            .findFirst()
            .orElseThrow();
        // The old body's try-catch ranges and local-variable entries refer to labels in the
        // discarded instructions, so they are cleared with it.
        active.instructions.clear();
        active.tryCatchBlocks.clear();
        if (active.localVariables != null) {
            active.localVariables.clear();
        }
        InsnList body = active.instructions;
        LabelNode unlisted = new LabelNode();

        // True only for a pack that has a path, is not being removed,
        // was accepted, finished downloading and is active.
        read(body, "path", fields.get("path"));
        // Each check jumps to unlisted on failure; for example a null path or a non-null
        // removalReason returns 0 before later fields are read.
        body.add(new JumpInsnNode(IFNULL, unlisted));
        read(body, "removalReason", fields.get("removalReason"));
        body.add(new JumpInsnNode(IFNONNULL, unlisted));

        read(body, "promptAccepted", "Z");
        body.add(new JumpInsnNode(IFEQ, unlisted));
        read(body, "downloadStatus", fields.get("downloadStatus"));
        body.add(new FieldInsnNode(
            GETSTATIC,
            OUTER + "PackDownloadStatus",
            "DONE",
            fields.get("downloadStatus")
        ));
        // Enum constants are compared by reference with IF_ACMPNE, as Java's == does.
        body.add(new JumpInsnNode(IF_ACMPNE, unlisted));
        read(body, "activationStatus", fields.get("activationStatus"));
        body.add(new FieldInsnNode(
            GETSTATIC,
            OUTER + "ActivationStatus",
            "ACTIVE",
            fields.get("activationStatus")
        ));
        body.add(new JumpInsnNode(IF_ACMPNE, unlisted));

        body.add(new InsnNode(ICONST_1));
        body.add(new InsnNode(IRETURN));
        body.add(unlisted);
        body.add(new InsnNode(ICONST_0));
        body.add(new InsnNode(IRETURN));
        // Two stack slots cover the two references compared by IF_ACMPNE; the single local is this
        // in slot 0.
        active.maxStack = 2;
        active.maxLocals = 1;
    }

    /**
     * Appends ALOAD 0 and GETFIELD, leaving this.field on the operand stack.
     */
    private static void read(
        InsnList body,
        String field,
        String descriptor
    ) {
        body.add(new VarInsnNode(ALOAD, 0));
        body.add(new FieldInsnNode(GETFIELD, OWNER, field, descriptor));
    }
}
