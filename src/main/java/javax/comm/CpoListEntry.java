/*
 * Node of a singly linked list, each node holding one ownership listener.
 */
package javax.comm;

class CpoListEntry {
    CpoListEntry next;
    CommPortOwnershipListener listener;

    CpoListEntry(CommPortOwnershipListener lsnr) {
        listener = lsnr;
        next = null;
    }
}
