/*
 * Configures a faint single-particle type over 15 ticks, fading to zero alpha while size moves
 * from 0.2 toward the default end size 1.
 */
package client;

final class HazeType extends ParticleType {
    HazeType() {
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
