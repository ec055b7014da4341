package fifty.shades.utils;

import java.io.Serializable;

/**
 * One page of a TutorialFragment: an image and the text under it.
 */
public class Tutorial implements Serializable {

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
