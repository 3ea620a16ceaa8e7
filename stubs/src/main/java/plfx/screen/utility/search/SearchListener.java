// Stand-in for the kiosk's SearchListener (plfx.screen.utility.search): requests of the search screen.
package plfx.screen.utility.search;

public interface SearchListener {

    void onRequest(String text);

    void onExit();

    void onBrowseNext();

    void onBrowsePrev();
}
