// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql.model;

public enum AqlItemTypeEnum {
    file("file"), folder("folder"), any("any");

    public final String signature;

    AqlItemTypeEnum(String signature) {
        this.signature = signature;
    }
}
