// Stand-in for the kiosk's MenuTemplateListener (plfx.screen.menu): the fixed buttons of a menu template.
package plfx.screen.menu;

public interface MenuTemplateListener {

    void onSearchService();

    void onPaymentState();

    void onCheckCopy();

    void onOffer(String offer);

    void onHelp();

    void onBack();

    void onExit();

    void onAction(String action);
}
