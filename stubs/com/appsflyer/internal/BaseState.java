package com.appsflyer.internal;

/**
 * Stand-in for the attribution SDK's state of a feature (as the code names it).
 */
public abstract class BaseState {
    protected final String name;
    protected final String value;
    protected final boolean done;

    protected BaseState(String name, String value, boolean done) {
        this.name = name;
        this.value = value;
        this.done = done;
    }

    public abstract StateType getState();
}
