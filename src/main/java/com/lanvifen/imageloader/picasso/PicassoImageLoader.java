package com.lanvifen.imageloader.picasso;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lanvifen.imageloader.EkImageLoader;
import com.lanvifen.imageloader.ImageLoadListener;
import com.lanvifen.imageloader.ImageLoaderType;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Only the two placeholder overloads load anything. The other overloads are empty and leave the
 * view unchanged.
 */
public class PicassoImageLoader implements EkImageLoader {

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int w, int h, int defultImage) {


        // url must be a local file path because it is wrapped with Uri.fromFile rather than
        // parsed.
        Picasso.with(activity)   // init context
                .load(Uri.fromFile(new File(url))) // image path
                .placeholder(defultImage)  //Placeholder image while loading
                .error(defultImage) //Placeholder picture when the picture fails to load
                .resize(w,h) //set width and height
                .centerCrop()  //center crop
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(view); //The ImageView that will be associated with the action request
    }

    @Override
    public void displayImage(Activity activity,String url, ImageView view,int defultImage) {

        Picasso.with(activity)   // init context
                .load(Uri.fromFile(new File(url))) // image path
                .placeholder(defultImage)  //Placeholder image while loading
                .error(defultImage) //Placeholder picture when the picture fails to load
                .fit()
                .centerCrop()  //center crop
               .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(view); //The ImageView that will be associated with the action request
    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view) {

    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype) {

    }

    @Override
    public void displayImage(Activity activity, String url, ImageView view, int defultImageID, ImageLoaderType imageloadertype, ImageLoadListener listener) {

    }

    @Override
    public void clearMemoryCache() {

    }
}
