package client;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParticleTest {

    @Test
    void fireParticleClimbsFadesAndDiesAtItsLifetime() {
        Particle particle = new Particle(ParticleType.types[0], new Vector3(100, 0, 50), 0, 0);
        assertEquals(0.45f, particle.getAlpha());
        float height = particle.getVelocity().getY();
        float rise = 0;
        for (int update = 1; update < 20; update++) {
            particle.update();
            float newRise = particle.getVelocity().getY() - height;
            assertTrue(newRise > 0);
            if (update > 1) {
                assertEquals(0.25f, newRise - rise, 1e-4);
            }
            rise = newRise;
            height += rise;
            assertEquals(0.45f - 0.02025f * update, particle.getAlpha(), 1e-5);
            assertFalse(particle.isDead());
        }
        assertEquals(100, particle.getVelocity().getX());
        assertEquals(50, particle.getVelocity().getZ());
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
        assertZero(Vector3.ZERO);
    }

    private static void assertZero(Vector3 vector) {
        assertArrayEquals(new float[3], new float[] {vector.getX(), vector.getY(), vector.getZ()});
    }
}
