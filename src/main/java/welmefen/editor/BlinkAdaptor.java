/*
 * Contract for cursor blinkers that call an EditorPanel's draw and erase methods.
 */
package welmefen.editor;

import welmefen.app.EditorPanel;

/** Blinks the cursor of its owner until it is destroyed. */
public interface BlinkAdaptor {
    public void setOwner(EditorPanel aPanel);

    public void destroy();
}
