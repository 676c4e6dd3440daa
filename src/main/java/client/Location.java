/*
 * Decodes location definitions from a packed data file and builds renderable models for them. load
 * turns the index file into byte offsets into the data file, and must run before forType. forType
 * either returns a pooled instance already decoded for the type or recycles a pool slot and
 * decodes the type's opcode stream from the shared static buffer. getModel then fetches or builds
 * a model per model type, rotation and animation frame through two static caches, and may bend a
 * copy to fit terrain corner heights. hasModelsFor, allModelsReady and addModels check or request
 * the underlying models before they are built.
 */
package client;

/**
 * Represents a location entity that can have multiple models and actions.
 * Handles loading configuration and constructing the 3D model for rendering.
 */
public final class Location {
    /**
     * Whether this location is transparent.
     */
    public boolean transparent;
    /**
     * Signed value from opcode 29; getModel adds it to 64 to form the first argument of the
     * lighting call.
     */
    private byte offsetX;
    /**
     * Signed 16-bit value from opcode 70; if any of the three translate fields is nonzero,
     * getModel translates the built model and passes false as the third Model constructor flag.
     */
    private int translateX;
    /**
     * The name of this location.
     */
    public String name;
    /**
     * Set by opcode 67 and defaulting to 128; getModel only calls scale when at least one of the
     * three scale fields differs from 128.
     */
    private int scaleY;
    /**
     * Static array buffer for composing multiple models.
     */
    private static final Model[] composeBuffer = new Model[255];
    /**
     * Signed value from opcode 39; getModel multiplies it by 5 and adds 768 for the second
     * lighting argument, so -2 gives 758.
     */
    private byte offsetY;
    /**
     * Footprint width from opcode 14, reset to 1 for every decoded type.
     */
    public int sizeX;
    /**
     * Signed 16-bit value from opcode 71, used with the other translate fields in getModel.
     */
    private int translateY;
    /**
     * The icon displayed on the minimap (-1 for none).
     */
    public int minimapIcon;
    /**
     * Colors to recolor to.
     */
    private int[] recolorTo;
    /**
     * Set by opcode 65, default 128; passed as the first scale argument.
     */
    private int scaleX;
    /**
     * Transform ID to morph into.
     */
    public int morphTo;
    /**
     * Whether this location is mirrored.
     */
    private boolean mirrored;
    /**
     * Whether members content is enabled.
     */
    public static boolean isMembers;
    /**
     * Buffer containing raw location data.
     */
    private static Buffer dataBuffer;
    /**
     * The type ID of this location.
     */
    public int type = -1;
    /**
     * Array of data offsets in the buffer.
     */
    private static int[] dataOffsets;
    /**
     * Whether this location can be selected/clicked.
     */
    public boolean selectable;
    /**
     * The head icon displayed above this location.
     */
    public int headIcon;
    /**
     * Filled by opcode 77 with count + 1 unsigned shorts, each 65535 stored as -1; null when the
     * record has no opcode 77.
     */
    public int[] varpBranch;
    /**
     * The shadow rendering mode.
     */
    private int shadowMode;
    /**
     * Footprint length from opcode 15, reset to 1 for every decoded type.
     */
    public int sizeY;
    /**
     * Whether this location is lit.
     */
    public boolean lit;
    /**
     * Whether this location casts a shadow.
     */
    public boolean castsShadow;
    /**
     * Reference to the client instance.
     */
    public static Client client;
    /**
     * Set by opcode 74; after decoding it forces walkable and selectable to false, which also
     * makes the default shadow mode 0.
     */
    private boolean overlay;
    /**
     * Whether this location is walkable.
     */
    public boolean walkable;
    /**
     * The contrast setting.
     */
    public int contrast;
    /**
     * Whether shading is fixed.
     */
    private boolean fixedShading;
    /**
     * Current index for instance pooling.
     */
    private static int nextIndex;
    /**
     * Set by opcode 66, default 128; passed as the third scale argument.
     */
    private int scaleZ;
    /**
     * Model IDs for each model.
     */
    private int[] modelIds;
    /**
     * First short of opcode 77, with 65535 mapped to -1, which is also the default.
     */
    public int morphFrom;
    /**
     * The brightness setting.
     */
    public int brightness;
    /**
     * Model types for each model (used during composition).
     */
    private int[] modelTypes;
    /**
     * Extra custom data associated with this location.
     */
    public byte[] extraData;
    /**
     * Whether this location has interaction actions.
     */
    public boolean hasActions;
    /**
     * Whether this location responds to interactions.
     */
    public boolean interactive;
    /**
     * LRU cache for composed models.
     */
    public static LruCache composedCache = new LruCache(30);
    /**
     * Animation ID to play.
     */
    public int animationId;
    /**
     * Pool of location instances for reuse.
     */
    private static Location[] instances;
    /**
     * Signed 16-bit value from opcode 72, used with the other translate fields in getModel.
     */
    private int translateZ;
    /**
     * Colors to replace from.
     */
    private int[] recolorFrom;
    /**
     * LRU cache for individual models.
     */
    public static LruCache modelCache = new LruCache(500);
    /**
     * Available interaction actions.
     */
    public String[] actions;
    
