// Stand-in for the kiosk's GuiNotifier (plfx): shows an error notice; here it prints one line.
package plfx;

public final class GuiNotifier {

    private GuiNotifier() {
    }

    public static void notifyError(String message) {
        System.out.println("== ERROR " + message);
    }

    public static void notifyError(Exception ex) {
        notifyError(String.valueOf(ex));
    }
}
