// Stand-in for the analytics agent (not served here): the listener told when a session starts.
package com.flurry.android;

public interface b {
    void a();
}
