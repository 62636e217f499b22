package io.seltario.apps.combined;

public final class R {
    private R() {}
}
