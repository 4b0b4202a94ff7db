/*
 * Shows one race's stages as a horizontal, paged card list, reloads the race data from the server
 * on every resume, and takes the user from a stage card through a deadline check, a confirmation
 * dialog and media downloads into RaceChallengeAct. Race and stage ids come from the launching
 * intent or a VIEW link and feed the info request tagged 134. Its success handler stores the
 * entity, rebuilds the adapter and records the server clock offset that later deadline checks use.
 * Adapter callbacks dispatch by type code to web pages or to enterStage. Failed loads swap the
 * content for an empty view, and tapping it restores the content and requests again.
 */
package com.lanvifen.race.activity.racehome

import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.CommonWebAct
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct
import com.lanvifen.race.activity.userhome.UserInfoAct
import com.lanvifen.race.adapter.RaceHomePageRecyclerViewAdapter
import com.lanvifen.race.adapter.RaceItemClickListener
import com.lanvifen.race.base.BaseLanvifenWebViewAct
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.config.AppPaths
import com.lanvifen.race.customview.EmptyView
import com.lanvifen.race.customview.dialog.CommonDialog
import com.lanvifen.race.customview.dialog.CustomDialog
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.PayUrlEntity
import com.lanvifen.race.entity.RaceEntity
import com.lanvifen.race.entity.RaceHomePageNewEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.NetWorkFileReqVideoUtil
import com.lanvifen.race.http.OraltrainingDownLoadDialog
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.ClickThrottleUtils
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.DensityUtils
import com.lanvifen.race.utils.LocalFileUtils
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.PermissionUtils
import com.lanvifen.race.utils.RecyclerPagerHelper
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.JsonBuilder
import com.lanvifen.utils.ToastUtil
import com.gyf.immersionbar.ImmersionBar
import kotlinx.android.synthetic.main.act_race_detail_new_layout.*
import kotlin.math.abs

class RaceDetailNewAct : NetWorkAct(), View.OnClickListener, NetWorkAct.NetCallback, EmptyView.OnEmptyClickListener {

    /**
     * Set together with stageIndex by enterStage each time a stage card is started.
     */
    private var currentUrl: String = ""
    private var stageIndex = 0
    private var raceId: String = ""
    private var stageId: String = ""
    /**
     * Seconds added to local epoch seconds to get server time; updateServerTimeOffset sets it, and
     * it stays zero until the first successful load.
     */
    private var serverTimeOffset = 0L
    /**
     * True once parseIntent found a link raceId or both extras; it gates the login dialog in
     * checkLoginState and the back-key handling in onKeyDown.
     */
    private var hasIntentParams: Boolean = false

