/*
 * Selects the shape given to a displayed image: unchanged, circular or rounded corners.
 */
package com.lanvifen.imageloader;

public enum ImageLoaderType {
    IMAGE_LOADER_DEFAULT,
    IMAGE_LOADER_CIRCLE,
    IMAGE_LOADER_ROUNDED
}
