// Stand-in for the analytics agent (its SDK needs an API key that the app lacks): the listener told when a session starts.
package com.flurry.android;

public interface b {
    void a();
}
