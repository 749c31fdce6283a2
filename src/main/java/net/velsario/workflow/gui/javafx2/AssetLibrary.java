package net.velsario.workflow.gui.javafx2;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * The editor's assets below a base URL: skin/main.css, forms/&lt;plugin name&gt;.fxml and
 * images/&lt;file name&gt;.
 */
public class AssetLibrary {

    private static String resourcesBase;
    private static Map<String, Image> images = new HashMap<String, Image>();

    private AssetLibrary() {
    }

    public static void initialize(String base) {
        resourcesBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        images.clear();
    }

    /**
     * The base URL, without a trailing slash.
     */
    public static String getResourcesBase() {
        return resourcesBase;
    }

    /**
     * Never null: an image is cached and loads in the background, so a missing file shows as an
     * image whose error flag turns true.
     */
    public static Image getImage(String fileName) {
        Image image = images.get(fileName);
        if (image == null) {
            image = new Image(resourcesBase + "/images/" + fileName, true);
            images.put(fileName, image);
        }
        return image;
    }
}
