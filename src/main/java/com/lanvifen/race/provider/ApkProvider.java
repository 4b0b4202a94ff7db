package com.lanvifen.race.provider;

import androidx.core.content.FileProvider;

/**
 * description: apk安装
 */

public class ApkProvider extends FileProvider {

}
