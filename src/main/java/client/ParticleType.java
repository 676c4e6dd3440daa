package client;

import java.util.Random;

/**
 * Holds the start and end values of a particle kind. The per-tick steps are derived from them once
 * in computeSteps, so set these values first.
 */
public class ParticleType {
    /**
     * Seeded from the clock, while randomBetween draws from Math.random instead.
     */
    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * All different types of particle emitter types.
     */
    public static ParticleType[] types = {
            new FireType(),
            new SecondParticleType(),
            new ThirdParticleType(),
            new FourthParticleType(),
            new FifthParticleType(),
            new SixthParticleType(),
            new SeventhParticleType(),
            new EighthParticleType(),
            new NinthParticleType(),
            new MistType(),
            new SparkType(),
            new HazeType()
    };

    /**
     * This is the size to start with when spawning a particle.
     */
    private float startSize = 1.0f;

    /**
     * This is the size to end with when a particle is about to despawn.
     */
    private float endSize = 1.0f;

    /**
     * This is the starting color of the emitted particles.
     */
    private int startColor = -1;

    /**
     * This is the expected after color when the particle is about to despawn.
     */
    private int endColor = -1;

    /**
     * This is the location offset around which particles are spawned.
     */
    private Vector3 spawnOffset = Vector3.ZERO;

    /**
     * This is the velocity used to compute the per-tick step.
     */
    private Vector3 velocity = Vector3.ZERO;

    /**
     * The lifetime of the particle, in ticks.
     */
    private int lifetime = 1;

    /**
     * The number of particles to emit.
     */
    private int emitCount = 1;

    /**
     * The starting alpha of the particle.
     */
    private float startAlpha = 1.0f;

    /**
     * The expected end alpha of the particle.
     */
    private float endAlpha = 0.05f;

    /**
     * Forces to apply to any particles spawned from this particle type.
     */
    private Force forces = new Force(Vector3.ZERO);

    /**
     * The color step. This is equal to {@code (endColor - startColor) / lifetime}
     */
    private int colorStep;

    /**
     * The size step. This is equal to {@code (endSize - startSize) / lifetime}
     */
    private float sizeStep;

    /**
     * The location step, derived from the velocity and spawn offset over the lifetime.
     */
    private Vector3 step;


    /**
     * Equals (endAlpha - startAlpha) / lifetime; for fire, (0.045 - 0.45) / 20 = -0.02025.
     */
    private float alphaStep;

    public final float getStartAlpha() {
        return startAlpha;
    }

    public final void setStartAlpha(float startAlpha) {
        this.startAlpha = startAlpha;
    }

    public final void setEndAlpha(float endAlpha) {
        this.endAlpha = endAlpha;
    }

    public final float getAlphaStep() {
        return alphaStep;
    }

    public final Force getForces() {
        return forces;
    }


    /**
     * Inclusive on both ends: randomBetween(-3, 3) returns one of seven values from -3 to 3.
     */
    private static int randomBetween(int min, int max) {
        return ((int) (Math.random() * ((max - min) + 1))) + min;
    }

    public final int getEmitCount() {
        return emitCount;
    }

    public final void setEmitCount(int emitCount) {
        this.emitCount = emitCount;
    }

    public final float getStartSize() {
        return startSize;
    }

    public final void setStartSize(float startSize) {
        this.startSize = startSize;
    }

    public final void setEndSize(float endSize) {
        this.endSize = endSize;
    }

    public final int getStartColor() {
        return startColor;
    }

    public final void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    /**
     * Samples a spawn position around the spawn offset.
     * Type 7 only varies the height.
     */
    public final Vector3 samplePosition(final int type) {
        Vector3 sample;

        if (type != 7) {
            sample =
                    new Vector3(
                            spawnOffset.getX() + randomBetween(-3, 3),
                            spawnOffset.getY() + randomBetween(0, 9),
                            spawnOffset.getZ() + randomBetween(-3, 3)
                    );
        } else {
            sample = new Vector3(spawnOffset.getX(), spawnOffset.getY() + randomBetween(0, 1), spawnOffset.getZ());
        }

        return sample;
    }

    public final void setSpawnOffset(final Vector3 offset) {
        this.spawnOffset = offset;
    }

    public final void setVelocity(final Vector3 velocity) {
        this.velocity = velocity;
    }

    /**
     * Returns the lifetime of the particle.
     */
    public final int getLifetime() {
        return lifetime;
    }

    public final void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    /**
     * Replaces the value computeSteps stored, so it must be called after computeSteps.
     */
    public final void setColorStep(int to) {
        colorStep = to;
    }

    public final float getSizeStep() {
        return sizeStep;
    }

    public final Vector3 getStep() {
        return step;
    }

    public final int getColorStep() {
        return colorStep;
    }

    /**
     * Lifetime must not be 0, since the integer color division would throw ArithmeticException.
     */
    public final void computeSteps() {
        sizeStep = (endSize - startSize) / lifetime;
        // Integer division truncates toward zero; with both colors at the default -1 this is 0.
        colorStep = (endColor - startColor) / lifetime;
        // Step is (velocity - spawnOffset) / lifetime; for fire, ((0,10,0) - (0,5,0)) / 20 gives
        // 0.25 upward per tick.
        step = velocity.subtract(spawnOffset).divide(lifetime);
        alphaStep = (endAlpha - startAlpha) / lifetime;
    }
}
