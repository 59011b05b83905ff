package com.norletor.scheduler;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
