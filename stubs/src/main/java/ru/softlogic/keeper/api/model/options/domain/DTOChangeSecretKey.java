// Stand-in for the SmartKeeper API DTO DTOChangeSecretKey (ru.softlogic.keeper.api.model.options.domain): only the members the module and the stand-ins use.
package ru.softlogic.keeper.api.model.options.domain;

public class DTOChangeSecretKey {

    private String secret;

    public DTOChangeSecretKey() {
    }

    public DTOChangeSecretKey(String secret) {
        this.secret = secret;
    }
}
