/*
 * Stand-in for the vendor metrics client's record priority (no registry serves it).
 */
package com.amazon.client.metrics;

public enum Priority {
    NORMAL,
    HIGH
}
