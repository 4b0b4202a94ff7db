/*
 * Loads the current user's paged race list through the hosting MainActivity, flattens each race
 * into a title row followed by one row per stage, and hands the flat list to a recycler adapter.
 * Responses come back through onReqSuccess and onReqFailure, and the request code picks the
 * branch: 122 means a first page (initial load, refresh, or re-shown after AppConfig.needRefresh)
 * and 124 means an appended page. The page counter is shared by onLoadMore, onRefresh and
 * onHiddenChanged, and onReqFailure rolls it back. Initial loads fire only for the "identity_stu"
 * identity, which also gets a one-time account confirmation dialog.
 */
package com.lanvifen.race.activity.racehome

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.EkwRaceApp
import com.lanvifen.race.R
import com.lanvifen.race.activity.MainActivity
import com.lanvifen.race.adapter.RaceCenterNewAdapter
import com.lanvifen.race.base.BaseFragment
import com.lanvifen.race.base.NetWorkAct
import com.lanvifen.race.config.AppConfig
import com.lanvifen.race.datamanager.AppPrefs
import com.lanvifen.race.entity.RaceCenterListEntity
import com.lanvifen.race.entity.RaceCenterModifyEntity
import com.lanvifen.race.entity.UserInfoEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.http.okhttp.NetWorkUtil
import com.lanvifen.race.utils.CommonUtils
import com.lanvifen.race.utils.LogUtils2
import com.lanvifen.race.utils.ZhugeTracker
import com.lanvifen.utils.ToastUtil
import com.superrecycleview.superlibrary.recycleview.SuperRecyclerView

import kotlinx.android.synthetic.main.fragment_race_main.*

