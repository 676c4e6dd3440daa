/*
 * Tests AnimatedSprite against a small in-memory archive holding five spot animations over one
 * three-vertex model. Its three frames raise the label 1 vertices by 8, 16 and 24 in y. The static
 * tables are reloaded before each test and tweening is reset after it, because both are shared
 * globals.
 */
package client;

import static client.TestFiles.archive;
import static client.TestFiles.bytes;
import static client.TestFiles.frames;
import static client.TestFiles.model;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AnimatedSpriteTest {

    @BeforeEach
    void load() throws Exception {
        // Spots 1 to 3 scale width by 256/128 and height by 64/128 and turn by 90, 180 and 270
        // degrees; spot 4 uses model 97, which the archive lacks.
        Archive archive = archive(Map.of(
                "spotanim.dat", bytes((short) 5,
                        // Spot 0 plays frames 0, 1 and 2 for lengths 0, 2 and 1, unscaled and unturned.
                        (short) 7, 3, (short) 0, (short) 0, (short) 1, (short) 2, (short) 2, (short) 1,
                        (short) 128, (short) 128, (short) 0, 0, 0,
                        (short) 7, 1, (short) 0, (short) 5, (short) 256, (short) 64, (short) 90, 0, 0,
                        (short) 7, 1, (short) 0, (short) 5, (short) 256, (short) 64, (short) 180, 0, 0,
                        (short) 7, 1, (short) 0, (short) 5, (short) 256, (short) 64, (short) 270, 0, 0,
                        (short) 97, 1, (short) 0, (short) 5, (short) 128, (short) 128, (short) 0, 0, 0),
                "frame.dat", frames(new int[] {0, 1, 0, 8, 0}, new int[] {0, 1, 0, 16, 0}, new int[] {0, 1, 0, 24, 0}),
                "7", model(new int[][] {{16, 0, 0, 1}, {0, 32, 0, 0}, {0, 0, 16, 0}}, new int[][] {{0, 1, 2, 5, 0, 0}})));
        SpotAnimation.load(archive);
        Model.loadFrames(archive);
        // Only model 7 is handed to Model, so spot 4's sprite has no model.
        new Renderer(archive).requestModel(7, 0);
    }

    @AfterEach
    void stopTweening() {
        // Client.tweening is static, so leaving it set would change later tests.
        Client.tweening = false;
    }

    private static int[] firstVertex(Model model) {
        return new int[] {model.vertexX[0], model.vertexY[0], model.vertexZ[0]};
    }

    @Test
    void stepsThroughTheFramesByTheirLengthsThenFinishes() {
        AnimatedSprite sprite = new AnimatedSprite(0, 0, 0, 0, 0, 0, 0);
        List<Integer> heights = new ArrayList<>();
        List<Boolean> finished = new ArrayList<>();
        for (int tick = 0; tick < 7; tick++) {
            heights.add(sprite.createFrame().vertexY[0]);
            finished.add(sprite.finished);
            sprite.advance(1);
        }
        assertEquals(List.of(8, 16, 16, 16, 24, 24, 0), heights);
        assertEquals(List.of(false, false, false, false, false, false, true), finished);
        // Spot 4's model was never requested, so createFrame gives null.
        assertNull(new AnimatedSprite(0, 0, 0, 4, 0, 0, 0).createFrame());
    }

    @Test
    void scalesWidthAndHeightApartAndTurnsByQuarters() {
        // For spot 1, vertex (16, 0, 0) gains the frame's 8 in y, scales to (32, 4, 0) and turns
        // once to (0, 4, -32), so the frame is applied before the vertical scale.
        assertArrayEquals(new int[] {0, 4, -32}, firstVertex(new AnimatedSprite(0, 0, 0, 1, 0, 0, 0).createFrame()));
        assertArrayEquals(new int[] {-32, 4, 0}, firstVertex(new AnimatedSprite(0, 0, 0, 2, 0, 0, 0).createFrame()));
        Model turned = new AnimatedSprite(0, 0, 0, 3, 0, 0, 0).createFrame();
        assertArrayEquals(new int[] {0, 4, 32}, firstVertex(turned));
        // Vertex 1 has label 0, so no frame moves it; only the scale takes its y from 32 to 16.
        assertEquals(16, turned.vertexY[1]);
    }

    @Test
    void tweeningBlendsTowardTheNextFrame() {
        Client.tweening = true;
        AnimatedSprite sprite = new AnimatedSprite(0, 0, 0, 0, 0, 0, 0);
        assertEquals(8, sprite.createFrame().vertexY[0]);
        // The first advance leaves frame 0, whose length is 0, and the second sets elapsed to 1 of
        // frame 1's length 2, so 16 + (24 - 16) * 1 / 2 = 20.
        sprite.advance(1);
        sprite.advance(1);
        // Halfway through frame 1 (16) toward frame 2 (24).
        assertEquals(20, sprite.createFrame().vertexY[0]);
    }
}
