package com.google.firebase.pnv;

public final class R {
    private R() {
    }
}
