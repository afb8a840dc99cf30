package widget.command;

/**
 * Some command support set state with toggle.
 * Actually it is not a command.
 * It just record if some command is "on" or "off" or "toggle"
 */
public class ToggleState {
    protected boolean enabled;
    protected boolean toggle;

    /**
     * Matching ignores case. A null or unrecognised cmd leaves both flags false, which callers
     * treat as "off".
     */
    public ToggleState(String cmd) {
        if ("off".equalsIgnoreCase(cmd)) {
            enabled = false;
        } else if ("on".equalsIgnoreCase(cmd)) {
            enabled = true;
        } else if ("toggle".equalsIgnoreCase(cmd)) {
            toggle = true;
        }
    }
}
