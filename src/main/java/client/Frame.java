package client;

/**
 * Something that gives a model to draw for the current tick.
 */
public abstract class Frame {

    /**
     * The returned model reflects the state at the time of the call.
     */
    public abstract Model createFrame();
}