    private lateinit var adapter: RaceHomePageRecyclerViewAdapter
    /**
     * Backs the adapter and is indexed by adapter position in checkAndStartRace; each successful
     * info response with at least one race replaces it with a fresh mutable copy.
     */
    private var raceList: List<RaceEntity> = mutableListOf()
    /**
     * Assigned only by a successful 134 response, so the rule and intro dialogs check
     * isInitialized before reading it.
     */
    private lateinit var homePageEntity: RaceHomePageNewEntity
    private lateinit var goLoginDialog: CustomDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_race_detail_new_layout)
        // Ids must be parsed here because onResume, which runs after onCreate, sends them in the
        // info request.
        parseIntent()
        initListeners()
        initNetwork()
    }

    private fun initNetwork() {
        initStatusBar()
        // Horizontal, non-reversed layout, so stage cards sit side by side and scroll sideways.
        val lataLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvRace.layoutManager = lataLayoutManager
        rvRace.addItemDecoration(SimpleDividerDecoration(this)) // 增加间隔
        val recyclerPagerHelper = RecyclerPagerHelper()
        val sidePadding = DensityUtils.dp2px(this, 36F)
        // The helper gets 36dp converted to pixels for the current screen density.
        recyclerPagerHelper.attach(rvRace, sidePadding)
        // Installs an adapter over the still-empty raceList so the list exists before the first
        // response arrives; onReqSuccess calls this again once data is loaded.
        initProgressDialog()
    }

    private fun initProgressDialog() {
        // Each call builds a new adapter over the current raceList and replaces the previous one
        // on rvRace, so the list renders again from the new data.
        adapter = RaceHomePageRecyclerViewAdapter(this, raceList)
        adapter.setChildClickListener(object : RaceItemClickListener {
            override fun onItemEvent(adapter: RaceHomePageRecyclerViewAdapter, v: View, url: String, position: Int, type: Int) {
                // Type 10 opens the URL with raceId and stageId appended, 11 starts the stage at
                // this position, and 12 opens the URL with raceId only; other codes are ignored.
                when (type) {
                    10 -> {
                        ZhugeTracker.getInstance().track(this@RaceDetailNewAct, "【去练习】-竞赛主页_练习册卡片")
                        val exerciseUrl = BaseLanvifenWebViewAct.addUrlParams(url, arrayOf("raceId", "stageId"), arrayOf(raceId, stageId))
                        // need_record is false for both web pages opened from cards.
                        openWebPage(exerciseUrl, false)
                    }
                    11 -> {
                        // Only the stage start is throttled; it proceeds when isFastClick returns
                        // false, so a rapid second tap does not open a second confirmation dialog.
                        if (!ClickThrottleUtils.isFastClick()) {
                            ZhugeTracker.getInstance().track(this@RaceDetailNewAct, "【开始竞赛】-竞赛主页_赛段卡片")
                            enterStage(url, position)
                        }
                    }
                    12 -> {
                        val historyUrl = BaseLanvifenWebViewAct.addUrlParams(url, arrayOf("raceId"), arrayOf(raceId))
                        openWebPage(historyUrl, false)
                    }
                    else -> {
                    }
                }
            }
        })
        rvRace.adapter = adapter
    }

    private fun enterStage(url: String, position: Int) {
        // position must match an index in raceList, because checkAndStartRace reads the race at
        // that index.
        currentUrl = url
        stageIndex = position
        checkAndStartRace(url, position)
    }

    private fun initListeners() {
        raceDetailsBack.setOnClickListener(this)
        tvService.setOnClickListener(this)
        raceIntroduction.setOnClickListener(this)
        raceRules.setOnClickListener(this)
        viewEmpty.setLoadListener(this)

        rvRace.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Scroll state changes are only logged; paging is handled by the helper attached
                // in initNetwork.
                LogUtils2.logError("onSccrollview", "==onScrollStateChanged======")
            }
        })
    }

    private fun openOnlineService() {
        // The tracking event records the source page as a property.
        ZhugeTracker.getInstance().trackWithProperties(mContext, "<进入在线客服页状态>- 在线客服页", arrayOf("来源页面"), arrayOf("竞赛主页_主页tab"))
        val intent = Intent(this, CommonWebAct::class.java)
        intent.putExtra("url", "https://mapi.contest.example/page/app/competition/service/question")
        // Unlike openWebPage, this page is opened with needRefresh false and without the newJsType
        // flag.
        intent.putExtra("needRefresh", false)
        startActivity(intent)
    }

    /**
     * 解析传递过来的信息
     */
    private fun parseIntent() {
        var intent: Intent? = null
        try {
            intent = this.intent
            if (intent != null) {
                // For a VIEW intent, the raceId query parameter names the race, with or without
                // extras (a browser or another app sends none), and counts as intent params.
                val linkRaceId = if (Intent.ACTION_VIEW == intent.action) intent.data?.getQueryParameter("raceId") else null
                if (linkRaceId != null) hasIntentParams = true
                // The !! throws when an extra is absent. The catch below then swallows it, so
                // without a link hasIntentParams becomes true only when both extras are present.
                raceId = linkRaceId ?: intent.getStringExtra("id_race")!!
                stageId = intent.getStringExtra("id_stage")!!
                hasIntentParams = true
            }
        } catch (e: Exception) {
            // With a link but no id_stage, raceId and hasIntentParams are already set before the
            // stageId line throws, so the link race still loads while stageId stays empty.
            e.printStackTrace()
        }
    }

    private fun initStatusBar() {
        // The view with id top_view is used as the title bar, and the page is not made full
        // screen.
        ImmersionBar.with(this).titleBar(R.id.top_view).fullScreen(false).navigationBarEnable(false).addTag("race_details").init()
    }

    override fun onPause() {
        super.onPause()
        // Set every time the page leaves the foreground; the flag lives in AppConfig, so other
        // pages can read it.
        AppConfig.needRefresh = true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the login page or a race, so the stage
        // list is reloaded each time.
        checkLoginState()
        loadRaceInfo()
    }

    private fun checkLoginState() {
        // Only pages opened with intent params prompt for login.
        if (!AppPrefs.getInstance().isLoggedIn && hasIntentParams) {
            goLoginDialog = CustomDialog(this)
            goLoginDialog.applyButtonMode(1)
            // Back and outside taps are both turned off, so the dialog's own button is its
            // remaining way out.
            goLoginDialog.setBackCancelable(false)
            goLoginDialog.setOutsideCancelable(false)
            goLoginDialog.setTitleText("账号未登录，请先登录")
            goLoginDialog.setOkButton("去登录") { button, dialog -> startActivity(Intent(mContext, StuLoginMainAct::class.java)) }
            goLoginDialog.show()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Applies to the back key on a page opened with intent params. If the user is logged in
        // and MainActivity does not head a running task, it starts MainActivity first so leaving
        // this page does not exit the app.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasIntentParams) {
            if (AppPrefs.getInstance().isLoggedIn) {
                if (!isActivityInRecentTasks(MainActivity::class.java)) {
                    val intent = Intent(this@RaceDetailNewAct, MainActivity::class.java)
                    startActivity(intent)
                    // Finishing after the start makes this back press replace the page with
                    // MainActivity instead of exiting the app.
                    finish()
                    return true
                }
            }
        }
        // Other keys, pages opened without intent params, logged-out users, and the case where
        // MainActivity was found all fall back to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Resolves the target through the package manager and compares that result with the base
     * activity of each of up to 10 running tasks; an intent that resolves to nothing gives false.
     */
    private fun isActivityInRecentTasks(activityClass: Class<MainActivity>): Boolean {
        val targetIntent = Intent(this@RaceDetailNewAct, activityClass); //我们要判断的activity
        val resolveInfo = targetIntent.resolveActivity(packageManager)
        if (resolveInfo != null) {
            val mActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val rti = mActivityManager.getRunningTasks(10);
            for (info in rti) {
                if (resolveInfo.equals(info.baseActivity)) {
                    return true;
                }
            }
        }
        return false
    }

    private fun openWebPage(url: String, isLocalData: Boolean) {
        val intent = Intent(this, CommonWebAct::class.java)
        val bundle = Bundle()
        // newJsType travels in a Bundle that putExtras merges into the intent alongside the direct
        // extras.
        bundle.putBoolean("newJsType", true)
        intent.putExtra("url", url)
        intent.putExtra("needRefresh", true)
        intent.putExtra("need_record", isLocalData)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private lateinit var doRaceTipDialog: CommonDialog
    private var freeSimulate = false
    /**
     * Refuses entry once the deadline has passed; otherwise it asks for confirmation and then
     * downloads media before starting the challenge.
     */
    private fun checkAndStartRace(url: String, position: Int) {
        if (raceList == null) {
            ToastUtil.getInstance().showCustomToast(this, "Error: 竞赛数据为空(list)", false)
            return
        }
        val race = raceList[position]
        if (race == null) {
            ToastUtil.getInstance().showCustomToast(this, "Error: 竞赛数据为空(pos）", false)
            return
        }
        // Server time in epoch seconds: local seconds plus serverTimeOffset.
        val curServerTime = System.currentTimeMillis() / 1000 + serverTimeOffset
        // A non-zero userAutoSubmitTime is the deadline; when it is zero, endTime is used instead,
        // and smallTime 0 selects the first expiry message.
        var startRaceTime = CommonUtils.toLongOrDefault(race.userAutoSubmitTime, 0)
        var smallTime = 0
        if (startRaceTime == 0L) {
            smallTime = 0
            startRaceTime = CommonUtils.toLongOrDefault(race.endTime, 0)
        } else smallTime = 1

        // Example: deadline 1200 and server time 1000 leave 200 seconds; at 1200 or later the
        // value is 0 or less, and entry is refused.
        var autoSubmitTime = startRaceTime - curServerTime

        ZhugeTracker.getInstance().trackWithProperties(this, "Log_Start_Race_Show_Time_Dialog", arrayOf("autoSubmitTime"), arrayOf(autoSubmitTime.toString()))
        //超过自动交卷时间就不能进入
        if (autoSubmitTime <= 0) {
            val autoTip: String
            if (smallTime == 0) {
                autoTip = "入场时间已过，无法进入答题"
            } else {
                autoTip = "答题时长已过，无法进入答题"
            }
            val autoSubmitDialog = CommonDialog(this@RaceDetailNewAct,
                    "提示",
                    autoTip,
                    "知道了",
                    CommonDialog.DialogClickListener { loadRaceInfo() })

            autoSubmitDialog.setBackCancelable(false) //设置为了防止点击返回键和外部，对话框消失。
            autoSubmitDialog.setOutsideCancelable(false)  //这样的话，用户只能点击知道了来关闭
            if (!autoSubmitDialog.isShowing) {
                autoSubmitDialog.show()
            }
            return
        }

        val readyRaceTipContent: String
        // When haveEntryRace is "1", the message shows the remaining minutes rounded up, e.g. 200
        // s gives ceil(3.33) = 4; otherwise it shows race.totalTime as received.
        if (raceList[position].haveEntryRace == "1") {
            readyRaceTipContent = "答题倒计时在首次进入答题时已启动，目前大约还剩"+kotlin.math.ceil(autoSubmitTime.toDouble() / 60).toLong()+"分钟答题时间，确定进入？"
        } else {
            readyRaceTipContent = "首次进入答题将启动答题倒计时，您有" + race.totalTime + "分钟的答题时间，确定进入？"
        }

        //开始竞赛确认弹窗  倒计时剩余时间不为0  未到自动上交的时间
        doRaceTipDialog = CommonDialog(this@RaceDetailNewAct, "提示",
                readyRaceTipContent,
                "确定",
                "取消",
                CommonDialog.DialogClickListener {
                    doRaceTipDialog.dismiss()
                    val raceEntity = raceList[position]
                    if (raceEntity != null) {
                        freeSimulate = false
                        // Video URLs and sound record URLs form one download list; files already
                        // present locally are dropped later by filterValidUrls.
                        val needDownFileList = ArrayList<String>(raceEntity.videoUrls)
                        needDownFileList.addAll(raceEntity.soundRecordUrls)

                        downloadVideosAndStart(url, needDownFileList)
                    }
                },
                CommonDialog.DialogClickListener { doRaceTipDialog.dismiss() })

        if (!doRaceTipDialog.isShowing) doRaceTipDialog.show()
    }

    private fun downloadVideosAndStart(url: String, videoUrls: List<String>) {
        // Only non-empty URLs whose files are not yet stored locally remain.
        var videoUrlList = filterValidUrls(videoUrls)
        //没有需要下载的文件，直接开始
        if (isListEmpty(videoUrlList)) {
            ZhugeTracker.getInstance().trackWithProperties(this, "Log_Start_Race_Download_Video", arrayOf("isDownedOver"), arrayOf("true"))
            startChallenge(url)
        } else {
            // The tracking event records whether a network is available and whether it is Wi-Fi.
            ZhugeTracker.getInstance().trackWithProperties(this, "Log_Start_Race_Download_Video", arrayOf("isDownedOver", "NetWork", "isWifi"), arrayOf("need download", NetWorkUtil.checkNetWork(this).toString() + "", NetWorkUtil.isWifi(this).toString() + ""))

            downloadRaceMedia(url, videoUrlList)
        }
    }

    private fun startChallenge(url: String) {

        val keys = arrayOf("type", "rid", "msg")
        val values = arrayOf("trace-and", raceId, "doRace begin")
        // The trace report, tagged 1, is posted before the empty-URL check, so it goes out even
        // when no challenge starts.
        reqPostParams(AppPaths.traceReportUrl, keys, values, 1, this, false)

        if (TextUtils.isEmpty(url)) return

        val gameUrl: String
        // Example: with raceId 7, "a/b" becomes "a/b?raceId=7" and "a?x=1" becomes
        // "a?x=1&raceId=7".
        if (url.contains("?"))
            gameUrl = url + "&raceId=" + this.raceId
        else
            gameUrl = url + "?raceId=" + this.raceId

        //开始竞赛
        val intent = Intent(this, RaceChallengeAct::class.java)
        intent.putExtra("id", raceId)
        intent.putExtra("url", gameUrl)
        intent.putExtra("newJsGobackKey", false)
        // Always false here, because checkAndStartRace clears it before each download.
        intent.putExtra("isFreeSimulate", freeSimulate)
        startActivity(intent)
    }

    private lateinit var downLoadDialog: OraltrainingDownLoadDialog
    private fun downloadRaceMedia(url: String, videoUrlList: ArrayList<String>) {
        // Each call creates a new download dialog; the same instance is handed to the completion
        // callback.
        downLoadDialog = OraltrainingDownLoadDialog(this@RaceDetailNewAct)
        val finalDownLoadDialog = downLoadDialog
        downLoadDialog.downBatchForDubbing(videoUrlList, mNetWorkReq, true, object : NetWorkFileReqVideoUtil(this@RaceDetailNewAct, finalDownLoadDialog) {
            override fun downSuccess() {
                //页面已关闭则不再继续
                if (this@RaceDetailNewAct.isFinishing) return
                // Network is checked again after the download before entering; without it only a
                // toast is shown.
                if (NetWorkUtil.checkNetWork(this@RaceDetailNewAct)) {
                    startChallenge(url)
                } else {
                    ToastUtil.getInstance().showStringRes(this@RaceDetailNewAct, R.string.no_net_hint)
                }
            }
        })
    }

    private fun isListEmpty(videoUrlList: ArrayList<String>): Boolean {
        return videoUrlList.size == 0
    }

    /**
     * Example: ["", "u1", "u2"] with u1 already stored locally gives ["u2"]; a null or empty input
     * gives an empty list.
     */
    private fun filterValidUrls(videoUrlList: List<String>?): ArrayList<String> {
        var list = ArrayList<String>()
        if (videoUrlList == null || videoUrlList.isEmpty()) return list
        for (url in videoUrlList) {
            if (!TextUtils.isEmpty(url) && !LocalFileUtils.isDubbingFileExists(url)) {
                list.add(url)
            }
        }
        return list
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        // Every failed request gets the generic error display; only the 134 info request also
        // swaps the page to the failure view.
        NetErrorUtils.showFailureResult(errorCode, this, result, true)
        when (where) {
            134 -> {
                // The server text is appended below the standard message only when it is not
                // blank.
                if ((result == null || result.isBlank()))
                    showLoadFailure(resources.getString(R.string.load_failure))
                else
                    showLoadFailure(resources.getString(R.string.load_failure) + "\n" + result)
            }
        }
    }

    override fun onReqSuccess(result: String?, where: Int) {
        when (where) {
            134 -> {
                try {
                    // Any parse or field error is caught and printed, leaving the page showing
                    // what it had before.
                    homePageEntity = JsonBuilder.toObject(result, RaceHomePageNewEntity::class.java)
                    if (homePageEntity != null) {
                        //请求成功，更新数据
                        val raceList = homePageEntity.race
                        // An empty race array keeps the previous list and adapter, although the
                        // titles below still update.
                        if (raceList.isNotEmpty()) {
                            this.raceList = raceList.toMutableList()
                            initProgressDialog()
                        }
                        raceTitle.text = homePageEntity.raceName
                        raceStage.text = homePageEntity.stageName

                        var isLastElemDisable = false
                        // Auto-scroll runs only when the response has races and the first race's
                        // curStatus is neither "0" nor "1".
                        isLastElemDisable =  raceList.isEmpty() || homePageEntity.race[0].curStatus == "0" || homePageEntity.race[0].curStatus == "1"
                        if (!isLastElemDisable) {
                            autoScrollRaceList()
                        }
                        // A non-numeric systemTime throws here; the catch leaves the old offset in
                        // place after the titles are already updated.
                        updateServerTimeOffset(homePageEntity.systemTime.toLong())
                    } else {
                        var errorMessage = resources.getString(R.string.race_center_load_failure)
                        showLoadFailure(errorMessage)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            139 -> {
                //付费练习模式 聚合版 返回未完善信息或者正常拼接的链接
                val payUrlEntity = JsonBuilder.toObject(result, PayUrlEntity::class.java)
                if (payUrlEntity != null) {
                    // Type "0" asks the user to complete their profile, "1" opens RacePayAct with
                    // the returned URL, and any other value does nothing.
                    if ("0" == payUrlEntity.type) {
                        showCompleteInfoDialog()
                    } else if ("1" == payUrlEntity.type) {
                        val intent = Intent(this, RacePayAct::class.java)
                        val bundle = Bundle()
                        bundle.putBoolean("newJsType", true)
                        intent.putExtras(bundle)
                        intent.putExtra("url", payUrlEntity.url)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Hides all race content and shows the empty view with the failure image and message; tapping
     * it runs the EmptyView onClick.
     */
    private fun showLoadFailure(errorMessage: String) {
        rvRace.visibility = View.GONE
        raceTitle.visibility = View.GONE
        raceStage.visibility = View.GONE
        rlRaceInfo.visibility = View.GONE
        viewEmpty.visibility = View.VISIBLE
        viewEmpty.setEmptyState(R.mipmap.ic_race_load_failure, errorMessage, 0)
    }

    /**
     * Example: server 1000 and local 990 give an offset of 10, which is reset to 0; server 1050
     * and local 1000 keep 50.
     */
    private fun updateServerTimeOffset(newSystem: Long) {
        val localTime = System.currentTimeMillis() / 1000
        serverTimeOffset = newSystem - localTime
        if (abs(serverTimeOffset) < 20) serverTimeOffset = 0
    }

    /**
     * Example with three races: after 200 ms, scrolls to position 1 are posted at 200 ms and to
     * position 2 at 400 ms; position 0 is where the list starts.
     */
    private fun autoScrollRaceList() {
        if (raceList.isEmpty()) return
        Handler().postDelayed(object : Runnable {
            override fun run() {
                //让列表依次滚动到每一项
                try {
                    for (position in 1 until raceList.size) {
                        rvRace.postDelayed({ rvRace.smoothScrollToPosition(position) }, 200L * position)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 200)
    }

    private fun showCompleteInfoDialog() {
        // Only a confirm action is given; it opens UserInfoAct.
        CommonDialog(this, "提醒", "报名之前，有些信息需要完善哦~", "去完善", "取消", CommonDialog.DialogClickListener {
            val intent = Intent(this@RaceDetailNewAct, UserInfoAct::class.java)
            startActivity(intent)
        }).show()
    }

    override fun onClick(v: View?) {
        when (v) {
            raceDetailsBack -> {
                ZhugeTracker.getInstance().track(mContext, "【返回】-竞赛主页")
                finish()
            }
            tvService -> openOnlineService()
            raceIntroduction -> {
                showIntroDialog()
            }
            raceRules -> {
                showRuleDialog()
            }
        }
        // Every click is reported to the click tracker, including views that match no branch.
        TrackUtils.trackViewOnClick(v)
    }

    private fun showRuleDialog() {
        // Does nothing until the first successful info response has set homePageEntity.
        if (!::homePageEntity.isInitialized) return
        // A new dialog is inflated on each tap; its close icon dismisses only that instance.
        var ruleDialog = Dialog(this@RaceDetailNewAct, R.style.CommonDialog)

        var dialogContent = LayoutInflater.from(this@RaceDetailNewAct).inflate(R.layout.dialog_race_rule, null)
        val raceRuleDialogContent = dialogContent.findViewById<TextView>(R.id.raceRuleDialogContent) as TextView
        raceRuleDialogContent.text = homePageEntity.info.rule
        val raceRuleDialogCancelImg = dialogContent.findViewById<ImageView>(R.id.raceRuleDialogCancelImg) as ImageView
        raceRuleDialogCancelImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                ruleDialog.dismiss()
                TrackUtils.trackViewOnClick(view)
            }
        })

        ruleDialog.setContentView(dialogContent)
        ruleDialog.show()
    }

    private fun showIntroDialog() {
        // Same pattern as showRuleDialog, but filled from info.intor with the intro layout.
        if (!::homePageEntity.isInitialized) return
        var introDialog = Dialog(this@RaceDetailNewAct, R.style.CommonDialog)
        var dialogContent = LayoutInflater.from(this@RaceDetailNewAct).inflate(R.layout.dialog_race_info, null)
        val raceIntroDialogContent = dialogContent.findViewById<TextView>(R.id.raceIntroDialogContent) as TextView
        raceIntroDialogContent.text = homePageEntity.info.intor
        val raceInfoDialogCancelImg = dialogContent.findViewById<ImageView>(R.id.raceInfoDialogCancelImg) as ImageView
        raceInfoDialogCancelImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                introDialog.dismiss()
                TrackUtils.trackViewOnClick(view)
            }
        })

        introDialog.setContentView(dialogContent)
        introDialog.show()
    }

    /**
     * The EmptyView overload reverses showLoadFailure and requests the data again.
     */
    override fun onClick(v: EmptyView?) {
        rvRace.visibility = View.VISIBLE
        raceTitle.visibility = View.VISIBLE
        raceStage.visibility = View.VISIBLE
        rlRaceInfo.visibility = View.VISIBLE
        viewEmpty.visibility = View.GONE
        loadRaceInfo()
    }

    private fun loadRaceInfo() {
        val keys = arrayOf("uid", "raceId", "stageId")
        // raceId and stageId stay empty strings when the intent carried neither extras nor a link.
        val values = arrayOf(EkwRaceApp.getInstance().uid, raceId, stageId)
        // Tag 134 routes the reply to the 134 branches of onReqSuccess and onReqFailure.
        reqPostParams("https://mapi.contest.example/race/info", keys, values, 134, this, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            131 -> {
                // On return from request 131, a dialog is shown if the audio recording permission
                // is still missing.
                if (!PermissionUtils.hasPermission(this, "android.permission.RECORD_AUDIO")) {
                    PermissionUtils.showPermissionDialog(this, "录音", false)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Spaces the horizontal stage cards and paints a strip, in the transparent resource color,
     * beside each card.
     */
    class SimpleDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val paint = Paint()
        private val dividerWidth: Int

        init {
            paint.color = context.resources.getColor(R.color.transparent) //分割线颜色
            dividerWidth = context.resources.getDimensionPixelSize(R.dimen.divider_width) //中间间隔宽度
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Each card gets dividerWidth on both sides, so adjacent cards are 2 × dividerWidth
            // apart.
            outRect.left = dividerWidth //设置左间隔
            outRect.right = dividerWidth //设置右间隔
        }

        /**
         * For each visible child, fills a rectangle dividerWidth wide starting at the child's
         * right edge and spanning the parent's height inside its padding.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val childCount = parent.childCount
            val top = parent.paddingTop
            val bottom = parent.height - parent.paddingBottom
            var child: View
            for (i in 0 until childCount) {
                child = parent.getChildAt(i)
                val left = child.right
                val right = left + dividerWidth
                c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
            }
        }
    }

}
