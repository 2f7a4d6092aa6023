package uts.sdk.modules.pcmRealtime;

public final class R {
    private R() {}
}
