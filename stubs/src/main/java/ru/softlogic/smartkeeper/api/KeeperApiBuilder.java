// Stand-in for the SmartKeeper API client's KeeperApiBuilder: makes the HTTP client of the Keeper server.
package ru.softlogic.smartkeeper.api;

public class KeeperApiBuilder {

    private final RequestHeadersHelper helper;
    private final String url;
    private boolean log;

    public KeeperApiBuilder(RequestHeadersHelper helper, String url) {
        this.helper = helper;
        this.url = url;
    }

    public KeeperApiBuilder log() {
        log = true;
        return this;
    }

    public KeeperApi build() {
        return new KeeperApi(helper, url, log);
    }
}
