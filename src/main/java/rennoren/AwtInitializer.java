package rennoren;

import java.awt.Toolkit;

/**
 * Starts AWT's toolkit; constructing one is all it does.
 */
public class AwtInitializer {
    public AwtInitializer() {
        Toolkit.getDefaultToolkit();
    }
}
