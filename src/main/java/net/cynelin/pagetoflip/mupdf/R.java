package net.cynelin.pagetoflip.mupdf;

public final class R {
}
