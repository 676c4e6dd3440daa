package client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * A mesh of labelled vertices (y up) and faces, each face with three vertex indices, a colour, an
 * alpha and a label.
 */
public final class Model {
    /**
     * Model files handed in by the Renderer, by model id.
     */
    private static final Map<Integer, byte[]> files = new HashMap<>();

    /**
     * Frames by id, each its transforms as kind, label and three values in a row.
     */
    private static int[][] frames = new int[0][];

    public int vertexCount;
    public int[] vertexX;
    public int[] vertexY;
    public int[] vertexZ;
    private int[] vertexLabels;
    /**
     * Three vertex indices per face.
     */
    private int[] faceVertices;
    int[] faceColors;
    int[] faceAlphas;
    private int[] faceLabels;
    /**
     * The shade of each face corner, as light computed it.
     */
    int[] faceShades;
    /**
     * Set by updateBounds and light; a model read from a file has 0 until then.
     */
    public int modelHeight;
    public int shadowHeight;
    /**
     * Null until prepareSkeleton runs; interpolateFrames does nothing while vertexGroups is null.
     */
    public int[][] vertexGroups;
    public int[][] faceGroups;

    static void load(int id, byte[] data) {
        // A second load for an id replaces the file; models already built keep their own arrays.
        files.put(id, data);
    }

    public static boolean isLoaded(int id) {
        return files.containsKey(id);
    }

    /**
     * Returns a new model with its own arrays, or null until the model's file has been handed in.
     */
    public static Model get(int id) {
        byte[] data = files.get(id);
        // The file is parsed on every call, so changing the result never affects another model.
        return data == null ? null : new Model(new Buffer(data));
    }

    /**
     * Reads the frame table from the archive's frame.dat.
     */
    public static void loadFrames(Archive archive) {
        Buffer buffer = new Buffer(archive.getFile("frame.dat"));
        // Layout: a frame count (u16); then, per frame, a transform count (u8), and per transform
        // kind and label bytes and three signed shorts.
        frames = new int[buffer.readUnsignedShort()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[buffer.readUnsignedByte() * 5];
            for (int j = 0; j < frames[i].length; j++) {
                // j % 5 picks the field: 0 and 1 are unsigned bytes, 2 to 4 signed shorts. For
                // example, 0, 1, 0, 8, 0 moves label 1 up by 8.
                frames[i][j] = j % 5 < 2 ? buffer.readUnsignedByte() : buffer.readShort();
            }
        }
    }

    /**
     * Layout: vertex and face counts (u16). Per vertex, x, y and z (signed shorts) and a label
     * byte. Per face, three vertex indices and a colour (u16), then alpha and label bytes. Shades,
     * groups and heights stay unset.
     */
    private Model(Buffer buffer) {
        vertexCount = buffer.readUnsignedShort();
        int faceCount = buffer.readUnsignedShort();
        vertexX = new int[vertexCount];
        vertexY = new int[vertexCount];
        vertexZ = new int[vertexCount];
        vertexLabels = new int[vertexCount];
        for (int v = 0; v < vertexCount; v++) {
            vertexX[v] = buffer.readShort();
            vertexY[v] = buffer.readShort();
            vertexZ[v] = buffer.readShort();
            vertexLabels[v] = buffer.readUnsignedByte();
        }
        faceVertices = new int[faceCount * 3];
        faceColors = new int[faceCount];
        faceAlphas = new int[faceCount];
        faceLabels = new int[faceCount];
        for (int f = 0; f < faceCount; f++) {
            for (int corner = 0; corner < 3; corner++) {
                faceVertices[f * 3 + corner] = buffer.readUnsignedShort();
            }
            faceColors[f] = buffer.readUnsignedShort();
            faceAlphas[f] = buffer.readUnsignedByte();
            faceLabels[f] = buffer.readUnsignedByte();
        }
    }

    /**
     * A copy that shares each of the colours, alphas and vertices with the source when its flag is
     * true and has its own when it is false; the rest is shared.
     */
    public Model(boolean shareColours, boolean shareAlphas, boolean shareVertices, Model source) {
        // Everything is shared first, then only what must be private is cloned. faceVertices is
        // always shared, so mirror on a copy also reorders the source's faces.
        share(source);
        if (!shareColours) {
            faceColors = faceColors.clone();
        }
        if (!shareAlphas) {
            faceAlphas = faceAlphas.clone();
        }
        if (!shareVertices) {
            vertexX = vertexX.clone();
            vertexY = vertexY.clone();
            vertexZ = vertexZ.clone();
        }
    }

