package com.norletor.smartid.client;

/**
 * Source of the current time in milliseconds, e.g. System::currentTimeMillis.
 */
public interface Clock {
    long currentTimeMillis();
}
