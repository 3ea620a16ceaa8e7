// Stand-in for the kiosk's ActionListener (plfx.screen.menu.button): a press of a menu button.
package plfx.screen.menu.button;

public interface ActionListener {

    void onAction();
}
