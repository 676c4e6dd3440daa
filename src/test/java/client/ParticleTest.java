/*
 * Tests Particle updates against the ParticleType table: rise, alpha fade, colour stepping and
 * death after each type's lifetime, and checks that the shared zero vectors stay zero.
 */
package client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParticleTest {

    @Test
    void fireParticleClimbsFadesAndDiesAtItsLifetime() {
        Particle particle = new Particle(ParticleType.types[0], new Vector3(100, 0, 50), 0, 0);
        assertEquals(0.45f, particle.getAlpha());
        float height = particle.getPosition().getY();
        // The start height is 5 or 6 above the given y of 0, so the test takes whichever came out
        // as its base.
        assertTrue(height == 5 || height == 6);
        for (int update = 1; update < 20; update++) {
            particle.update();
            assertEquals(height + 0.25f * update, particle.getPosition().getY(), 1e-4);
            // After 19 updates alpha is 0.45 - 19 × 0.02025 = 0.06525, and the tolerances absorb
            // float error built up over the repeated updates.
            assertEquals(0.45f - 0.02025f * update, particle.getAlpha(), 1e-5);
            assertFalse(particle.isDead());
        }
        assertEquals(100, particle.getPosition().getX());
        assertEquals(50, particle.getPosition().getZ());
        assertZero(particle.getVelocity());
        // Type 0 has a lifetime of 20, so the twentieth update kills the particle.
        particle.update();
        assertTrue(particle.isDead());
    }

    @Test
    void fixedColourStepsReplaceTheDerivedOnes() {
        assertEquals(16_776_693, ParticleType.types[0].getColorStep());
        assertEquals(2304, ParticleType.types[10].getColorStep());
        assertEquals(0, ParticleType.types[9].getColorStep());
        assertEquals(0.25f, ParticleType.types[0].getStep().getY());
        Particle spark = new Particle(ParticleType.types[10], Vector3.ZERO, 0, 0);
        spark.update();
        // The spark starts at colour 21196, and one update adds the type's step of 2304.
        assertEquals(21196 + 2304, spark.getColor());
    }

    @Test
    void everyKindRunsToItsLifetimeLeavingZeroAndForcesUnchanged() {
        for (ParticleType type : ParticleType.types) {
            Particle particle = new Particle(type, new Vector3(1, 2, 3), 0, 0);
            int updates = 0;
            while (!particle.isDead()) {
                particle.update();
                updates++;
            }
            assertEquals(type.getLifetime(), updates);
            assertZero(type.getForces().getVector());
        }
        // Checked after the loop, so any update that wrote into the shared constant would show
        // here.
        assertZero(Vector3.ZERO);
    }

    private static void assertZero(Vector3 vector) {
        assertArrayEquals(new float[3], new float[] {vector.getX(), vector.getY(), vector.getZ()});
    }
}
