package client;

/**
 * A spot animation: a model played through the frames of an animation, scaled, turned and lit.
 */
public final class SpotAnimation {
    /**
     * Null until load runs; indexed by spot id.
     */
    public static SpotAnimation[] cache;

    int modelId;
    Animation animation;
    /**
     * 128 leaves the model unscaled.
     */
    int horizontalScale;
    int verticalScale;
    /**
     * In degrees.
     */
    int rotation;
    int ambient;
    int contrast;

    /**
     * Fills the cache from the archive's spotanim.dat.
     */
    public static void load(Archive archive) {
        Buffer buffer = new Buffer(archive.getFile("spotanim.dat"));
        // Layout: an entry count (u16). Per entry, a model id (u16), a frame count (u8), frame id
        // and length pairs (u16), horizontal and vertical scale and rotation (u16), then ambient
        // and contrast bytes.
        cache = new SpotAnimation[buffer.readUnsignedShort()];
        for (int i = 0; i < cache.length; i++) {
            SpotAnimation spot = cache[i] = new SpotAnimation();
            spot.modelId = buffer.readUnsignedShort();
            Animation animation = spot.animation = new Animation();
            animation.frameCount = buffer.readUnsignedByte();
            animation.frameIds = new int[animation.frameCount];
            animation.frameLengths = new int[animation.frameCount];
            for (int j = 0; j < animation.frameCount; j++) {
                animation.frameIds[j] = buffer.readUnsignedShort();
                animation.frameLengths[j] = buffer.readUnsignedShort();
            }
            spot.horizontalScale = buffer.readUnsignedShort();
            spot.verticalScale = buffer.readUnsignedShort();
            spot.rotation = buffer.readUnsignedShort();
            spot.ambient = buffer.readUnsignedByte();
            spot.contrast = buffer.readUnsignedByte();
        }
    }

    /**
     * Null until the Renderer has been asked for the model.
     */
    public Model getModel() {
        // Each call parses a new model, so the caller may scale or turn it without touching any
        // other.
        return Model.get(modelId);
    }
}
