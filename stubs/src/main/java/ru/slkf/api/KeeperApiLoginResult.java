// Stand-in for the kiosk's Keeper API type KeeperApiLoginResult (ru.slkf.api): a session, or a login PIN to confirm.
package ru.slkf.api;

public class KeeperApiLoginResult {

    private final KeeperApiSession session;
    private final KeeperApiLoginPin loginPin;

    public KeeperApiLoginResult(KeeperApiSession session, KeeperApiLoginPin loginPin) {
        this.session = session;
        this.loginPin = loginPin;
    }

    public KeeperApiSession getSession() {
        return session;
    }

    public KeeperApiLoginPin getLoginPin() {
        return loginPin;
    }
}
