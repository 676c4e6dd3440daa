/*
 * Sets up a 15-tick type emitting one particle, alpha falling from 0.035 to zero and size heading
 * from 0.2 to the default 1.
 */
package client;

final class MistType extends ParticleType {
    MistType() {
        this.setSpawnOffset(new Vector3(0, 2, 0));
        this.setVelocity(new Vector3(0, 2, 0));
        var forces = new Vector3(0, 0, 0);

        this.setLifetime(15);

        this.setStartAlpha(0.035f);
        this.setEndAlpha(0.0f);
        this.setEmitCount(1);

        this.setStartSize(0.2f);
        this.computeSteps();
    }
}
