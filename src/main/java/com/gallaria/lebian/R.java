package com.gallaria.lebian;

public final class R {

    private R() {

    }
}
