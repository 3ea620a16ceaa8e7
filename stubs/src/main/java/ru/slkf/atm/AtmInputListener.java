// Stand-in for the kiosk's AtmInputListener (ru.slkf.atm): answers of the kiosk's payment input form.
package ru.slkf.atm;

import java.util.Map;

import ru.softlogic.input.model.InputElement;

public interface AtmInputListener {

    void onBack();

    void onExit();

    void onPay(Map<String, InputElement> data, Short serviceId, Integer sum);

    void onAction(String action);

    void onRedirect(int id);
}
