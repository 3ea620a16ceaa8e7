// Stand-in for the form model's ModelEnvironment (ru.softlogic.input.model): the data a screen is shown with.
package ru.softlogic.input.model;

import java.util.Map;

public class ModelEnvironment {

    private final Map<String, Object> data;

    public ModelEnvironment(Map<String, Object> data, Object resources, double scale, Object locale) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
