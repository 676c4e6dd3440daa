/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class FifthParticleType extends ParticleType {
    FifthParticleType() {
        this.computeSteps();
    }
}
