// Stand-in for Jade's IWailaClientRegistration: where plug-ins add their callbacks and build accessors.
package snownee.jade.api;

import snownee.jade.api.callback.JadeItemModNameCallback;
import snownee.jade.api.callback.JadeRayTraceCallback;
import snownee.jade.api.callback.JadeTooltipCollectedCallback;

public interface IWailaClientRegistration {
    void addRayTraceCallback(int priority, JadeRayTraceCallback callback);

    void addItemModNameCallback(int priority, JadeItemModNameCallback callback);

    void addTooltipCollectedCallback(int priority, JadeTooltipCollectedCallback callback);

    BlockAccessor.Builder blockAccessor();
}
