/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class EighthParticleType extends ParticleType {
    EighthParticleType() {
        this.computeSteps();
    }
}
