/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class SecondParticleType extends ParticleType {
    SecondParticleType() {
        this.computeSteps();
    }
}
