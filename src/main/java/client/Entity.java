package client;

/**
 * The base of the things a scene holds.
 */
public class Entity {
}