    /**
     * A copy with its own heights and its own shades when asked; the rest is shared.
     */
    public Model(boolean ownHeights, boolean ownShades, Model source) {
        share(source);
        if (ownHeights) {
            // Only y is cloned; x and z stay shared with the source.
            vertexY = vertexY.clone();
        }
        if (ownShades) {
            // The source must have been lit; otherwise faceShades is null and clone throws.
            faceShades = faceShades.clone();
        }
    }

    /**
     * The first count parts joined into one model.
     */
    public Model(int count, Model[] parts) {
        // Parts are concatenated in order, and count must not exceed parts.length. Shades, groups
        // and heights are left unset.
        vertexX = join(count, parts, part -> part.vertexX);
        vertexY = join(count, parts, part -> part.vertexY);
        vertexZ = join(count, parts, part -> part.vertexZ);
        vertexLabels = join(count, parts, part -> part.vertexLabels);
        faceVertices = join(count, parts, part -> part.faceVertices);
        faceColors = join(count, parts, part -> part.faceColors);
        faceAlphas = join(count, parts, part -> part.faceAlphas);
        faceLabels = join(count, parts, part -> part.faceLabels);
        vertexCount = vertexX.length;
        // Each part's faces index its own vertices, which now start after the parts before it.
        for (int i = 0, index = 0, base = 0; i < count; base += parts[i++].vertexCount) {
            // Example: with two 3-vertex parts, the second part's face (0, 1, 2) becomes (3, 4,
            // 5).
            for (int end = index + parts[i].faceVertices.length; index < end; index++) {
                faceVertices[index] += base;
            }
        }
    }

    private static int[] join(int count, Model[] parts, Function<Model, int[]> field) {
        return Arrays.stream(parts, 0, count).flatMapToInt(part -> Arrays.stream(field.apply(part))).toArray();
    }

    private void share(Model source) {
        vertexCount = source.vertexCount;
        vertexX = source.vertexX;
        vertexY = source.vertexY;
        vertexZ = source.vertexZ;
        vertexLabels = source.vertexLabels;
        faceVertices = source.faceVertices;
        faceColors = source.faceColors;
        faceAlphas = source.faceAlphas;
        faceLabels = source.faceLabels;
        faceShades = source.faceShades;
        modelHeight = source.modelHeight;
        shadowHeight = source.shadowHeight;
        vertexGroups = source.vertexGroups;
        faceGroups = source.faceGroups;
    }

    /**
     * Fills vertexGroups and faceGroups: for each label, the indices of its vertices and faces.
     */
    public void prepareSkeleton() {
        // Labels are read as bytes, so 256 groups cover every label.
        vertexGroups = group(vertexLabels);
        faceGroups = group(faceLabels);
    }

    public void prepareAnimation() {
        prepareSkeleton();
    }

    private static int[][] group(int[] labels) {
        // One bucket per label from 0 to 255. Each takes a full pass over the labels, and a label
        // with no members gets an empty array.
        return IntStream.range(0, 256)
                .mapToObj(label -> IntStream.range(0, labels.length).filter(i -> labels[i] == label).toArray())
                .toArray(int[][]::new);
    }

    public void applyFrame(int frame) {
        // With the same frame at both ends and elapsed 0, the frame is applied unblended.
        interpolateFrames(frame, frame, 0, 1);
    }

    /**
     * Applies the frame's transforms with each value taken elapsed/length of the way toward the
     * value of the next frame's transform in the same place: kind 0 moves the label's vertices,
     * kind 1 adds to the alpha of the label's faces. Does nothing for -1, for a frame not loaded,
     * or before the groups are filled.
     */
    public void interpolateFrames(int frame, int next, int elapsed, int length) {
        if (frame < 0 || frame >= frames.length || vertexGroups == null) {
            return;
        }
        int[] from = frames[frame];
        // Transforms pair by position, so a next frame of another length is ignored and this frame
        // is applied alone.
        int[] to = next >= 0 && next < frames.length && frames[next].length == from.length ? frames[next] : from;
        for (int i = 0; i < from.length; i += 5) {
            // Integer division truncates: 16 toward 24 at elapsed 1 of 2 gives 20, and at 1 of 3
            // gives 18.
            int[] value = new int[3];
            for (int axis = 0; axis < 3; axis++) {
                // A frame of length 0 is shown for one tick, at elapsed 0.
                value[axis] = from[i + 2 + axis] + (to[i + 2 + axis] - from[i + 2 + axis]) * elapsed / Math.max(length, 1);
            }
            // Values add to the current coordinates, so successive frames accumulate on the same
            // arrays. Kinds other than 0 and 1 are skipped.
            if (from[i] == 0) {
                for (int v : vertexGroups[from[i + 1]]) {
                    vertexX[v] += value[0];
                    vertexY[v] += value[1];
                    vertexZ[v] += value[2];
                }
            } else if (from[i] == 1) {
                for (int f : faceGroups[from[i + 1]]) {
                    // Only the first value is used, and the sum is not clamped: an alpha of 10
                    // plus 50 gives 60.
                    faceAlphas[f] += value[0];
                }
            }
        }
    }

