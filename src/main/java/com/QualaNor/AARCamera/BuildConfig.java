package com.QualaNor.AARCamera;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
