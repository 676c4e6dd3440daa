package client;

/**
 * Represents a single particle that emits from a particle emitter.
 */
public final class Particle {
    public final float getAlpha() {
        return alpha;
    }

    public final boolean isDead() {
        return dead;
    }

    /**
     * Does nothing until a type is set; otherwise ages the particle and applies the type's
     * per-tick steps.
     */
    public final void update() {
        if (type == null) {
            return;
        }

        //  the particle is disposed once it reaches the lifetime of its type
        age++;
        // With lifetime 20 the particle dies on the 20th update, before that tick's steps apply.
        if (age >= type.getLifetime()) {
            dead = true;
            return;
        }

        //  change in color can be both negative and positive
        color += type.getColorStep();
        size += type.getSizeStep();

        position.add(velocity);
        position.add(type.getStep());
        alpha += type.getAlphaStep();
    }

    public final Vector3 getVelocity() {
        return velocity;
    }

    public final Vector3 getPosition() {
        return position;
    }

    private int age = 0;

    /**
     * Current particle color mask.
     */
    private int color;

    private float size;

    /**
     * 3D position in the world.
     */
    private Vector3 position;

    private float alpha;

    /**
     * State of the particle.
     */
    private boolean dead = false;

    private ParticleType type = null;
    private Vector3 velocity;

    public Particle(final ParticleType type, final Vector3 position, final int particleId,
                    final int entityType) {
        // Samples with type 7, so the start position varies only in height, by 0 or 1.
        this(
                type.getStartColor(),
                type.getStartSize(),
                type.samplePosition(7).copy().add(position),
                type.getForces().getVector(),
                type.getStartAlpha(),
                particleId
        );
        this.type = type;
    }

    private Particle(final int color, final float size, final Vector3 position, final Vector3 velocity, final float alpha,
                     final int particleId) {
        this.color = color;
        this.size = size;
        this.position = position;
        this.velocity = velocity;
        this.alpha = alpha;
    }

    public final int getColor() {
        return color;
    }

    public final float getSize() {
        return size;
    }

}
