/*
 * Configures a type emitting one particle per spawn that shrinks from size 3 to 0.8 and fades over
 * 20 ticks; computeSteps runs after the setters, then the color step is replaced.
 */
package client;

final class FireType extends ParticleType {
    FireType() {
        this.setSpawnOffset(new Vector3(0, 5, 0));
        this.setVelocity(new Vector3(0, 10, 0));
        var forces = new Vector3(0, 0, 0);

        this.setLifetime(20);
        this.setStartColor(16_776_693);

        this.setEmitCount(1);

        this.setStartSize(3.0F);
        this.setEndSize(0.8F);

        this.setStartAlpha(0.45f);
        this.setEndAlpha(0.045F);

        this.computeSteps();
        this.setColorStep(16_776_693);
    }
}