    /**
     * Retrieves or creates a Location instance for the given type.
     * Uses instance pooling to reduce garbage collection.
     */
    public static Location forType(int type) {
        // A pool slot already holding this type is returned as is, without rereading the buffer;
        // fresh slots carry type -1, so they never match a type read from the index.
        for (int index = 0; index < 20; index++) {
            if (instances[index].type == type) {
                return instances[index];
            }
        }
        // On a miss, slots are reused round robin: from nextIndex 0 the first miss takes slot 1,
        // and after slot 19 it wraps to 0. A Location returned earlier is therefore overwritten in
        // place after 20 later misses, so a held reference can change under a caller.
        nextIndex = (nextIndex + 1) % 20;
        Location loc = instances[nextIndex];
        // The type must be below the count read by load, or the offset lookup throws. The read
        // position lives on the static buffer, so two decodes cannot interleave.
        Location.dataBuffer.position = dataOffsets[type];
        // Every field is reset before decoding because the recycled instance still holds the
        // previous type's values, and any opcode absent from this record would otherwise leave
        // them in place.
        loc.type = type;
        loc.modelIds = null;
        loc.modelTypes = null;
        loc.name = null;
        loc.extraData = null;
        loc.recolorFrom = null;
        loc.recolorTo = null;
        loc.sizeX = 1;
        loc.sizeY = 1;
        loc.walkable = true;
        loc.selectable = true;
        loc.hasActions = false;
        loc.lit = false;
        loc.fixedShading = false;
        loc.castsShadow = false;
        loc.animationId = -1;
        loc.brightness = 16;
        loc.offsetX = 0;
        loc.offsetY = 0;
        loc.actions = null;
        loc.minimapIcon = -1;
        loc.headIcon = -1;
        loc.mirrored = false;
        loc.interactive = true;
        loc.scaleX = 128;
        loc.scaleZ = 128;
        loc.scaleY = 128;
        loc.contrast = 0;
        loc.translateX = 0;
        loc.translateY = 0;
        loc.translateZ = 0;
        loc.transparent = false;
        loc.overlay = false;
        loc.shadowMode = -1;
        loc.morphFrom = -1;
        loc.morphTo = -1;
        loc.varpBranch = null;
        Buffer buffer = Location.dataBuffer;
        // Stays -1 unless opcode 19 appears; -1 lets hasActions be inferred after the loop.
        int flag = -1;
        for (;;) {
            int opcode;
            // Opcode 0 ends the record. An opcode not handled below reads no operand bytes, and
            // decoding just moves on to the next byte.
            if ((opcode = buffer.readUnsignedByte()) == 0) {
                break;
            }
            if (opcode == 1) {
                int count;
                // A count of 0 leaves modelIds and modelTypes as they were.
                if ((count = buffer.readUnsignedByte()) > 0) {
                    // Only the first model list in a record is kept, whether it came from opcode 1
                    // or opcode 5. Later opcode 1 lists are skipped at 3 bytes per entry (2-byte
                    // id, 1-byte type), so a count of 4 skips 12 bytes.
                    if (loc.modelIds != null) {
                        buffer.position += count * 3;
                    } else {
                        // Parallel arrays: entry j pairs a model id with the model type that
                        // getModel and hasModelsFor match against.
                        loc.modelTypes = new int[count];
                        loc.modelIds = new int[count];
                        for (int j = 0; j < count; j++) {
                            loc.modelIds[j] = buffer.readUnsignedShort();
                            loc.modelTypes[j] = buffer.readUnsignedByte();
                        }
                    }
                }
            } else {
                if (opcode == 2) {
                    loc.name = buffer.readString();
                } else {
                    if (opcode == 3) {
                        loc.extraData = buffer.readBytes();
                    } else {
                        if (opcode == 5) {
                            int count;
                            if ((count = buffer.readUnsignedByte()) > 0) {
                                // Opcode 5 entries are bare 2-byte ids, so a repeated list skips
                                // count << 1 bytes, e.g. 6 bytes for a count of 3.
                                if (loc.modelIds != null) {
                                    buffer.position += count << 1;
                                } else {
                                    // A null modelTypes marks the untyped form, which getModel and
                                    // hasModelsFor serve only for model type 10.
                                    loc.modelTypes = null;
                                    loc.modelIds = new int[count];
                                    for (int j = 0; j < count; j++) {
                                        loc.modelIds[j] = buffer.readUnsignedShort();
                                    }
                                }
                            }
                        } else {
                            if (opcode == 14) {
                                loc.sizeX = buffer.readUnsignedByte();
                            } else {
                                if (opcode == 15) {
                                    loc.sizeY = buffer.readUnsignedByte();
                                } else {
                                    if (opcode == 17) {
                                        loc.walkable = false;
                                    } else {
                                        if (opcode == 18) {
                                            loc.selectable = false;
                                        } else {
                                            if (opcode == 19) {
                                                // Any opcode 19 value stops the inference after the
                                                // loop, but only the value 1 sets hasActions, so a
                                                // value of 0 leaves it false even when models or
                                                // actions exist.
                                                if ((flag = buffer.readUnsignedByte()) == 1) {
                                                    loc.hasActions = true;
                                                }
                                            } else {
                                                if (opcode == 21) {
                                                    loc.lit = true;
                                                } else {
                                                    if (opcode == 22) {
                                                        loc.fixedShading = true;
                                                    } else {
                                                        if (opcode == 23) {
                                                            loc.castsShadow = true;
                                                        } else {
                                                            if (opcode == 24) {
                                                                // 65535 is the unsigned-short marker for no
                                                                // animation and is mapped back to the default -1.
                                                                loc.animationId = buffer.readUnsignedShort();
                                                                if (loc.animationId == 65535) {
                                                                    loc.animationId = -1;
                                                                }
                                                            } else {
                                                                if (opcode == 28) {
                                                                    loc.brightness = buffer.readUnsignedByte();
                                                                } else {
                                                                    if (opcode == 29) {
                                                                        loc.offsetX = buffer.readByte();
                                                                    } else {
                                                                        if (opcode == 39) {
                                                                            loc.offsetY = buffer.readByte();
                                                                        } else {
                                                                            // Opcodes 30 to 38 fill action slots 0 to 8.
                                                                            if (opcode >= 30 && opcode < 39) {
                                                                                // The nine slots are allocated lazily on the first
                                                                                // action opcode, so a record with no action opcodes
                                                                                // keeps actions null.
                                                                                if (loc.actions == null) {
                                                                                    loc.actions = new String[9];
                                                                                }
                                                                                loc.actions[opcode - 30] = buffer.readString();
                                                                                // A slot whose text equals hidden, ignoring case, is
                                                                                // stored as null, just as if it had never been set.
                                                                                if (loc.actions[opcode - 30].equalsIgnoreCase("hidden")) {
                                                                                    loc.actions[opcode - 30] = null;
                                                                                }
                                                                            } else {
                                                                                if (opcode == 40) {
                                                                                    // Reads count pairs of 16-bit colours that getModel
                                                                                    // applies by index. A count of 0 still leaves
                                                                                    // recolorFrom non-null, which changes the first
                                                                                    // Model constructor argument even though nothing is
                                                                                    // recoloured.
                                                                                    int count = buffer.readUnsignedByte();
                                                                                    loc.recolorFrom = new int[count];
                                                                                    loc.recolorTo = new int[count];
                                                                                    for (int j = 0; j < count; j++) {
                                                                                        loc.recolorFrom[j] = buffer.readUnsignedShort();
                                                                                        loc.recolorTo[j] = buffer.readUnsignedShort();
                                                                                    }
                                                                                } else {
                                                                                    if (opcode == 60) {
                                                                                        // Read as an unsigned short, so any value from the
                                                                                        // record is 0 to 65535 and only the reset default is
                                                                                        // -1.
                                                                                        loc.minimapIcon = buffer.readUnsignedShort();
                                                                                    } else {
                                                                                        if (opcode == 62) {
                                                                                            loc.mirrored = true;
                                                                                        } else {
                                                                                            if (opcode == 64) {
                                                                                                loc.interactive = false;
                                                                                            } else {
                                                                                                if (opcode == 65) {
                                                                                                    loc.scaleX = buffer.readUnsignedShort();
                                                                                                } else {
                                                                                                    if (opcode == 66) {
                                                                                                        loc.scaleZ = buffer.readUnsignedShort();
                                                                                                    } else {
                                                                                                        if (opcode == 67) {
                                                                                                            loc.scaleY = buffer.readUnsignedShort();
                                                                                                        } else {
                                                                                                            if (opcode == 68) {
                                                                                                                loc.headIcon = buffer.readUnsignedShort();
                                                                                                            } else {
                                                                                                                if (opcode == 69) {
                                                                                                                    loc.contrast = buffer.readUnsignedByte();
                                                                                                                } else {
                                                                                                                    if (opcode == 70) {
                                                                                                                        // Translations are signed shorts, unlike the
                                                                                                                        // unsigned scale values.
                                                                                                                        loc.translateX = buffer.readShort();
                                                                                                                    } else {
                                                                                                                        if (opcode == 71) {
                                                                                                                            loc.translateY = buffer.readShort();
                                                                                                                        } else {
                                                                                                                            if (opcode == 72) {
                                                                                                                                loc.translateZ = buffer.readShort();
                                                                                                                            } else {
                                                                                                                                if (opcode == 73) {
                                                                                                                                    loc.transparent = true;
                                                                                                                                } else {
                                                                                                                                    if (opcode == 74) {
                                                                                                                                        loc.overlay = true;
                                                                                                                                    } else {
                                                                                                                                        if (opcode == 75) {
                                                                                                                                            // An explicit mode from the record; if absent, the
                                                                                                                                            // value stays -1 until it is derived from
                                                                                                                                            // walkability after decoding.
                                                                                                                                            loc.shadowMode = buffer.readUnsignedByte();
                                                                                                                                        } else {
                                                                                                                                            if (opcode == 77) {
                                                                                                                                                // Both morph ids use 65535 as the none marker and
                                                                                                                                                // become -1.
                                                                                                                                                loc.morphFrom = buffer.readUnsignedShort();
                                                                                                                                                if (loc.morphFrom == 65535) {
                                                                                                                                                    loc.morphFrom = -1;
                                                                                                                                                }
                                                                                                                                                loc.morphTo = buffer.readUnsignedShort();
                                                                                                                                                if (loc.morphTo == 65535) {
                                                                                                                                                    loc.morphTo = -1;
                                                                                                                                                }
                                                                                                                                                // The count byte is followed by count + 1 entries,
                                                                                                                                                // so a count of 2 reads three shorts and a count of
                                                                                                                                                // 0 still reads one.
                                                                                                                                                int count = buffer.readUnsignedByte();
                                                                                                                                                loc.varpBranch = new int[count + 1];
                                                                                                                                                for (int j = 0; j <= count; j++) {
                                                                                                                                                    loc.varpBranch[j] = buffer.readUnsignedShort();
                                                                                                                                                    if (loc.varpBranch[j] == 65535) {
                                                                                                                                                        loc.varpBranch[j] = -1;
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Without opcode 19, hasActions is true when there are models and they are either untyped
        // or typed with type 10 as the first entry, and also true when any action text was read.
        // For example, models typed {0, 10} with no actions give false, because only modelTypes[0]
        // is tested.
        if (flag == -1) {
            loc.hasActions = loc.modelIds != null && (loc.modelTypes == null || loc.modelTypes[0] == 10);
            if (loc.actions != null) {
                loc.hasActions = true;
            }
        }
        // Runs before the shadow default below because it changes walkable, which that default
        // depends on.
        if (loc.overlay) {
            loc.walkable = false;
            loc.selectable = false;
        }
        // The default follows walkability: walkable gives 1 and blocking gives 0. getModel copies
        // modelHeight into shadowHeight only for mode 1.
        if (loc.shadowMode == -1) {
            loc.shadowMode = loc.walkable ? 1 : 0;
        }
        return loc;
    }
    
    /**
     * Adds all models to the renderer.
     */
    public final void addModels(Renderer renderer) {
        // Requests every listed id with a second argument of 0, whatever its model type; null
        // modelIds requests nothing.
        if (this.modelIds != null) {
            for (int i = 0; i < this.modelIds.length; i++) {
                renderer.requestModel(this.modelIds[i] & 0xffff, 0);
            }
        }
    }
    
    /**
     * Releases cached data and static references.
     */
    public static void unload() {
        // After this, forType and getModel fail on the null tables and caches until load runs
        // again.
        modelCache = null;
        composedCache = null;
        dataOffsets = null;
        instances = null;
        dataBuffer = null;
    }
    
    /**
     * Loads location data from the archive.
     */
    public static void load(Archive archive) {
        // Record bytes stay in one shared buffer, and forType seeks into it for every miss.
        dataBuffer = new Buffer(archive.getFile("loc.dat"));
        Buffer indexBuffer = new Buffer(archive.getFile("loc.idx"));
        int count = indexBuffer.readUnsignedShort();
        dataOffsets = new int[count];
        // The index holds a 2-byte count followed by one 2-byte record length per type. Running
        // sums give absolute offsets that start at 2, past a 2-byte header in loc.dat, so lengths
        // 5 and 7 give offsets 2 and 7.
        int offset = 2;
        for (int i = 0; i < count; ++i) {
            dataOffsets[i] = offset;
            offset += indexBuffer.readUnsignedShort();
        }
        // A fresh pool of 20 blank instances, each with type -1, is created on every load.
        instances = new Location[20];
        for (int j = 0; j < 20; ++j) {
            instances[j] = new Location();
        }
    }
    
    /**
     * Checks if all models for the given type are cached and loaded.
     */
    public final boolean hasModelsFor(final int modelType) {
        // In the typed form, only the first entry whose type matches is checked. If no entry has
        // the requested type, the result is true because there is nothing to wait for.
        if (this.modelTypes != null) {
            for (int i = 0; i < this.modelTypes.length; ++i) {
                if (this.modelTypes[i] == modelType) {
                    return Model.isLoaded(this.modelIds[i] & 0xFFFF);
                }
            }
            return true;
        }
        // The untyped form only serves type 10, so no models, or any other type, needs nothing
        // loaded.
        if (this.modelIds == null) {
            return true;
        }
        if (modelType != 10) {
            return true;
        }
        boolean ready = true;
        // ready becomes false as soon as one id is not loaded, but the loop still calls isLoaded
        // for every id.
        for (int j = 0; j < this.modelIds.length; ++j) {
            ready &= Model.isLoaded(this.modelIds[j] & 0xFFFF);
        }
        return ready;
    }
    
    /**
     * Retrieves or composes the model for this location for the given model type,
     * rotation, corner heights and animation frame.
     */
    public final Model getModel(int modelType, int rotation, int heightSW, int heightSE, int heightNE, int heightNW, int frame) {
        // Holds the single or merged base model before the transformed copy is built.
        Model model = null;
        Model composed;
        // The labelled block leaves composed set to a cached model, a newly built and cached
        // model, or null when the type is not served or a model is not available yet; break build
        // skips the rest.
        build: {
            long key;
            if (this.modelTypes == null) {
                if (modelType != 10) {
                    composed = null;
                    break build;
                }
                // The key packs type << 6, rotation in the low bits and frame + 1 in the high 32
                // bits, so frame -1 maps to 0. For example, type 5, rotation 2, frame -1 gives
                // 322.
                key = (this.type << 6) + rotation + ((long) (frame + 1) << 32);
                Model cached;
                if ((cached = (Model) Location.composedCache.get(key)) != null) {
                    composed = cached;
                    break build;
                }
                if (this.modelIds == null) {
                    composed = null;
                    break build;
                }
                // The mirror flag flips when rotation exceeds 3, so an unmirrored location at
                // rotation 5 uses mirrored models and a mirrored one uses plain models.
                final boolean mirror = this.mirrored ^ rotation > 3;
                int length = this.modelIds.length;
                for (int i = 0; i < length; ++i) {
                    int modelId = this.modelIds[i];
                    if (mirror) {
                        // Mirrored variants are cached under id + 65536 so they never share a
                        // cache entry with the plain model; the mask below restores the 16-bit id
                        // for Model.get.
                        modelId += 65536;
                    }
                    if ((model = (Model) Location.modelCache.get(modelId)) == null) {
                        // A model that is not available yet returns null without caching anything,
                        // so a later call tries again.
                        if ((model = Model.get(modelId & 0xFFFF)) == null) {
                            composed = null;
                            break build;
                        }
                        // The mirror is applied once, before the model enters modelCache, so cache
                        // hits are used without mirroring again.
                        if (mirror) {
                            model.mirror();
                        }
                        Location.modelCache.put(model, modelId);
                    }
                    // composeBuffer holds as many models as a record can list (255) and is shared
                    // static state, so the build must not run concurrently.
                    if (length > 1) {
                        Location.composeBuffer[i] = model;
                    }
                }
                // A single model is used directly, while several are merged from the first length
                // entries of composeBuffer.
                if (length > 1) {
                    model = new Model(length, Location.composeBuffer);
                }
            } else {
                // Finds the first entry whose type matches; later duplicates of the same type are
                // never used.
                int index = -1;
                for (int j = 0; j < this.modelTypes.length; ++j) {
                    if (this.modelTypes[j] == modelType) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    composed = null;
                    break build;
                }
                // The typed key adds index << 3 between the rotation bits and the type bits. For
                // example, type 5, index 1, rotation 3, frame 7 gives 320 + 8 + 3 + (8L << 32) =
                // 34359738699.
                key = (this.type << 6) + (index << 3) + rotation + ((long) (frame + 1) << 32);
                Model cached;
                if ((cached = (Model) Location.composedCache.get(key)) != null) {
                    composed = cached;
                    break build;
                }
                int modelId = this.modelIds[index];
                final boolean mirror = this.mirrored ^ rotation > 3;
                if (mirror) {
                    modelId += 65536;
                }
                if ((model = (Model) Location.modelCache.get(modelId)) == null) {
                    if ((model = Model.get(modelId & 0xFFFF)) == null) {
                        composed = null;
                        break build;
                    }
                    if (mirror) {
                        model.mirror();
                    }
                    Location.modelCache.put(model, modelId);
                }
            }
            // unscaled and translated decide whether scale and translate run, and they feed the
            // third constructor flag below.
            final boolean unscaled = this.scaleX == 128 && this.scaleZ == 128 && this.scaleY == 128;
            final boolean translated = this.translateX != 0 || this.translateY != 0 || this.translateZ != 0;
            // The first argument is true only without a recolour table, and the third only for
            // rotation 0, no animation frame, default scale and no translation.
            Model built = new Model(this.recolorFrom == null, Utils.checkFrame(frame), rotation == 0 && frame == -1 && unscaled && !translated, model);
            // The frame is applied first, while the vertices still have the base model's
            // orientation and scale; the group tables are released afterwards.
            if (frame != -1) {
                built.prepareSkeleton();
                built.applyFrame(frame);
                built.vertexGroups = null;
                built.faceGroups = null;
            }
            // One quarter turn per step, so rotation 3 rotates three times; rotation 0 leaves the
            // model unrotated.
            while (rotation-- > 0) {
                built.rotate90();
            }
            if (this.recolorFrom != null) {
                for (int k = 0; k < this.recolorFrom.length; ++k) {
                    // Pairs are applied in record order, so a colour produced by an earlier pair
                    // can be changed again by a later one.
                    built.recolor(this.recolorFrom[k], this.recolorTo[k]);
                }
            }
            if (!unscaled) {
                // The arguments are passed in x, y, z order, so scaleY comes from opcode 67 and
                // scaleZ from opcode 66.
                built.scale(this.scaleX, this.scaleY, this.scaleZ);
            }
            if (translated) {
                built.translate(this.translateX, this.translateY, this.translateZ);
            }
            // With both offsets 0, the lighting call receives 64 and 768. The last argument is
            // true unless fixedShading is set.
            built.light(64 + this.offsetX, 768 + this.offsetY * 5, -50, -10, -50, !this.fixedShading);
            // Only mode 1 copies the model height into shadowHeight; mode 0 and other explicit
            // modes leave it as it is.
            if (this.shadowMode == 1) {
                built.shadowHeight = built.modelHeight;
            }
            // The model is stored before any terrain fitting, so the cached result never depends
            // on corner heights.
            Location.composedCache.put(built, key);
            composed = built;
        }
        Model result = composed;
        if (composed == null) {
            return null;
        }
        // Only lit or fixedShading locations get a new Model built from the cached one. Otherwise
        // the cached instance itself is returned, and any change a caller makes to it would also
        // change the cache.
        if (this.lit || this.fixedShading) {
            result = new Model(this.lit, this.fixedShading, result);
        }
        if (this.lit) {
            // Fit the model's vertices to the terrain by interpolating the four corner heights
            final int averageHeight = (heightSW + heightSE + heightNE + heightNW) / 4;
            // The interpolation weight is 0 at x or z = -64 and 1 at 64. For corners SW 0, SE 40,
            // NE 40, NW 0, the average is 20, and a vertex at x = 64 gets a south and north height
            // of 40, so it rises by 20.
            for (int v = 0; v < result.vertexCount; ++v) {
                final int x = result.vertexX[v];
                final int z = result.vertexZ[v];
                final int southHeight = heightSW + (heightSE - heightSW) * (x + 64) / 128;
                final int height = southHeight + (heightNW + (heightNE - heightNW) * (x + 64) / 128 - southHeight) * (z + 64) / 128;
                result.vertexY[v] += height - averageHeight;
            }
            // Bounds are recomputed because the vertex heights have changed.
            result.updateBounds();
            return result;
        }
        return result;
    }
    
    /**
     * Checks if all models are loaded.
     */
    public final boolean allModelsReady() {
        // Unlike hasModelsFor, this checks every listed id whatever its model type, and it also
        // calls isLoaded for all of them.
        if (this.modelIds == null) {
            return true;
        }
        boolean ready = true;
        for (int i = 0; i < this.modelIds.length; ++i) {
            ready &= Model.isLoaded(this.modelIds[i] & 0xFFFF);
        }
        return ready;
    }
}
