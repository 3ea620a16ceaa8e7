// Stand-in for the kiosk's button SButton (plfx.element): visibility and a listener, pressed by the console kiosk.
package plfx.element;

public class SButton {

    private boolean visible = true;
    private ButtonListener listener;

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void fire() {
        if (listener != null) {
            listener.onAction();
        }
    }
}
