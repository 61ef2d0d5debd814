package com.norsafen.tadarusalquran;

/** Options handed to an AdDelegate with the layout to show an ad in. */
public final class AdOptions
{
}
