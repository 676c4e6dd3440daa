/*
 * Builds a posed, scaled, rotated and lit model for a spot animation, and steps through the
 * animation's frames as ticks accumulate. advance() updates frameIndex, elapsed and nextFrame, and
 * createFrame() reads them to pick the current frame or to blend toward the next one when tweening
 * is on. Once the frame index wraps past the last frame, finished is set and later models skip
 * posing.
 */
package client;

/**
 * An animated sprite that steps through the frames of a spot animation.
 */
final class AnimatedSprite extends Frame {
    public final int spriteId;
    public final int layer;
    public final int depth;
    public final int duration;
    public final int delay;
    public boolean finished = false;

    private final SpotAnimation sequence;
    private int frameIndex;
    private int elapsed;
    private int nextFrame;

    public AnimatedSprite(final int sprite, final int baseDuration, final int additionalDuration, final int animationId,
                          final int delay,
                          final int depth,
                          final int layer) {
        this.sequence = SpotAnimation.cache[animationId];
        this.spriteId = sprite;
        this.layer = layer;
        this.depth = depth;
        this.delay = delay;
        // Total duration is the base plus the additional duration.
        this.duration = baseDuration + additionalDuration;
        this.finished = false;
    }

    @Override
    public final Model createFrame() {
        final Model base;
        // No model is built when the sequence supplies no base model.
        if ((base = sequence.getModel()) == null) {
            return null;
        }

        final int frame = sequence.animation.frameIds[frameIndex];
        final Model model = new Model(true, Utils.checkFrame(frame), false, base);

        if (!this.finished) {
            model.prepareAnimation();

            // Blending needs a valid next frame and uses the ticks elapsed within the current
            // frame's length.
            if (Client.tweening && this.nextFrame != -1) {
                model.interpolateFrames(frame, sequence.animation.frameIds[this.nextFrame], this.elapsed, sequence.animation.frameLengths[frameIndex]);
            } else {
                model.applyFrame(frame);
            }

            model.faceGroups = null;
            model.vertexGroups = null;
        }

        // 128 means unscaled; the horizontal scale applies to x and z, the vertical one to y.
        if (sequence.horizontalScale != 128 || sequence.verticalScale != 128) {
            model.scale(
                    sequence.horizontalScale,
                    sequence.verticalScale,
                    sequence.horizontalScale
            );
        }

        if (sequence.rotation != 0) {
            // Only 90, 180 and 270 are handled, as that many quarter turns; any other nonzero
            // value leaves the model unrotated.
            if (sequence.rotation == 90) {
                model.rotate90();
            }

            if (sequence.rotation == 180) {
                model.rotate90();
                model.rotate90();
            }

            if (sequence.rotation == 270) {
                model.rotate90();
                model.rotate90();
                model.rotate90();
            }
        }

        // Fixed ambient 64 and contrast 850 are offset by the sequence's own values.
        model.light(64 + sequence.ambient, 850 + sequence.contrast, -30, -50, -30, true);
        return model;
    }

    public final void advance(int ticks) {
        this.elapsed += ticks;

        // Advance animation frames until we have caught up to the amount of ticks that elapsed
        while (elapsed > sequence.animation.getFrameDuration(this.frameIndex)) {
            this.elapsed -= sequence.animation.getFrameDuration(this.frameIndex) + 1;
            this.frameIndex++;

            // Wrapping to frame 0 marks the animation finished.
            if (this.frameIndex >= sequence.animation.frameCount) {
                this.frameIndex = 0;
                this.finished = true;
            }

            if (Client.tweening) {
                this.nextFrame = this.frameIndex + 1;

                // At the last frame there is no next frame, so createFrame applies the frame
                // directly instead of blending across the wrap.
                if (this.nextFrame >= sequence.animation.frameCount) {
                    this.nextFrame = -1;
                }
            }
        }
    }
}
