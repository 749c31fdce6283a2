package net.velsario.workflow.gui.javafx2;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

/**
 * Turns JavaFX images into AWT images, which ImageIO can write.
 */
public class ImageConverter {

    private ImageConverter() {
    }

    public static BufferedImage convertToAwtImage(WritableImage image) {
        return SwingFXUtils.fromFXImage(image, null);
    }
}
