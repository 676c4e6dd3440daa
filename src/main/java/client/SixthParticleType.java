/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class SixthParticleType extends ParticleType {
    SixthParticleType() {
        this.computeSteps();
    }
}
