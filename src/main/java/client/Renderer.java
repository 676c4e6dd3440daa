package client;

/**
 * What a scene asks for the models that it will draw.
 */
public final class Renderer {
    private final Archive models;

    /**
     * The archive is read on each request, not up front.
     */
    public Renderer(Archive models) {
        this.models = models;
    }

    /**
     * Hands the model's file, named by its id in decimal, to Model; type 0 asks for a model, the
     * only kind there is. A file the archive lacks leaves the model not loaded.
     */
    public void requestModel(int id, int type) {
        byte[] data = models.getFile(Integer.toString(id));
        if (data != null) {
            // Requesting again replaces the stored file; models already built are unaffected.
            Model.load(id, data);
        }
    }
}
