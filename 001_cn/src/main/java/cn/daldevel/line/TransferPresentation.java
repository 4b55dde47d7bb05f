/*
 * True only for an automatic transfer in progress whose current disconnect reason is the transfer
 * key.
 */
package cn.daldevel.line;

final class TransferPresentation {
    private TransferPresentation() {}

    static boolean replace(boolean automaticTransfer, boolean transferring,
                           String currentReason) {
        return automaticTransfer && transferring
            && "disconnect.transfer".equals(currentReason);
    }
}
