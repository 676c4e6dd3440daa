/*
 * Tests how a Location builds, caches and serves its models from an in-memory archive of seven
 * location types, four models and two frames. Each test calls addModels with the Renderer before
 * getModel, since allModelsReady turns true only after that call. New caches are set up for every
 * test so that one test's cached models cannot reach another.
 */
package client;

import static client.TestFiles.archive;
import static client.TestFiles.bytes;
import static client.TestFiles.frames;
import static client.TestFiles.locations;
import static client.TestFiles.model;
import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.IntStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocationModelTest {
    /**
     * It is built over the same archive, so requests find the model files put in below.
     */
    private Renderer renderer;

    @BeforeEach
    void load() throws Exception {
        var files = locations(
                // Models 1 and 2, lit, recoloured 100 to 200, scaled twice in x, moved 10 in x.
                bytes(5, 2, (short) 1, (short) 2, 21, 40, 1, (short) 100, (short) 200, 65, (short) 256, 70, (short) 10, 0),
                bytes(5, 1, (short) 3, 0),
                bytes(5, 1, (short) 99, 0),
                bytes(1, 3, (short) 3, 10, (short) 4, 22, (short) 98, 11, 0),
                bytes(5, 5, (short) 3, (short) 4, (short) 3, (short) 4, (short) 3, 0),
                bytes(5, 1, (short) 3, 74, 0),
                bytes(5, 1, (short) 3, 17, 75, 1, 0));
        files.put("1", model(new int[][] {{0, 0, 0, 0}, {32, 0, 0, 0}, {0, 64, 0, 1}}, new int[][] {{0, 1, 2, 100, 0, 0}}));
        files.put("2", model(new int[][] {{-32, 0, 16, 0}, {-32, 0, -16, 0}, {-32, 48, 0, 1}}, new int[][] {{0, 1, 2, 300, 0, 1}}));
        files.put("3", model(new int[][] {{8, 0, 16, 0}, {32, 0, 0, 0}, {0, 64, 0, 1}}, new int[][] {{0, 1, 2, 100, 10, 0}}));
        files.put("4", model(new int[][] {{0, 0, 0, 0}, {16, 0, 0, 0}, {0, 16, 0, 0}}, new int[][] {{0, 1, 2, 100, 0, 0}}));
        // Frame 0 moves label 1 by (5, 6, 7), and frame 1 adds 50 to the alpha of label 0's faces.
        files.put("frame.dat", frames(new int[] {0, 1, 5, 6, 7}, new int[] {1, 0, 50, 0, 0}));
        Archive archive = archive(files);
        Location.load(archive);
        Model.loadFrames(archive);
        renderer = new Renderer(archive);
        // The caches are static, so each test gets new ones and no assertSame can match a model
        // cached earlier.
        Location.composedCache = new LruCache(30);
        Location.modelCache = new LruCache(500);
    }

    /**
     * Calls forType and then addModels, so the location's models are requested before any
     * getModel.
     */
    private Location added(int type) {
        Location location = Location.forType(type);
        location.addModels(renderer);
        return location;
    }

    @Test
    void buildsThePlacedModelOnceItsModelsAreReady() {
        Location location = Location.forType(0);
        assertFalse(location.allModelsReady());
        location.addModels(renderer);
        assertTrue(location.allModelsReady());

        // Corners SW 0, SE 128, NE 256, NW 128 raise each vertex by x + z.
        Model model = location.getModel(10, 1, 0, 128, 256, 128, -1);
        // Vertex 1 ends at x 10, z -32, so its y of 0 rises by 10 - 32 = -22; vertex 5 goes from y
        // 48 to 48 + 10 + 32 = 90, the model height.
        assertArrayEquals(new int[] {10, 10, 10, 42, -22, 10}, model.vertexX);
        assertArrayEquals(new int[] {10, -22, 74, 74, 10, 90}, model.vertexY);
        assertArrayEquals(new int[] {0, -32, 0, 32, 32, 32}, model.vertexZ);
        assertArrayEquals(new int[] {200, 300}, model.faceColors);
        assertEquals(90, model.modelHeight);
        // A second call gives the same heights, so the raise does not build up on the cached
        // model.
        assertArrayEquals(new int[] {10, -22, 74, 74, 10, 90}, location.getModel(10, 1, 0, 128, 256, 128, -1).vertexY);
    }

    @Test
    void cachesPerTypeRotationAndFrameAndMirrorsAboveRotation3() {
        Location location = added(1);
        Model plain = location.getModel(10, 1, 0, 0, 0, 0, -1);
        // The same arguments give the same cached object, while a different rotation, frame or
        // location type each gives a new one.
        assertSame(plain, location.getModel(10, 1, 0, 0, 0, 0, -1));
        assertNotSame(plain, location.getModel(10, 2, 0, 0, 0, 0, -1));
        assertNotSame(plain, location.getModel(10, 1, 0, 0, 0, 0, 0));
        assertNotSame(plain, added(4).getModel(10, 1, 0, 0, 0, 0, -1));

        // Rotation 5 mirrors and then turns as rotation 1 does. Vertex (8, 0, 16) turns to x 16, z
        // -8; mirrored it is (8, 0, -16) and turns to x -16, z -8.
        Model mirrored = location.getModel(10, 5, 0, 0, 0, 0, -1);
        assertArrayEquals(new int[] {16, 0, 0}, plain.vertexX);
        assertArrayEquals(new int[] {-16, 0, 0}, mirrored.vertexX);
        assertArrayEquals(plain.vertexZ, mirrored.vertexZ);
    }

    @Test
    void framesMoveLabelledVerticesAndAddToLabelledAlphas() {
        Location location = added(1);
        Model moved = location.getModel(10, 0, 0, 0, 0, 0, 0);
        // Frame 0 moves only vertex 2, the one with label 1, so (0, 64, 0) becomes (5, 70, 7).
        assertArrayEquals(new int[] {8, 32, 5}, moved.vertexX);
        assertArrayEquals(new int[] {0, 0, 70}, moved.vertexY);
        assertArrayEquals(new int[] {16, 0, 7}, moved.vertexZ);
        // Frame 1 adds 50 to the face's alpha of 10.
        assertArrayEquals(new int[] {60}, location.getModel(10, 0, 0, 0, 0, 0, 1).faceAlphas);

        // Frame -1 leaves heights and alpha as the file gives them, even after the framed models
        // above.
        Model still = location.getModel(10, 0, 0, 0, 0, 0, -1);
        assertArrayEquals(new int[] {0, 0, 64}, still.vertexY);
        assertArrayEquals(new int[] {10}, still.faceAlphas);
    }

    @Test
    void servesModelsOnlyWhenLoadedAndOfTheLocationsTypes() {
        // Type 2 names model 99, which the archive lacks, so it never gets ready and getModel
        // gives null.
        Location missing = added(2);
        assertFalse(missing.allModelsReady());
        assertNull(missing.getModel(10, 0, 0, 0, 0, 0, -1));

        Location typed = added(3);
        assertNotNull(typed.getModel(10, 0, 0, 0, 0, 0, -1));
        // Type 3 serves types 10 and 22, each as one three-vertex model, while type 0 gives null.
        assertEquals(3, typed.getModel(22, 0, 0, 0, 0, 0, -1).vertexCount);
        assertNull(typed.getModel(0, 0, 0, 0, 0, 0, -1));
        assertTrue(typed.hasModelsFor(10));
        assertTrue(typed.hasModelsFor(0));
        assertFalse(typed.hasModelsFor(11));
    }

    @Test
    void joinsFiveUntypedModels() {
        // Five three-vertex parts join into 15 vertices.
        Model joined = added(4).getModel(10, 0, 0, 0, 0, 0, -1);
        assertEquals(15, joined.vertexCount);
        // Each part keeps its own faces' vertices, so each is shaded as it is alone.
        int[] first = added(1).getModel(10, 0, 0, 0, 0, 0, -1).faceShades;
        int[] second = added(3).getModel(22, 0, 0, 0, 0, 0, -1).faceShades;
        // Model 4 faces +z: 64 + 768 * cos((0, 0, 1), (-50, -10, -50)).
        assertArrayEquals(new int[] {-473, -473, -473}, second);
        assertArrayEquals(Stream.of(first, second, first, second, first).flatMapToInt(IntStream::of).toArray(),
                joined.faceShades);
    }

    @Test
    void overlayClearsWalkableAndSelectableAndShadowModeFollowsWalkable() {
        // Type 1 has shadow height 64. The overlay type 5 clears walkable and selectable and its
        // model's shadow height is 0, while type 6 is back to 64.
        assertEquals(64, added(1).getModel(10, 0, 0, 0, 0, 0, -1).shadowHeight);
        Location overlay = added(5);
        assertFalse(overlay.walkable);
        assertFalse(overlay.selectable);
        assertEquals(0, overlay.getModel(10, 0, 0, 0, 0, 0, -1).shadowHeight);
        assertEquals(64, added(6).getModel(10, 0, 0, 0, 0, 0, -1).shadowHeight);
    }
}
