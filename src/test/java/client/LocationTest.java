/*
 * Tests that Location.load decodes location records from an in-memory zip archive built by
 * TestFiles, and that Location.forType then returns the record at each index with its decoded
 * fields. Each record is a run of opcode bytes with their operands, closed by a 0 byte.
 */
package client;

import static client.TestFiles.archive;
import static client.TestFiles.bytes;
import static client.TestFiles.locations;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class LocationTest {

    @Test
    void loadsAndDecodesTypesFromAnArchive() throws Exception {
        // Opcodes 30, 31 and 36 land in action slots 0, 1 and 6, with the text "hidden" leaving
        // its slot null, and a short of 65535 comes back as -1.
        Location.load(archive(locations(
                bytes(2, "Tree", 30, "Chop", 31, "hidden", 36, "Look", 14, 2, 15, 3, 0),
                bytes(2, "Rock", 17, 18, 21, 23, 24, (short) 65535, 28, 40, 60, (short) 7, 64, 0),
                bytes(3, "data", 73, 77, (short) 3, (short) 65535, 2, (short) 5, (short) 65535, (short) 6, 0))));

        Location tree = Location.forType(0);
        assertEquals("Tree", tree.name);
        assertArrayEquals(new String[] {"Chop", null, null, null, null, null, "Look", null, null}, tree.actions);
        assertEquals(List.of(2, 3), List.of(tree.sizeX, tree.sizeY));
        assertTrue(tree.walkable);
        Location rock = Location.forType(1);
        assertEquals("Rock", rock.name);
        assertEquals(List.of(false, false, true, true, false),
                List.of(rock.walkable, rock.selectable, rock.castsShadow, rock.lit, rock.interactive));
        assertEquals(List.of(-1, 40, 7), List.of(rock.animationId, rock.brightness, rock.minimapIcon));
        Location third = Location.forType(2);
        assertArrayEquals("data".getBytes(), third.extraData);
        assertTrue(third.transparent);
        assertEquals(List.of(3, -1), List.of(third.morphFrom, third.morphTo));
        // The count byte 2 reads three entries.
        assertArrayEquals(new int[] {5, -1, 6}, third.varpBranch);

        // A second lookup of the same type returns the identical object, not a fresh decode.
        assertSame(tree, Location.forType(0));
    }

    @Test
    void hasActionsIsOpcode19ElseDerivedFromModelsAndActions() throws Exception {
        // Without opcode 19, opcode 5 gives true, and opcode 1 gives true unless a 22 follows with
        // no action after it; the empty record gives false, and opcode 19 sets the flag from its
        // operand even over models and an action.
        Location.load(archive(locations(
                bytes(0),
                bytes(5, 1, (short) 1, 0),
                bytes(1, 1, (short) 1, 10, 0),
                bytes(1, 1, (short) 1, 22, 0),
                bytes(1, 1, (short) 1, 22, 30, "Open", 0),
                bytes(19, 0, 5, 1, (short) 1, 30, "Open", 0),
                bytes(19, 1, 0))));

        assertEquals(List.of(false, true, true, false, true, false, true),
                IntStream.range(0, 7).mapToObj(type -> Location.forType(type).hasActions).toList());
    }
}
