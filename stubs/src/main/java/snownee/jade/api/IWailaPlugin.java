// Stand-in for Jade's IWailaPlugin: a plug-in registers its client callbacks when Jade starts.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
