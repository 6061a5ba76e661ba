/*
 * Blinks the editor panel's cursor on a background thread that alternately draws and erases it
 * every 600 ms. setOwner supplies the panel and starts the thread; destroy or a null owner ends
 * it.
 */
package welmefen.editor;

import welmefen.app.EditorPanel;

public class MSBlinkAdaptor implements BlinkAdaptor {
    volatile EditorPanel editorPanel;
    volatile CursorBlinker cursorBlinker;

    public MSBlinkAdaptor() {
        cursorBlinker = new CursorBlinker();
    }

    /** Starts the blinker on its first call, once there is an owner to blink. */
    public void setOwner(EditorPanel aPanel) {
        this.editorPanel = aPanel;
        Thread blinker = cursorBlinker;
        if (blinker != null && blinker.getState() == Thread.State.NEW)
            blinker.start();
    }

    public void destroy() {
        this.cursorBlinker = null;
    }

    private class CursorBlinker extends Thread {
        public void run() {
            boolean drawing = false;
            // The loop runs only while this thread is still the current blinker, so destroy, which
            // clears the field, stops it within one more pass.
            while (cursorBlinker == Thread.currentThread()) {

                if (editorPanel == null) {
                    // Stop blinking once there is no owner.
                    cursorBlinker = null;
                    return;
                }

                drawing = !drawing;
                if (drawing) {
                    editorPanel.drawCursor();
                } else  {
                    editorPanel.eraseCursor();
                }
                try {
                    sleep(600);
                } catch (Exception e) {}
            }
        }
    }
}
