/*
 * Binds a scoped name to one string slot of a VariableStore through an index registered once in
 * the constructor; a null scope maps to the global scope.
 */
package app.engine.data;

public class StringVariable {
    private int index = -1;
    private VariableStore store;

    public StringVariable(String name, VariableStore store) {
        this(null, name, store);
    }

    public StringVariable(String scope, String name, VariableStore store) {
        this.index = store.registerStringVariable(scope, name);
        this.store = store;
    }

    public String getValue() {
        return this.store.getStringValue(this.index);
    }

    public void setValue(String v) {
        this.store.setStringValue(this.index, v);
    }
}
