// Stand-in for the kiosk's Keeper API type KeeperApiLoginPin (ru.slkf.api): a sign-in waiting for its SMS PIN.
package ru.slkf.api;

public interface KeeperApiLoginPin {

    String getMsgCode();

    KeeperApiSession confirm(String pin) throws Exception;
}