class RaceMainFragment : BaseFragment(), NetWorkAct.NetCallback,
    SuperRecyclerView.LoadingListener {

    private var fragTag: String? = null
    // One-based page number of the last page requested; onLoadMore raises it before asking for
    // that page.
    private var page = 1
    private lateinit var adapter: RaceCenterNewAdapter
    // Raw races from every page loaded so far, in arrival order; each appended page is added here
    // before the flat rows are rebuilt.
    private var listEntities: MutableList<RaceCenterListEntity>? = null
    // Flat rows built from listEntities; this is what the adapter shows and what click positions
    // index into.
    private var modifyEntities: List<RaceCenterModifyEntity>? = null
    private var callback: (() -> Unit)? = null
    // Read once when the fragment is constructed, so the identity checks in initData and
    // initListener use that value, not a later one.
    private var identity: String = EkwRaceApp.getInstance().identity

    fun registerCallback(l: () -> Unit) {
        this.callback = l
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_race_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.fragTag = it.getString("tag")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showAccountDialog()
    }

    override fun initData() {
        super.initData()
        (ic_race_main).visibility = View.VISIBLE
        hideTopBar()
        view_empty.setLoadListener {
            // The empty view's retry reloads the first page with request code 122, so a successful
            // retry replaces the list rather than appending.
            if("identity_stu" == identity) requestRaceList(
                "https://mapi.contest.example/race/index",
                arrayOf("page","isSelf"),arrayOf("1","1"),
                122, true)
        }
    }

    override fun initListener() {
        super.initListener()
        if("identity_stu" == identity) requestRaceList(
            "https://mapi.contest.example/race/index",
            arrayOf("page","isSelf"),arrayOf("1","1"),
            122, true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The flag is cleared before requesting, so showing the fragment again does not
            // refetch unless something sets it again.
            if (AppConfig.needRefresh) {
                AppConfig.needRefresh = false
                page = 1
                requestRaceList(
                    "https://mapi.contest.example/race/index",
                    arrayOf("uid","page", "isSelf"),
                    arrayOf(EkwRaceApp.getInstance().uid,"1", "1"),
                    122, true)
            }
        }
    }

    private fun requestRaceList(
        url: String,
        keys: Array<String>,
        values: Array<String>,
        tag: Int,
        isDelay: Boolean
    ) {
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException here.
        val mainActivity = mActivity as MainActivity
        mainActivity.reqPostParams(url, keys, values, tag, this, isDelay)
    }


    private fun showAccountDialog() {
        //判断当前账号是否已弹出信息提示
        val mAppPrefs = AppPrefs.getInstance()
        // The preference flag is checked first, so a user who has already seen the dialog never
        // reaches the identity check.
        if (mAppPrefs.isAccountInfoDialogConfirmed()) {
            return
        }
        if ("identity_stu" == EkwRaceApp.getInstance().identity) {
            //显示确认信息对话框
            val dialog = Dialog(mActivity, R.style.CommonDialog)
            val root: View =
                View.inflate(context, R.layout.dialog_confirm_account_info, null)
            root.findViewById<View>(R.id.tv_ok).setOnClickListener { v ->
                dialog.dismiss()
                TrackUtils.trackViewOnClick(v)
            }

            val userInfoManager = EkwRaceApp.getInstance().getUserInfoManager()
            val info: UserInfoEntity? = userInfoManager.userInfo
            if (info != null) {
                val bindInfo = info.bind_info
                if (bindInfo != null) {
                    (root.findViewById<View>(R.id.tv_school) as TextView).text = bindInfo.schoolName
                    val cls: TextView = root.findViewById<TextView>(R.id.tv_class)
                    // An empty or null class name shows a placeholder and is recoloured with
                    // custom_text_color_9; otherwise the bound class name is shown.
                    if (TextUtils.isEmpty(bindInfo.className)) {
                        cls.text = "(未选择班级)"
                        cls.setTextColor(resources.getColor(R.color.custom_text_color_9))
                    } else {
                        cls.text = bindInfo.className
                    }
                    (root.findViewById<View>(R.id.tv_ekw_id) as TextView).text = bindInfo.userName
                    (root.findViewById<View>(R.id.tv_username) as TextView).text = bindInfo.niceName
                }
            }
            
            dialog.setContentView(root)
            // With both cancel options off, tapping tv_ok is the only way to close the dialog.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
            // The flag is stored as soon as the dialog is shown, not when OK is tapped, so it
            // stays hidden next time even if the app is closed first.
            AppPrefs.getInstance().setAccountInfoDialogConfirmed(true)
        }
    }
    

    // Sets up the recycler: a vertical layout manager, this fragment as refresh and load-more
    // listener, and a new adapter that the click handler below also uses.
    private fun hideTopBar() {
        val manager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false)
        adapter = RaceCenterNewAdapter(mActivity)
        recycle_view.apply {
            layoutManager = manager
            setLoadingListener(this@RaceMainFragment)
            setRefreshProgressStyle(22)
            setLoadingMoreProgressStyle(22)
            setArrowImageView(R.mipmap.iconfont_downgrey)
            // Inside apply the bare name adapter means the recycler's own property, so the
            // fragment's adapter has to be named with a qualified this.
            adapter = this@RaceMainFragment.adapter
        }
        adapter.setOnItemClickListener { view, pos ->
            when (view.id) {
                R.id.layout_content -> {
                    ZhugeTracker.getInstance()
                        .track(mActivity, "【竞赛卡片】-竞赛中心_我的")
                    // position 0 is the list header, so entries are shifted by one
                    if (!modifyEntities.isNullOrEmpty() && pos >= 1) {
                        modifyEntities?.let {
                            // For example, a tap at position 3 opens modifyEntities[2], while
                            // clearNewTag still gets the unshifted adapter position 3.
                            openRaceDetail(it[pos - 1])
                            adapter.clearNewTag(pos)
                        }
                    }
                }
                R.id.layout_title -> {
                    LogUtils2.logDebug("RaceMainFragment", "user clicked title")
                }
            }
        }
    }

    // Opens the detail screen for one stage row and passes its race id and stage id; with no
    // network it shows a toast and starts nothing.
    private fun openRaceDetail(detail: RaceCenterModifyEntity) {
        if (mActivity == null) {
            return
        }
        //检查网络
        if (!NetWorkUtil.checkNetWork(mActivity.applicationContext)) {
            ToastUtil.getInstance()
                .showStringResWithGravity(mActivity.applicationContext, R.string.no_net_hint, true)
            return
        }
        val intent = Intent(mActivity, RaceDetailNewAct::class.java)
        intent.putExtra("id_race", detail.raceId)
        intent.putExtra("id_stage", detail.stageId)
        startActivity(intent)
    }

    override fun onReqSuccess(result: String?, what: Int) {
        // Responses can arrive after the fragment is detached; touching views or resources then
        // would fail, so they are dropped.
        if (mActivity == null || !isAdded) {
            return
        }
        when (what) {
            // first page (initial load or refresh)
            122 -> {
                try {
                    // If parsing returns null, the non-null assertion on the next line throws and
                    // control goes to the catch block, which shows the empty state when nothing
                    // has been listed.
                    listEntities = CommonUtils.parseRaceCenterList(result)
                    buildModifyEntities(listEntities!!)
                    if (!listEntities.isNullOrEmpty()) {
                        recycle_view.visibility = View.VISIBLE
                        view_empty.visibility = View.GONE
                        adapter.setDatas(modifyEntities)
                    } else {
                        showNoList()
                    }
                    // The refresh indicator is stopped on both the data and empty paths, and in
                    // the catch block too.
                    recycle_view.completeRefresh()
                    //缓存
                    val appPrefs = AppPrefs.getInstance()
                    // The raw response is cached only after it has been parsed and shown without
                    // an exception.
                    appPrefs.setRaceMineList(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (listEntities.isNullOrEmpty()) {
                        showNoList()
                    }
                    recycle_view.completeRefresh()
                }
            }
            // next page
            124 -> {
                try {
                    val entities = CommonUtils.parseRaceCenterList(result)
                    if (!entities.isNullOrEmpty()) {
                        // The new page is appended to the raw list, and the whole flat list is
                        // rebuilt and set again, not just the new rows.
                        listEntities!!.addAll(entities)
                        buildModifyEntities(listEntities!!)
                        adapter.setDatas(modifyEntities)
                    } else {
                        // An empty next page ends paging: the recycler is marked as having no more
                        // items, with the footer coloured white.
                        recycle_view.setNoMore(true, ContextCompat.getColor(mActivity, R.color.white))
                    }
                    recycle_view.completeLoadMore()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    //修改需要布局的对象list
    private fun showNoList() {
        recycle_view.visibility = View.GONE
        view_empty.visibility = View.VISIBLE
        view_empty.setEmptyStateRes(
            R.mipmap.ic_race_load_mine_no_list,
            R.string.race_center_mine_no_list,
            View.GONE
        )
    }

    // Each race becomes a title row holding title, periodName and grade, followed by one row per
    // stage holding that race's raceId and the stage's fields. For example, races with 2 stages
    // and 1 stage give 5 rows: title, stage, stage, title, stage.
    private fun buildModifyEntities(entities: List<RaceCenterListEntity>) {
        val list: MutableList<RaceCenterModifyEntity> = arrayListOf()
        for (i in entities.indices) {
            val modifyTitleEntity = RaceCenterModifyEntity()
            modifyTitleEntity.title = entities[i].title
            modifyTitleEntity.periodName = entities[i].periodName
            modifyTitleEntity.grade = entities[i].gradeName
            list.add(modifyTitleEntity)
            for (j in entities[i].content.indices) {
                val content = entities[i].content[j]
                val modifyContentEntity = RaceCenterModifyEntity()
                modifyContentEntity.raceId = entities[i].raceId
                modifyContentEntity.stageId = content.stageId
                modifyContentEntity.stageName = content.stageName
                modifyContentEntity.startTime = content.startTime
                modifyContentEntity.endTime = content.endTime
                modifyContentEntity.machine = content.isMachine
                modifyContentEntity.new = content.isNew
                modifyContentEntity.status = content.status
                list.add(modifyContentEntity)
            }
        }
        // The field is replaced with a new list, and the adapter gets it through setDatas in the
        // callers.
        modifyEntities = list
    }

    override fun onReqFailure(errorCode: Int, result: String?, what: Int) {
        if (mActivity == null || !isAdded) {
            return
        }
        // The error is reported to the user first, whatever the request code.
        NetErrorUtils.showFailureResult(errorCode, mActivity, result, true)
        when (what) {
            122 -> {
                try {
                    // A failed first-page request shows the failure state only when nothing is
                    // listed yet; otherwise the earlier rows stay visible. The message adds the
                    // trimmed response text under the load_failure string.
                    if (listEntities.isNullOrEmpty()) {
                        recycle_view.visibility = View.GONE
                        view_empty.visibility = View.VISIBLE
                        view_empty.setEmptyState(
                            R.mipmap.ic_race_load_failure,
                            "${resources.getString(R.string.load_failure)}\n${result?.trim()}",
                            View.VISIBLE
                        )
                    }
                    recycle_view.completeRefresh()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            124 -> {
                // This undoes the increment made in onLoadMore, so the next load-more asks for the
                // same page again. For example, if page 2 fails, page drops back to 1 and the next
                // attempt requests 2.
                page--
                try {
                    recycle_view.completeLoadMore();
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }
    override fun onLoadMore(v: SuperRecyclerView?) {
        // The counter is raised before the request, so a request for page 2 is sent while page
        // holds 2.
        page++
        requestRaceList(
            "https://mapi.contest.example/race/index",
            arrayOf("uid","page", "isSelf"),
            arrayOf(EkwRaceApp.getInstance().uid, page.toString(), "1"),
            124, true)
    }

    override fun onRefresh(v: SuperRecyclerView?) {
        // A pull-to-refresh resets paging and reuses the first-page code 122, so the success
        // branch replaces listEntities. Unlike the other calls, it passes false for isDelay.
        page = 1
        requestRaceList(
            "https://mapi.contest.example/race/index",
            arrayOf("uid","page", "isSelf"),
            arrayOf(EkwRaceApp.getInstance().uid, page.toString(), "1"),
            122, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * The tag is passed through the arguments bundle so it survives fragment re-creation. It
         * is read back in onCreate.
         */
        @JvmStatic
        fun getInstance(param1: String): RaceMainFragment {
            // Factory that puts param1 into the arguments bundle under "tag".
            val instance = RaceMainFragment()
            val args = Bundle()
            args.putString("tag", param1)
            instance.arguments = args
            return instance
        }
    }
}
