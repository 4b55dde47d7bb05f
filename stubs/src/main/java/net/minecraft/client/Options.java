// Stand-in for Minecraft's Options: the player's view settings.
package net.minecraft.client;

public class Options {
    /**
     * Always first person here; in the game it changes with the player's setting.
     */
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
}
