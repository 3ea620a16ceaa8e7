// Stand-in for the kiosk's ScreenInit (plfx.screen): what a screen is initialised with (its model environment).
package plfx.screen;

import ru.softlogic.input.model.ModelEnvironment;

public class ScreenInit {

    private final ModelEnvironment modelEnvironment;

    public ScreenInit(ModelEnvironment modelEnvironment) {
        this.modelEnvironment = modelEnvironment;
    }

    public ModelEnvironment getModelEnvironment() {
        return modelEnvironment;
    }
}
