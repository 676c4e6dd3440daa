/*
 * Holds an animation's frame ids with per-frame lengths and playback counters; getFrameDuration
 * indexes frameLengths directly, so the index must lie within that array.
 */
package client;

public final class Animation {

    int startX;
    int startY;
    int endX;
    int endY;
    public Frame frames;
    public int frameCount;
    public int[] frameIds;
    public int[] frameLengths;
    int currentFrame;
    int frameTime;
    int loopCount;
    int speed;
    int elapsed;
    int totalTime;
    public int duration;
    byte flags;

    /**
     * The frame's length in ticks.
     */
    public int getFrameDuration(int index) {
        return frameLengths[index];
    }
}
