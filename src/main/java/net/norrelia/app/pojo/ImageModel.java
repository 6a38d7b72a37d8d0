/*
 * Holds the drawable resource id of one intro image, read and written through its accessors.
 */
package net.norrelia.app.pojo;

public class ImageModel {
    private int image_drawable;

    public int getImage_drawable() {
        return image_drawable;
    }

    public void setImage_drawable(int image_drawable) {
        this.image_drawable = image_drawable;
    }
}
