// Stand-in for Minecraft 26.1's net.minecraft.client.Camera: the view point; detached in third-person view.
package net.minecraft.client;

public class Camera {
    private boolean detached;

    public boolean isDetached() { return detached; }

    void setDetached(boolean detached) {
        this.detached = detached;
    }
}
