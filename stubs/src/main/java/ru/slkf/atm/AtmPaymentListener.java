// Stand-in for the kiosk's AtmPaymentListener (ru.slkf.atm): answers of the kiosk's cash acceptor.
package ru.slkf.atm;

public interface AtmPaymentListener {

    void onBack();

    void onExit();

    void onPay(int sum);

    void onAction(String action);
}