    /**
     * Negates z and swaps each face's first and third corners, so the faces keep their winding.
     */
    public void mirror() {
        for (int v = 0; v < vertexCount; v++) {
            vertexZ[v] = -vertexZ[v];
        }
        // faceVertices is shared by copies, so this swap changes every model sharing the array.
        for (int index = 0; index < faceVertices.length; index += 3) {
            int first = faceVertices[index];
            faceVertices[index] = faceVertices[index + 2];
            faceVertices[index + 2] = first;
        }
    }

    /**
     * A quarter turn about the vertical axis: (x, z) becomes (z, -x).
     */
    public void rotate90() {
        // Example: x 16, z 0 becomes x 0, z -16; four calls restore the model.
        for (int v = 0; v < vertexCount; v++) {
            int x = vertexX[v];
            vertexX[v] = vertexZ[v];
            vertexZ[v] = -x;
        }
    }

    /**
     * Multiplies each coordinate by its factor / 128, so 128 leaves it as it is.
     */
    public void scale(int x, int y, int z) {
        for (int v = 0; v < vertexCount; v++) {
            // Division truncates toward zero, so 3 * 64 / 128 gives 1. A factor of 256 doubles,
            // turning 16 into 32.
            vertexX[v] = vertexX[v] * x / 128;
            vertexY[v] = vertexY[v] * y / 128;
            vertexZ[v] = vertexZ[v] * z / 128;
        }
    }

    public void translate(int x, int y, int z) {
        for (int v = 0; v < vertexCount; v++) {
            vertexX[v] += x;
            vertexY[v] += y;
            vertexZ[v] += z;
        }
    }

    public void recolor(int from, int to) {
        for (int f = 0; f < faceColors.length; f++) {
            if (faceColors[f] == from) {
                faceColors[f] = to;
            }
        }
    }

    /**
     * Shades each face corner with ambient plus contrast times the cosine between its normal and
     * the light vector. A smooth corner takes its vertex's normal averaged over the faces that
     * share it, otherwise the face's own normal.
     */
    public void light(int ambient, int contrast, int lightX, int lightY, int lightZ, boolean smooth) {
        // The face count comes from the colours; every face index must be below vertexCount.
        int faceCount = faceColors.length;
        double[][] faceNormals = new double[faceCount][];
        double[][] vertexNormals = new double[vertexCount][3];
        for (int f = 0; f < faceCount; f++) {
            int a = faceVertices[f * 3];
            int b = faceVertices[f * 3 + 1];
            int c = faceVertices[f * 3 + 2];
            double[] u = {vertexX[b] - vertexX[a], vertexY[b] - vertexY[a], vertexZ[b] - vertexZ[a]};
            double[] w = {vertexX[c] - vertexX[a], vertexY[c] - vertexY[a], vertexZ[c] - vertexZ[a]};
            // The cross product u × w grows with the face's area, so larger faces weigh more in
            // the smooth sum. Its direction follows the corner order.
            double[] normal = {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2], u[0] * w[1] - u[1] * w[0]};
            faceNormals[f] = normal;
            // Summed, the normals of the faces that share a vertex point the way of their average.
            for (int corner = 0; corner < 3; corner++) {
                for (int axis = 0; axis < 3; axis++) {
                    vertexNormals[faceVertices[f * 3 + corner]][axis] += normal[axis];
                }
            }
        }
        double lightLength = Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
        faceShades = new int[faceCount * 3];
        for (int index = 0; index < faceShades.length; index++) {
            // index / 3 is the face of this corner; smooth shading instead looks up the corner's
            // vertex.
            double[] n = smooth ? vertexNormals[faceVertices[index]] : faceNormals[index / 3];
            // Example: ambient 64, contrast 768, normal (0, 0, 1), light (-50, -10, -50). The
            // cosine is -50 / 71.41 = -0.700, so 64 + (int) -537.7 = -473; no clamp applies.
            double cosine = (n[0] * lightX + n[1] * lightY + n[2] * lightZ)
                    / Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]) / lightLength;
            // Without a normal the cosine is NaN, which casts to 0, leaving the ambient shade.
            faceShades[index] = ambient + (int) (contrast * cosine);
        }
        // Lighting also refreshes modelHeight.
        updateBounds();
    }

    /**
     * Sets modelHeight to the highest y.
     */
    public void updateBounds() {
        // Only the first vertexCount entries count, and no vertices gives 0. shadowHeight is left
        // as it is.
        modelHeight = Arrays.stream(vertexY, 0, vertexCount).max().orElse(0);
    }
}
