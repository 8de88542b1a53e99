// Stand-in for Play Games' EventsClient (the real library is unavailable here): the app only obtains it.
package com.google.android.gms.games;

public class EventsClient {
    EventsClient() {}
}
