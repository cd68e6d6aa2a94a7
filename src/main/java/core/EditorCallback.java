package core;

/** Host of a picture edit view, set with PictureEditView.setOnPathListener. */
public interface EditorCallback {
}
