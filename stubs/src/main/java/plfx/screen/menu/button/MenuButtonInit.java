// Stand-in for the kiosk's MenuButtonInit (plfx.screen.menu.button): what one menu button shows and does.
package plfx.screen.menu.button;

public class MenuButtonInit {

    private final String text;
    private final boolean disable;
    private final ActionListener listener;

    public MenuButtonInit(String type, String text, String image, String style, String description, boolean disable,
            ActionListener listener) {
        this.text = text;
        this.disable = disable;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public boolean isDisable() {
        return disable;
    }

    public ActionListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return text + (disable ? " (disabled)" : "");
    }
}
