/*
 * Loads the archive named by the first argument, then prints one location's properties and placed
 * model, five ticks of spot animation 0, and every tick of a particle until it dies. The archive's
 * tables are first loaded into static caches so the lookups that follow can find them. Models come
 * from the Renderer, which hands their files to Model.
 */
package client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Reads an archive and shows a location, its placed model, spot animation 0 and a fire particle.
 * Usage: java -cp target/classes client.Example ARCHIVE LOCATION_ID
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // The whole archive is read into memory, and a missing argument throws
        // ArrayIndexOutOfBoundsException.
        Archive archive = new Archive(Files.readAllBytes(Path.of(args[0])));
        Location.load(archive);
        SpotAnimation.load(archive);
        Model.loadFrames(archive);
        Renderer renderer = new Renderer(archive);

        // A location id that is not a number throws NumberFormatException.
        Location location = Location.forType(Integer.parseInt(args[1]));
        System.out.println("location " + location.type + ": " + location.name
                + ", actions " + Arrays.toString(location.actions));
        System.out.println("size " + location.sizeX + "x" + location.sizeY + ", walkable " + location.walkable
                + ", selectable " + location.selectable + ", hasActions " + location.hasActions
                + ", lit " + location.lit + ", castsShadow " + location.castsShadow);

        location.addModels(renderer);
        if (location.allModelsReady()) {
            // Asks for type 10, rotation 1 and corner heights 0, 16, 32 and 8; frame -1 applies no
            // frame.
            Model model = location.getModel(10, 1, 0, 16, 32, 8, -1);
            System.out.println(model == null ? "no model of type 10"
                    : "model: " + model.vertexCount + " vertices, height " + model.modelHeight
                    + ", first vertex " + vertex(model));
        } else {
            System.out.println("models not ready");
        }

        // Without this request, createFrame gives null, because the spot's model has not yet been
        // handed to Model.
        renderer.requestModel(SpotAnimation.cache[0].modelId, 0);
        // The fourth argument picks spot animation 0.
        AnimatedSprite sprite = new AnimatedSprite(0, 0, 0, 0, 0, 0, 0);
        for (int tick = 0; tick < 5; tick++) {
            Model frame = sprite.createFrame();
            System.out.println("spot tick " + tick + ": "
                    + (frame == null ? "model not loaded" : "first vertex " + vertex(frame)));
            sprite.advance(1);
        }

        Particle particle = new Particle(ParticleType.types[0], new Vector3(0, 0, 0), 0, 0);
        // Ticks count from 1, and each state is printed before its update until isDead holds.
        for (int tick = 1; !particle.isDead(); tick++) {
            Vector3 position = particle.getPosition();
            System.out.println("particle tick " + tick + ": position (" + position.getX() + ", " + position.getY()
                    + ", " + position.getZ() + "), size " + particle.getSize() + ", alpha " + particle.getAlpha());
            particle.update();
        }
    }

    /**
     * Reads vertex 0, so a model without vertices throws.
     */
    private static String vertex(Model model) {
        return "(" + model.vertexX[0] + ", " + model.vertexY[0] + ", " + model.vertexZ[0] + ")";
    }
}
