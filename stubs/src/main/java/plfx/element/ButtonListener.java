// Stand-in for the kiosk's ButtonListener (plfx.element): a press of an SButton.
package plfx.element;

public interface ButtonListener {

    void onAction();
}
