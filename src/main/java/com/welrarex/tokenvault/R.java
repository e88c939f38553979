package com.welrarex.tokenvault;

public final class R {
    private R() {}
}
