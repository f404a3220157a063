package javax.comm;

import java.util.EventListener;

/**
 * Stand-in for the Java Communications API type that CpoListEntry holds; that API is not served.
 */
public interface CommPortOwnershipListener extends EventListener {
}
