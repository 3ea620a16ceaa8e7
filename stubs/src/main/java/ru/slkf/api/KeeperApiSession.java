// Stand-in for the kiosk's Keeper API type KeeperApiSession (ru.slkf.api): a signed-in client.
package ru.slkf.api;

public interface KeeperApiSession {

    String getLogin();

    long getBalance();
}
