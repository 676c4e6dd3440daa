/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class FourthParticleType extends ParticleType {
    FourthParticleType() {
        this.computeSteps();
    }
}
