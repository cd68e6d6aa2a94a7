package widget;

import model.StickerData;

/** Receives the text a {@link TextEditDialog} produced. */
public interface TextInputListener {

    void onText(StickerData stickerInfoData);
}
