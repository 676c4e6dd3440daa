package client;

final class Utils {

    /**
     * True when there is no frame to apply (-1), so a copy may share the face alphas.
     */
    static boolean checkFrame(int frame) {
        // Only -1 counts; any other negative frame gives false.
        return frame == -1;
    }
}
