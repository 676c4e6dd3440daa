package client;

/**
 * A point or direction in 3D space.
 */
public final class Vector3 {
    /**
     * ZERO is one shared instance. add changes a vector in place, so adding to ZERO would alter it
     * for every user.
     */
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    private float x;
    private float y;
    private float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public Vector3 copy() {
        return new Vector3(x, y, z);
    }

    /**
     * Adds the given vector to this one in place and returns this vector.
     */
    public Vector3 add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    /**
     * Unlike add, subtract and divide return new vectors and leave this one unchanged.
     */
    public Vector3 subtract(Vector3 other) {
        return new Vector3(x - other.x, y - other.y, z - other.z);
    }

    public Vector3 divide(float divisor) {
        // A divisor of 0 gives infinities or NaN, not an exception.
        return new Vector3(x / divisor, y / divisor, z / divisor);
    }
}
