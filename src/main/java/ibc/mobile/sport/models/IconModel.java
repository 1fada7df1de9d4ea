package ibc.mobile.sport.models;

/**
 * A POI icon: its stored name and its drawable resource.
 */
public class IconModel {

    private String text;
    private int imageId;

    public IconModel(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }
}
