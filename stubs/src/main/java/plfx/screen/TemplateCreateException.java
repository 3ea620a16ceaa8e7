// Stand-in for the kiosk's TemplateCreateException (plfx.screen): a menu template could not be made.
package plfx.screen;

public class TemplateCreateException extends Exception {

    public TemplateCreateException(String message) {
        super(message);
    }
}
