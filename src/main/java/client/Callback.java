/*
 * Event hook whose onEvent does nothing unless a subclass overrides it.
 */
package client;

public class Callback {
    
    public void onEvent(int type) {
    }
}
