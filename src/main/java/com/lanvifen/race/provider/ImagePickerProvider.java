/*
 * Empty FileProvider subclass; all its behavior comes from FileProvider.
 */
package com.lanvifen.race.provider;

import androidx.core.content.FileProvider;

public class ImagePickerProvider extends FileProvider {


}
