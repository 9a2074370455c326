/*
 * Forwards Glide's option and component hooks to one MyAppGlideModule and supplies the factory
 * Glide uses for request managers. Its result depends on that module, because this class keeps no
 * settings of its own.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.fenvodex.bt.util.GlideRequests;
import com.fenvodex.bt.util.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Glide's registration class, which Glide looks up by this name: it delegates to MyAppGlideModule
 * and makes the app's request managers GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * This one instance receives every forwarded call, so any state it holds is shared by
     * applyOptions and registerComponents.
     */
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * The context is not kept, because the delegate is already built by the field initializer.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No module classes are excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // This constructor reference makes every request manager a GlideRequests, which the cast
        // in GlideApp.with depends on.
        return GlideRequests::new;
    }
}
