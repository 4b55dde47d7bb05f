// Stand-in for Jade's IWailaConfig: the player's Jade settings that plug-ins read.
package snownee.jade.api.config;

public interface IWailaConfig {
    static IWailaConfig get() { return Settings.INSTANCE; }

    IConfigGeneral general();

    interface IConfigGeneral {
        PerspectiveMode getPerspectiveMode();

        float getExtendedReach();
    }

    enum PerspectiveMode { CAMERA, EYE }

    /** Host side: the settings as the player left them (Jade's defaults: camera perspective, no extended reach). */
    final class Settings implements IWailaConfig, IConfigGeneral {
        public static final Settings INSTANCE = new Settings();
        public PerspectiveMode perspectiveMode = PerspectiveMode.CAMERA;
        public float extendedReach;

        @Override public IConfigGeneral general() { return this; }

        @Override public PerspectiveMode getPerspectiveMode() { return perspectiveMode; }

        @Override public float getExtendedReach() { return extendedReach; }
    }
}
