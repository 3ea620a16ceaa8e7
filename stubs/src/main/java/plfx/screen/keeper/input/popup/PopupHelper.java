// Stand-in for the kiosk's PopupHelper (plfx.screen.keeper.input.popup): shows a one-field popup through the kiosk that set itself as host.
package plfx.screen.keeper.input.popup;

import java.util.Map;

import plfx.screen.ScreenListener;
import plfx.screen.input.group.InputComponent;
import ru.softlogic.input.model.field.IdentityField;

public final class PopupHelper {

    public interface Host {
        void showPopup(IdentityField field, InputComponent component, Map<String, Object> context);
    }

    private static Host host;

    private PopupHelper() {
    }

    public static void setHost(Host h) {
        host = h;
    }

    public static void showPopup(IdentityField field, InputComponent component, Map<String, Object> context,
            ScreenListener listener, int x, int y) {
        host.showPopup(field, component, context);
    }
}
