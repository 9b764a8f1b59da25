package com.selvono.net.library;

public final class R {
}
