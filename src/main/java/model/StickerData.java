package model;

/** Text and colour of a text sticker, as entered in a {@link widget.TextEditDialog}. */
public final class StickerData {

    public final String text;

    public final int color;

    public StickerData(String text, int color) {
        this.text = text;
        this.color = color;
    }
}
