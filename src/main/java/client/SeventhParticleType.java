/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class SeventhParticleType extends ParticleType {
    SeventhParticleType() {
        this.computeSteps();
    }
}
