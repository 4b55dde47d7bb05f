/*
 * Finds the client payload sender by class name on every call, so this code runs whether or not
 * that class is present. canSend reports absence as false, and send drops null payloads and
 * ignores failures.
 */
package cn.daldevel.line;

/// 通过反射调用 Fabric 客户端发送载荷，使其保持为软依赖。
final class LineTransport {
    private LineTransport() {}

    static boolean canSend() {
        return invokeCanSend("cn.daldevel.line.FabricLineClient");
    }

    static void send(byte[] payload) {
        if (payload == null) {
            return;
        }
        invokeSend("cn.daldevel.line.FabricLineClient", payload);
    }

    private static boolean invokeCanSend(String className) {
        try {
            // A missing class or method, or any other reflective or linkage failure, reads as not
            // able to send.
            return (Boolean) Class.forName(className).getMethod("canSend").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    private static boolean invokeSend(String className, byte[] payload) {
        try {
            Class.forName(className).getMethod("send", byte[].class).invoke(null, new Object[]{payload});
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }
}
