/*
 * A ParticleType whose constructor only calls the inherited computeSteps.
 */
package client;

final class ThirdParticleType extends ParticleType {
    ThirdParticleType() {
        this.computeSteps();
    }
}
