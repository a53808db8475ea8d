package com.lanrera.reliancemf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanrera.reliancemf.permission.C2D_MESSAGE";
    }
}
