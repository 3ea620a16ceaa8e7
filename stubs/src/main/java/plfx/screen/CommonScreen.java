// Stand-in for the kiosk's screen type CommonScreen (plfx.screen); the console kiosk implements it.
package plfx.screen;

import ru.softlogic.input.model.field.InitException;
import ru.softlogic.input.model.screen.description.ScreenDescription;

public interface CommonScreen {

    void setListener(ScreenListener listener);

    void init(ScreenDescription sd, ScreenInit si) throws InitException;
}
