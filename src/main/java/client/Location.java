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
    private byte offsetX;
    private int translateX;
    /**
     * The name of this location.
     */
    public String name;
    private int scaleY;
    /**
     * Static array buffer for composing multiple models.
     */
    private static final Model[] composeBuffer = new Model[255];
    private byte offsetY;
    public int sizeX;
    private int translateY;
    /**
     * The icon displayed on the minimap (-1 for none).
     */
    public int minimapIcon;
    /**
     * Colors to recolor to.
     */
    private int[] recolorTo;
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
    public int[] varpBranch;
    /**
     * The shadow rendering mode.
     */
    private int shadowMode;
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
    private int scaleZ;
    /**
     * Model IDs for each model.
     */
    private int[] modelIds;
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
        // Scans the 20 pooled instances first so a recently decoded type is returned without
        // reparsing; callers receive a shared object that a later call may refill.
        for (int index = 0; index < 20; index++) {
            if (instances[index].type == type) {
                return instances[index];
            }
        }
        // No cached entry matched, so the next slot in round-robin order is overwritten, evicting
        // whatever type it held even if a caller still holds that Location.
        nextIndex = (nextIndex + 1) % 20;
        Location Loc = instances[nextIndex];
        // Points the shared reader at this type's record; the parse below advances it, so nothing
        // else may read dataBuffer until this call returns.
        Location.dataBuffer.position = dataOffsets[type];
        // Every field is reset to its default before parsing because the pooled instance still
        // carries values from the type it held before.
        Loc.type = type;
        Location Loc2 = Loc;
        Loc.modelIds = null;
        Loc2.modelTypes = null;
        Loc2.name = null;
        Loc2.extraData = null;
        Loc2.recolorFrom = null;
        Loc2.recolorTo = null;
        Loc2.sizeX = 1;
        Loc2.sizeY = 1;
        Loc2.walkable = true;
        Loc2.selectable = true;
        Loc2.hasActions = false;
        Loc2.lit = false;
        Loc2.fixedShading = false;
        Loc2.castsShadow = false;
        Loc2.animationId = -1;
        Loc2.brightness = 16;
        Loc2.offsetX = 0;
        Loc2.offsetY = 0;
        Loc2.actions = null;
        Loc2.minimapIcon = -1;
        Loc2.headIcon = -1;
        Loc2.mirrored = false;
        Loc2.interactive = true;
        Loc2.scaleX = 128;
        Loc2.scaleZ = 128;
        Loc2.scaleY = 128;
        Loc2.contrast = 0;
        Loc2.translateX = 0;
        Loc2.translateY = 0;
        Loc2.translateZ = 0;
        Loc2.transparent = false;
        Loc2.overlay = false;
        Loc2.shadowMode = -1;
        Loc2.morphFrom = -1;
        Loc2.morphTo = -1;
        Loc2.varpBranch = null;
        Buffer buffer = Location.dataBuffer;
        Location Loc3 = Loc;
        // Stays -1 unless opcode 19 appears; any value read there, even 0, suppresses the derived
        // hasActions default after the loop.
        int flag = -1;
        for (;;) {
            int readUnsignedByte;
            // Opcode 0 terminates the record; any opcode not listed below is silently skipped
            // without consuming its payload, so an unknown opcode desynchronises the rest of the
            // record.
            if ((readUnsignedByte = buffer.readUnsignedByte()) == 0) {
                break;
            }
            if (readUnsignedByte == 1) {
                int readUnsignedByte1;
                if ((readUnsignedByte1 = buffer.readUnsignedByte()) > 0) {
                    // Only the first model list is kept; a later opcode 1 or 5 skips its entries,
                    // 3 bytes each here (short id plus type byte).
                    if (Loc3.modelIds != null) {
                        buffer.position += readUnsignedByte1 * 3;
                    } else {
                        Loc3.modelTypes = new int[readUnsignedByte1];
                        Loc3.modelIds = new int[readUnsignedByte1];
                        for (int j = 0; j < readUnsignedByte1; j++) {
                            Loc3.modelIds[j] = buffer.readUnsignedShort();
                            Loc3.modelTypes[j] = buffer.readUnsignedByte();
                        }
                    }
                }
            } else {
                if (readUnsignedByte == 2) {
                    Loc3.name = buffer.readString();
                } else {
                    if (readUnsignedByte == 3) {
                        Loc3.extraData = buffer.readBytes();
                    } else {
                        if (readUnsignedByte == 5) {
                            int readUnsignedByte1;
                            if ((readUnsignedByte1 = buffer.readUnsignedByte()) > 0) {
                                if (Loc3.modelIds != null) {
                                    // Opcode 5 entries are bare shorts, so a skipped list advances
                                    // 2 bytes per entry.
                                    buffer.position += readUnsignedByte1 << 1;
                                } else {
                                    // A null modelTypes marks the model list as untyped, which
                                    // getModel and hasModelsFor treat as usable only for model
                                    // type 10.
                                    Loc3.modelTypes = null;
                                    Loc3.modelIds = new int[readUnsignedByte1];
                                    for (int j = 0; j < readUnsignedByte1; j++) {
                                        Loc3.modelIds[j] = buffer.readUnsignedShort();
                                    }
                                }
                            }
                        } else {
                            if (readUnsignedByte == 14) {
                                Loc3.sizeX = buffer.readUnsignedByte();
                            } else {
                                if (readUnsignedByte == 15) {
                                    Loc3.sizeY = buffer.readUnsignedByte();
                                } else {
                                    if (readUnsignedByte == 17) {
                                        Loc3.walkable = false;
                                    } else {
                                        if (readUnsignedByte == 18) {
                                            Loc3.selectable = false;
                                        } else {
                                            if (readUnsignedByte == 19) {
                                                if ((flag = buffer.readUnsignedByte()) == 1) {
                                                    Loc3.hasActions = true;
                                                }
                                            } else {
                                                if (readUnsignedByte == 21) {
                                                    Loc3.lit = true;
                                                } else {
                                                    if (readUnsignedByte == 22) {
                                                        Loc3.fixedShading = true;
                                                    } else {
                                                        if (readUnsignedByte == 23) {
                                                            Loc3.castsShadow = true;
                                                        } else {
                                                            if (readUnsignedByte == 24) {
                                                                Loc3.animationId = buffer.readUnsignedShort();
                                                                // 65535 is the unsigned-short encoding of "none" and
                                                                // is mapped to -1 so it matches the reset default.
                                                                if (Loc3.animationId == 65535) {
                                                                    Loc3.animationId = -1;
                                                                }
                                                            } else {
                                                                if (readUnsignedByte == 28) {
                                                                    Loc3.brightness = buffer.readUnsignedByte();
                                                                } else {
                                                                    if (readUnsignedByte == 29) {
                                                                        Loc3.offsetX = buffer.readByte();
                                                                    } else {
                                                                        if (readUnsignedByte == 39) {
                                                                            Loc3.offsetY = buffer.readByte();
                                                                        } else {
                                                                            // Opcodes 30 to 38 fill action slots 0 to 8.
                                                                            if (readUnsignedByte >= 30 && readUnsignedByte < 39) {
                                                                                if (Loc3.actions == null) {
                                                                                    Loc3.actions = new String[9];
                                                                                }
                                                                                Loc3.actions[readUnsignedByte - 30] = buffer.readString();
                                                                                // An action named "hidden" is stored as null, so
                                                                                // that slot reads as absent.
                                                                                if (Loc3.actions[readUnsignedByte - 30].equalsIgnoreCase("hidden")) {
                                                                                    Loc3.actions[readUnsignedByte - 30] = null;
                                                                                }
                                                                            } else {
                                                                                if (readUnsignedByte == 40) {
                                                                                    int readUnsignedByte1 = buffer.readUnsignedByte();
                                                                                    Loc3.recolorFrom = new int[readUnsignedByte1];
                                                                                    Loc3.recolorTo = new int[readUnsignedByte1];
                                                                                    for (int j = 0; j < readUnsignedByte1; j++) {
                                                                                        Loc3.recolorFrom[j] = buffer.readUnsignedShort();
                                                                                        Loc3.recolorTo[j] = buffer.readUnsignedShort();
                                                                                    }
                                                                                } else {
                                                                                    if (readUnsignedByte == 60) {
                                                                                        Loc3.minimapIcon = buffer.readUnsignedShort();
                                                                                    } else {
                                                                                        if (readUnsignedByte == 62) {
                                                                                            Loc3.mirrored = true;
                                                                                        } else {
                                                                                            if (readUnsignedByte == 64) {
                                                                                                Loc3.interactive = false;
                                                                                            } else {
                                                                                                if (readUnsignedByte == 65) {
                                                                                                    Loc3.scaleX = buffer.readUnsignedShort();
                                                                                                } else {
                                                                                                    if (readUnsignedByte == 66) {
                                                                                                        Loc3.scaleZ = buffer.readUnsignedShort();
                                                                                                    } else {
                                                                                                        if (readUnsignedByte == 67) {
                                                                                                            Loc3.scaleY = buffer.readUnsignedShort();
                                                                                                        } else {
                                                                                                            if (readUnsignedByte == 68) {
                                                                                                                Loc3.headIcon = buffer.readUnsignedShort();
                                                                                                            } else {
                                                                                                                if (readUnsignedByte == 69) {
                                                                                                                    Loc3.contrast = buffer.readUnsignedByte();
                                                                                                                } else {
                                                                                                                    if (readUnsignedByte == 70) {
                                                                                                                        Loc3.translateX = buffer.readShort();
                                                                                                                    } else {
                                                                                                                        if (readUnsignedByte == 71) {
                                                                                                                            Loc3.translateY = buffer.readShort();
                                                                                                                        } else {
                                                                                                                            if (readUnsignedByte == 72) {
                                                                                                                                Loc3.translateZ = buffer.readShort();
                                                                                                                            } else {
                                                                                                                                if (readUnsignedByte == 73) {
                                                                                                                                    Loc3.transparent = true;
                                                                                                                                } else {
                                                                                                                                    if (readUnsignedByte == 74) {
                                                                                                                                        Loc3.overlay = true;
                                                                                                                                    } else {
                                                                                                                                        if (readUnsignedByte == 75) {
                                                                                                                                            Loc3.shadowMode = buffer.readUnsignedByte();
                                                                                                                                        } else {
                                                                                                                                            if (readUnsignedByte == 77) {
                                                                                                                                                Loc3.morphFrom = buffer.readUnsignedShort();
                                                                                                                                                if (Loc3.morphFrom == 65535) {
                                                                                                                                                    Loc3.morphFrom = -1;
                                                                                                                                                }
                                                                                                                                                Loc3.morphTo = buffer.readUnsignedShort();
                                                                                                                                                if (Loc3.morphTo == 65535) {
                                                                                                                                                    Loc3.morphTo = -1;
                                                                                                                                                }
                                                                                                                                                int readUnsignedByte1 = buffer.readUnsignedByte();
                                                                                                                                                // The count byte is one less than the number of
                                                                                                                                                // entries; a count of 2 reads 3 shorts.
                                                                                                                                                Loc3.varpBranch = new int[readUnsignedByte1 + 1];
                                                                                                                                                for (int j = 0; j <= readUnsignedByte1; j++) {
                                                                                                                                                    Loc3.varpBranch[j] = buffer.readUnsignedShort();
                                                                                                                                                    if (Loc3.varpBranch[j] == 65535) {
                                                                                                                                                        Loc3.varpBranch[j] = -1;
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
        if (flag == -1) {
            // Without an explicit opcode 19, hasActions is true when models exist and are either
            // untyped or first typed 10, and is forced true whenever any action is defined.
            Loc3.hasActions = Loc3.modelIds != null && (Loc3.modelTypes == null || Loc3.modelTypes[0] == 10);
            if (Loc3.actions != null) {
                Loc3.hasActions = true;
            }
        }
        // Overlay forces both flags off, overriding any earlier opcodes, and this runs before
        // shadowMode is derived from walkable.
        if (Loc3.overlay) {
            Loc3.walkable = false;
            Loc3.selectable = false;
        }
        if (Loc3.shadowMode == -1) {
            // When opcode 75 is absent the mode follows walkability: 1 if walkable, otherwise 0.
            Loc3.shadowMode = Loc3.walkable ? 1 : 0;
        }
        return Loc;
    }
    
    /**
     * Adds all models to the renderer.
     */
    public final void addModels(Renderer renderer) {
        if (this.modelIds != null) {
            int[] modelIds;
            int length = (modelIds = this.modelIds).length;
            for (int i = 0; i < length; i++) {
                // The low 16 bits are the model id; higher bits are masked off before the request.
                renderer.requestModel(modelIds[i] & 0xffff, 0);
            }
            return;
        }
    }
    
    /**
     * Releases cached data and static references.
     */
    public static void unload() {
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
        // loc.dat holds the records and loc.idx holds a count followed by one length per record,
        // which are summed into absolute offsets.
        dataBuffer = new Buffer(archive.getFile("loc.dat"));
        Buffer indexBuffer;
        int count;
        dataOffsets = new int[count = (indexBuffer = new Buffer(archive.getFile("loc.idx"))).readUnsignedShort()];
        // Data offsets start at 2, so the first two bytes of loc.dat are never read as a record;
        // with lengths 10 and 7, offsets are 2, 12, 19.
        int offset = 2;
        for (int i = 0; i < count; ++i) {
            dataOffsets[i] = offset;
            offset += indexBuffer.readUnsignedShort();
        }
        // The 20-slot pool must be created here because forType reads instances without a null
        // check.
        instances = new Location[20];
        for (int j = 0; j < 20; ++j) {
            instances[j] = new Location();
        }
    }
    
    /**
     * Checks if all models for the given type are cached and loaded.
     */
    public final boolean hasModelsFor(final int modelType) {
        // For typed lists only the first entry matching modelType is checked; a type the location
        // lacks counts as ready.
        if (this.modelTypes != null) {
            for (int i = 0; i < this.modelTypes.length; ++i) {
                if (this.modelTypes[i] == modelType) {
                    return Model.isLoaded(this.modelIds[i] & 0xFFFF);
                }
            }
            return true;
        }
        if (this.modelIds == null) {
            return true;
        }
        // Untyped lists serve only type 10, so every other type reports ready without checking.
        if (modelType != 10) {
            return true;
        }
        boolean b = true;
        int[] modelIds;
        int length = (modelIds = this.modelIds).length;
        for (int j = 0; j < length; ++j) {
            b &= Model.isLoaded(modelIds[j] & 0xFFFF);
        }
        return b;
    }
    
    /**
     * Retrieves or composes the model for this location for the given model type,
     * rotation, corner heights and animation frame.
     */
    public final Model getModel(int modelType, int rotation, int heightSW, int heightSE, int heightNE, int heightNW, int frame) {
        Model model = null;
        Model composed;
        build: {
            long key;
            if (this.modelTypes == null) {
                if (modelType != 10) {
                    composed = null;
                    break build;
                }
                // The cache key packs type above 6 bits with the rotation and puts frame+1 in the
                // upper 32 bits, so frame -1 (no animation) leaves those bits 0; type 3, rotation
                // 2, frame -1 gives 194.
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
                // Rotations above 3 invert the mirror flag, and mirrored copies are cached under
                // modelId+65536 so they never collide with the plain model.
                final boolean mirror = this.mirrored ^ rotation > 3;
                int length = this.modelIds.length;
                for (int i = 0; i < length; ++i) {
                    int modelId = this.modelIds[i];
                    if (mirror) {
                        modelId += 65536;
                    }
                    if ((model = (Model) Location.modelCache.get(modelId)) == null) {
                        // Any model not yet loaded aborts the build and returns null without
                        // caching, so the caller may retry later.
                        if ((model = Model.get(modelId & 0xFFFF)) == null) {
                            composed = null;
                            break build;
                        }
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
                if (length > 1) {
                    model = new Model(length, Location.composeBuffer);
                }
            } else {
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
                // Adds the matched index in bits 3 to 5 so different typed models of one location
                // get separate keys; it assumes index stays below 8 and rotation below 8.
                key = (this.type << 6) + (index << 3) + rotation + ((long) (frame + 1) << 32);
                Model cached;
                if ((cached = (Model) Location.composedCache.get(key)) != null) {
                    composed = cached;
                    break build;
                }
                int modelId = this.modelIds[index];
                boolean mirror;
                if (mirror = this.mirrored ^ rotation > 3) {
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
            final boolean unscaled = this.scaleX == 128 && this.scaleZ == 128 && this.scaleY == 128;
            final boolean translated = this.translateX != 0 || this.translateY != 0 || this.translateZ != 0;
            // The flag passed third is true only for an unrotated, unanimated, unscaled,
            // untranslated model, the one case in which the source needs no separate working copy.
            Model built = new Model(this.recolorFrom == null, Utils.checkFrame(frame), rotation == 0 && frame == -1 && unscaled && !translated, model);
            if (frame != -1) {
                built.prepareSkeleton();
                built.applyFrame(frame);
                // Skeleton groups are dropped after the frame is applied because the cached result
                // is never animated again.
                built.vertexGroups = null;
                built.faceGroups = null;
            }
            // Rotation counts quarter turns; values above 3 still rotate once per unit after the
            // mirror choice above.
            while (rotation-- > 0) {
                built.rotate90();
            }
            if (this.recolorFrom != null) {
                for (int k = 0; k < this.recolorFrom.length; ++k) {
                    built.recolor(this.recolorFrom[k], this.recolorTo[k]);
                }
            }
            if (!unscaled) {
                built.scale(this.scaleX, this.scaleY, this.scaleZ);
            }
            if (translated) {
                built.translate(this.translateX, this.translateY, this.translateZ);
            }
            // Lighting is baked before caching, so brightness offsets from opcodes 29 and 39 take
            // effect only when a model is built, not on a cache hit.
            built.light(64 + this.offsetX, 768 + this.offsetY * 5, -50, -10, -50, !this.fixedShading);
            if (this.shadowMode == 1) {
                // shadowMode 1 copies the model height into shadowHeight; every other mode leaves
                // it unchanged.
                built.shadowHeight = built.modelHeight;
            }
            Location.composedCache.put(built, key);
            composed = built;
        }
        Model result = composed;
        if (composed == null) {
            return null;
        }
        // Lit or fixed-shading models are wrapped in a new Model so per-placement changes below do
        // not alter the cached copy.
        if (this.lit || this.fixedShading) {
            result = new Model(this.lit, this.fixedShading, result);
        }
        if (this.lit) {
            // Fit the model's vertices to the terrain by interpolating the four corner heights
            final int averageHeight = (heightSW + heightSE + heightNE + heightNW) / 4;
            for (int v = 0; v < result.vertexCount; ++v) {
                final int x = result.vertexX[v];
                final int z = result.vertexZ[v];
                // Bilinear blend assuming vertex x and z lie in -64..64 across a 128-unit tile; at
                // x=0 the south edge height is the midpoint of SW and SE.
                final int southHeight = heightSW + (heightSE - heightSW) * (x + 64) / 128;
                final int height = southHeight + (heightNW + (heightNE - heightNW) * (x + 64) / 128 - southHeight) * (z + 64) / 128;
                // Subtracting the average height keeps the model's mean elevation while tilting it
                // to the corners.
                result.vertexY[v] += height - averageHeight;
            }
            result.updateBounds();
            return result;
        }
        return result;
    }
    
    /**
     * Checks if all models are loaded.
     */
    public final boolean allModelsReady() {
        // A location without models is always ready.
        if (this.modelIds == null) {
            return true;
        }
        boolean b = true;
        int[] modelIds;
        int length = (modelIds = this.modelIds).length;
        for (int i = 0; i < length; ++i) {
            b &= Model.isLoaded(modelIds[i] & 0xFFFF);
        }
        return b;
    }
}
