package com.vivo.effectengine.widgets;

/**
 * The type attribute of Var and of variable commands: number (the default), string, or number[]
 * for a global array of doubles.
 */
public enum VariableType {
    NUMBER("number", null),
    STRING("string", null),
    NUMBER_ARRAY("number[]", double.class);

    private final String name;
    /**
     * The array element type passed to VariableStore.createArray; null for plain values.
     */
    public final Class elementType;

    VariableType(String name, Class elementType) {
        this.name = name;
        this.elementType = elementType;
    }

    /**
     * Case-insensitive; an empty or unknown name is a number.
     */
    public static VariableType fromName(String name) {
        for (VariableType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NUMBER;
    }

    public boolean isArray() {
        return elementType != null;
    }
}
