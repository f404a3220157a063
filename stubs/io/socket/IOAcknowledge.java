package io.socket;

/**
 * Replacement for the old socket.io client's acknowledgement type; Comunicador calls none of its
 * members.
 */
public interface IOAcknowledge {
}
