/*
 * Configures a type emitting three particles per spawn over 15 ticks, alpha rising from 0 as size
 * shrinks from 2 to 0.5; the computed color step is then replaced.
 */
package client;

final class SparkType extends ParticleType {
    SparkType() {
        this.setSpawnOffset(new Vector3(0, 2, 0));
        this.setVelocity(new Vector3(0, 2, 0));
        var forces = new Vector3(0, 1, 0);

        this.setLifetime(15);
        this.setStartColor(21196);

        this.setEmitCount(3);

        this.setStartSize(2.0f);
        this.setEndSize(0.5f);

        this.setStartAlpha(0);
        this.setEndAlpha(0.065f);

        this.computeSteps();
        this.setColorStep(2304);
    }
}
