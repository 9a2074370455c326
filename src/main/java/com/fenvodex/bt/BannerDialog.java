/*
 * Shows a banner as a titleless, cancelable dialog. The banner's detail image is loaded into an
 * ImageView with Glide while a progress view shows. Once the load ends, whether it succeeded or
 * failed, the progress view hides and the close view appears. Tapping the image opens the banner's
 * link through an ACTION_VIEW intent, and dismissing the dialog in any way clears the Glide
 * request on the image.
 */
package com.fenvodex.bt;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fenvodex.bt.json.BannerData;
import com.fenvodex.bt.util.GlideApp;
import com.fenvodex.bt_reader.R;

class BannerDialog extends Dialog {

    private BannerData.Item mBanner;

    private ImageView mDetail;
    private View mProgress;
    private View mClose;


    BannerDialog(Context context, BannerData.Item banner) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own shapes show around the
        // content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.mBanner = banner;

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.dialog_banner);

        mDetail = findViewById(R.id.banner_detail);
        mProgress = findViewById(R.id.banner_progress);
        // Looked up before loading: Glide may call the listener synchronously
        mClose = findViewById(R.id.banner_cancel);

        GlideApp.with(mDetail).load(mBanner.detail)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Failure is handled the same as success, so the close view is revealed in
                        // both cases; returning false lets Glide go on with its default handling
                        // of the target.
                        mProgress.setVisibility(View.GONE);
                        mClose.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mProgress.setVisibility(View.GONE);
                        mClose.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(mDetail);


        mDetail.setOnClickListener(v -> {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mBanner.link));
            getContext().startActivity(viewIntent);
        });

        mClose.setOnClickListener(v -> {
            dismiss();
        });

        setOnDismissListener(dialogInterface -> {
            // Clearing the view cancels a load still in flight and releases the image once the
            // dialog is gone.
            GlideApp.with(mDetail).clear(mDetail);
        });

    }

}
