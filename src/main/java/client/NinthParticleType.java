/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class NinthParticleType extends ParticleType {
    NinthParticleType() {
        this.computeSteps();
    }
}
