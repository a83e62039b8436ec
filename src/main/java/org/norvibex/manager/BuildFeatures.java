/*
 * Holds compile-time constant feature flags and a repository path string.
 */
package org.norvibex.manager;

final class BuildFeatures {
    static final boolean HD = true;
    static final boolean RELEASE_20 = true;
    static final boolean HUD_26 = true;
    static final String REPOSITORY = "";
}
