// Stand-in for the form model's InitException (ru.softlogic.input.model.field): a screen or field could not be initialised.
package ru.softlogic.input.model.field;

public class InitException extends Exception {

    public InitException(String message) {
        super(message);
    }
}
