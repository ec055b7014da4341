package fifty.shades.utils;

/**
 * One page of a TutorialFragment: an image and the text under it.
 */
public class Tutorial {

    private int imageResource;
    private String text;

    public Tutorial(int imageResource, String text) {

        this.imageResource = imageResource;
        this.text = text;
    }

    public int getImageResource() {

        return imageResource;
    }

    public String getText() {

        return text;
    }
}
