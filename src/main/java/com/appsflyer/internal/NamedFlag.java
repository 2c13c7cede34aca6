/*
 * Pairs a name with a fixed flag and a settable status that starts null.
 */
package com.appsflyer.internal;

public final class NamedFlag {
    public final String name;
    public Boolean status;
    public final Boolean flag;

    public NamedFlag(String name, Boolean flag) {
        this.name = name;
        this.flag = flag;
    }
}
