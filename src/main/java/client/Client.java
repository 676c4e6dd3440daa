package client;

/**
 * The game client's settings that the parts here read.
 */
public class Client {

    /**
     * Whether animations blend from one frame toward the next.
     */
    public static boolean tweening;
}
