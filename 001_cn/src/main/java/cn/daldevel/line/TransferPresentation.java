package cn.daldevel.line;

final class TransferPresentation {
    private TransferPresentation() {}

    static boolean replace(boolean automaticTransfer, boolean clientStarted,
                           String currentReason) {
        return automaticTransfer && clientStarted
            && "disconnect.transfer".equals(currentReason);
    }
}
