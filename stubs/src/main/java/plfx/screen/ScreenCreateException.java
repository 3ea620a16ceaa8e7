// Stand-in for the kiosk's ScreenCreateException (plfx.screen): a screen could not be made.
package plfx.screen;

public class ScreenCreateException extends Exception {

    public ScreenCreateException(String message) {
        super(message);
    }
}
