package com.jalrorel.sdk;

import javax.microedition.midlet.MIDlet;

import unnamed.AppGuard;

public abstract class HCMIDlet extends MIDlet {
    public abstract void tick();

    public HCMIDlet() {
        // Register this MIDlet instance with AppGuard
        AppGuard.setMidlet(this);
    }

    public final boolean equals(Object obj) {
        // Delegate the equality check to AppGuard, falling back to the default check on failure
        try {
            return AppGuard.isValid(obj);
        } catch (Exception e) {
            return super.equals(obj);
        }
    }
}
