// Stand-in for the kiosk's InputComponent (plfx.screen.input.group): one input of a form, here of a popup.
package plfx.screen.input.group;

import java.util.Map;

import javafx.scene.control.Control;

public interface InputComponent {

    boolean isValid();

    void putData(Map<String, Object> data);

    void getFocus();

    void onLostFocus();

    void setWarning(boolean warning);

    int getIndex();

    void update(Map<String, Object> data);

    Control getControl();
}
