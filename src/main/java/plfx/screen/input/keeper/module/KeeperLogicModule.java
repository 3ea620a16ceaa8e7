/*
 * Contract for keeper modules: report an inactivity timeout and react when it expires.
 */
package plfx.screen.input.keeper.module;

public interface KeeperLogicModule {
    
    public int getInactivityTimeout();

    public void onTimeOut();
    
}
