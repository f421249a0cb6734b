/*
 * Defines the two device roles. Each role has its own action names plus four shared ones, and
 * permission checks are answered by set membership.
 */
package care;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The device role and the actions it allows. */
public enum Role {
    CAREGIVER("caregiver", "照护端", "ZhihuCaregiver", "review", "observe",
            "delete", "clear", "export", "focus"),
    RECIPIENT("recipient", "被照护端", "ZhihuRecipient",
            "start", "speak", "pause", "demo", "signal", "forgetClip");

    public final String id, label, appName;
    private final Set<String> actions;

    Role(String id, String label, String appName, String... own) {
        this.id = id;
        this.label = label;
        this.appName = appName;
        // The names are copied into a HashSet first, because the list from Arrays.asList cannot
        // grow when the shared actions are added.
        actions = new HashSet<>(Arrays.asList(own));
        actions.addAll(Arrays.asList("settings", "notices", "quit", "family"));
    }

    /** Shared actions are allowed for every role; the rest depend on the role. */
    public boolean permits(String action) { return actions.contains(action); }

    /**
     * Only the recipient records sound; the caregiver never does.
     */
    public boolean captures() { return this == RECIPIENT; }
}
