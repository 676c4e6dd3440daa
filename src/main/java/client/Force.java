package client;

/**
 * A force applied to particles, held as a vector.
 */
public final class Force {
    private final Vector3 vector;

    public Force(Vector3 vector) {
        // The vector is held as given, so a later add on it changes the force.
        this.vector = vector;
    }

    /**
     * Returns a copy, so callers may change it without changing the force.
     */
    public Vector3 getVector() {
        return vector.copy();
    }
}
