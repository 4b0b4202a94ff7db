/*
 * Shows the signed-in user's card from the user-info manager and routes taps to other screens. A
 * new avatar starts from the album or the camera and is written to a file. The file is clipped in
 * UserClippingImageActivity and uploaded with OssUploader. The portrait URL is parsed from the
 * upload answer and sent through the host MainActivity's updateinfo request, and the returned user
 * info is saved and redrawn. Each step is chained through onActivityResult and the upload and
 * network callbacks, told apart by the REQUEST_ codes. Results from other screens just redraw the
 * card.
 */
package com.lanvifen.race.activity.userhome

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.ImageLoader2
import com.lanvifen.race.R
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.activity.facecollect.FaceLivenessExpActivity
import com.lanvifen.race.base.BaseFragment
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.ChoosePhotoDialog
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkRequest
import com.lanvifen.race.provider.ProviderUtil
import com.lanvifen.race.provider.XmlParseUtil
import com.lanvifen.race.utils.OssUploader
import com.lanvifen.utils.JsonUtil
import com.lanvifen.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_user_home.*
import java.io.File

/**
 * 个人中心: the user's card (avatar, name, school) and the ways to the profile, face collection,
 * eye shield and settings screens. A new avatar is cropped, uploaded and saved to the profile.
 */
class UserHomeMainFragment : BaseFragment(), View.OnClickListener, NetWorkRequest.OSSUploadCallback, NetWorkAct.NetCallback {
    private var photoDialog: ChoosePhotoDialog? = null
    /**
     * One fixed file for camera shots, so each photo overwrites the last; built on first use.
     */
    private val cameraFile by lazy { File(AppPaths.imageDir, "camera.jpg") }

    override fun getLayoutId(): Int = R.layout.fragment_user_home

    override fun initListener() {
        super.initListener()
        for (view in arrayOf(iv_avatar, ll_user_card, item_user_info, item_face_collect, item_eye_shield, item_user_setting)) {
            view.setOnClickListener(this)
        }
        showUserInfo()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) showUserInfo()
    }

    fun showUserInfo() {
        val info = EkwRaceApp.getInstance().userInfoManager?.userInfo
        // Does nothing before the fragment has a view or while no user info is loaded.
        if (info == null || view == null) return
        ImageLoader2.with(hostActivity).load(info.portraitUrl).placeholder(R.mipmap.center_normal_head)
            .error(R.mipmap.center_normal_head).circleCrop().into(iv_avatar)
        tv_user_name.text = info.realName
        // Joins the non-empty school and class names with a space: school "A" with no class gives
        // "A", and both missing give an empty line.
        tv_user_school.text = listOf(info.region?.schoolName, info.region?.className).filter { !it.isNullOrEmpty() }.joinToString(" ")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_avatar -> showPhotoDialog()
            // The result from this screen falls to the else branch of onActivityResult, which
            // redraws the card.
            R.id.ll_user_card, R.id.item_user_info -> startActivityForResult(Intent(hostActivity, UserInfoAct::class.java), REQUEST_USER_INFO)
            R.id.item_face_collect -> startActivityForResult(Intent(hostActivity, FaceLivenessExpActivity::class.java)
                .putExtra("collectState", "1").putExtra("requestCode", REQUEST_FACE), REQUEST_FACE)
            R.id.item_eye_shield -> startActivity(Intent(hostActivity, EyeShieldAct::class.java))
            R.id.item_user_setting -> startActivity(Intent(hostActivity, UserSettingAct::class.java))
            // These ids are the photo dialog's buttons, handled here because the fragment is
            // passed to the dialog as its click listener.
            R.id.user_avatar_photo_album -> {
                photoDialog?.dismiss()
                startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ALBUM)
            }
            R.id.user_avatar_take_pictures -> {
                photoDialog?.dismiss()
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePicture()
                } else {
                    // Asked through the fragment, so the answer comes to this fragment's
                    // onRequestPermissionsResult under REQUEST_CAMERA.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                }
            }
        }
        TrackUtils.trackViewOnClick(v)
    }

    private fun showPhotoDialog() {
        photoDialog = ChoosePhotoDialog(hostActivity, this).also { it.show() }
    }

    private fun takePicture() {
        cameraFile.parentFile?.mkdirs()
        // The camera app gets a FileProvider content URI with write permission granted, not a file
        // path.
        val uri = FileProvider.getUriForFile(hostActivity, ProviderUtil.getFileProviderName(hostActivity), cameraFile)
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A refusal does nothing; only a grant opens the camera.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) takePicture()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled pick carries no data and stops here. A picked image is copied over
            // album.jpg before clipping.
            REQUEST_ALBUM -> data?.data?.let { uri ->
                val file = File(AppPaths.imageDir, "album.jpg")
                hostActivity.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                clipAvatar(file.path)
            }
            // RESULT_OK is checked here because cameraFile can still hold an earlier shot when the
            // user cancels.
            REQUEST_CAMERA -> if (resultCode == Activity.RESULT_OK) clipAvatar(cameraFile.path)
            REQUEST_CLIP -> data?.getStringExtra("result_path")?.let { path ->
                val key = "raceapp/portrait/" + EkwRaceApp.getInstance().uid + "_" + System.currentTimeMillis() / 1000 + ".jpg"
                OssUploader(hostActivity, this).upload(path, REQUEST_CLIP, key, "user_face", "", key, false)
            }
            else -> showUserInfo()
        }
    }

    private fun clipAvatar(path: String) {
        startActivityForResult(Intent(hostActivity, UserClippingImageActivity::class.java).putExtra("path", path), REQUEST_CLIP)
    }

    override fun onStart(TaskId: Int) {
    }

    override fun onOssOrder(orderId: String?, TaskId: Int) {
    }

    override fun onLoading(progress: Float, TaskId: Int) {
    }

    override fun onSuccess(url: String?, orderId: String?, TaskId: Int) {
        // The portrait URL is parsed from the orderId argument. A parse exception or an empty
        // result goes to onFailure and shows the same toast.
        val portraitUrl = runCatching { XmlParseUtil.parseAvatar(orderId) }.getOrNull()
        if (portraitUrl.isNullOrEmpty()) return onFailure(url, orderId, TaskId)
        (hostActivity as MainActivity).reqPostParams("https://mapi.example/user/updateinfo", arrayOf("portraitUrl"), arrayOf(portraitUrl),
            REQUEST_PORTRAIT, this, true)
    }

    override fun onFailure(errMsg: String?, orderId: String?, TaskId: Int) {
        ToastUtil.getInstance().showCustomToast(hostActivity, "头像上传失败，请重试~", true)
    }

    override fun onReqSuccess(result: String?, mRequestId: Int) {
        // Any reply that parses as user info replaces the stored profile and redraws; mRequestId
        // is not checked.
        JsonUtil.fromJson(result, UserInfoEntity::class.java)?.let {
            EkwRaceApp.getInstance().userInfoManager.saveUserInfo(it)
            showUserInfo()
        }
    }

    override fun onReqFailure(error: Int, result: String?, mRequestId: Int) {
        NetErrorUtils.showFailureResult(error, hostActivity, result, true)
    }

    companion object {
        const val avatarFileName = "avatar.jpg"
        /**
         * Distinct codes shared by activity results, the camera permission and the portrait
         * update, so each handler can tell them apart.
         */
        private const val REQUEST_USER_INFO = 171
        private const val REQUEST_FACE = 172
        private const val REQUEST_ALBUM = 173
        private const val REQUEST_CAMERA = 174
        private const val REQUEST_CLIP = 175
        private const val REQUEST_PORTRAIT = 176
    }
}
