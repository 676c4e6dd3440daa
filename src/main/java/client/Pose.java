/*
 * Plain holder for a position, three frame references, a delay and a phase.
 */
package client;

final class Pose {

    int posX;
    int posY;
    int posZ;
    Frame frameA;
    Frame frameB;
    Frame frameC;
    int delay;
    int phase;
}
