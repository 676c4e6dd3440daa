package client;

/**
 * Playback state for an animation: its endpoints, frame list, timing counters and flags.
 */
public final class Animation {

    int startX;
    int startY;
    int endX;
    int endY;
    public Frame frames;
    public int frameCount;
    int currentFrame;
    int frameTime;
    int loopCount;
    int speed;
    int elapsed;
    int totalTime;
    public int duration;
    byte flags;
}
