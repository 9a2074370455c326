/*
 * Registers an app-level Glide module; its empty body keeps Glide's default settings.
 */
package com.fenvodex.bt.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule { }
