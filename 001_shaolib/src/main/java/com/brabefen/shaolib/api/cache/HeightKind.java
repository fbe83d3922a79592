package com.brabefen.shaolib.api.cache;

public enum HeightKind {
    SOLID,
    NON_AIR
}
