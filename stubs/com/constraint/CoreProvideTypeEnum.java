/* Stand-in for the SingSound speech-scoring SDK (com.constraint): where scoring runs. */
package com.constraint;

public enum CoreProvideTypeEnum {
    CLOUD("cloud"), NATIVE("native"), AUTO("auto");
    private final String value;

    CoreProvideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
