/*
 * Entity holding a raw byte array with its type, ID, stackable value and an enabled flag.
 */
package client;

public final class Resource extends Entity {

    int dataType;
    byte[] buffer;
    int ID;
    boolean enabled = true;
    int stackable;
}
