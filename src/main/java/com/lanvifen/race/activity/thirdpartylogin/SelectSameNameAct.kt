/*
 * Lists accounts that share the same name and logs in with the one the user taps. initNetwork
 * takes the Overname list from the serialized "sameName" extra and the password from "psw".
 * initProgressDialog then hands that list to SelectAdapter and sets up the back icon and title
 * bar, so the list must be read first. A tap reaches doLogin with the row position, which posts
 * the chosen username with the shared password under request code 151 and saves the password in a
 * LoginStuEntity. The reply returns through onReqSuccess, which passes code 151 to fastLogin with
 * "11", while failures go to NetErrorUtils.
 */
package com.lanvifen.race.activity.thirdpartylogin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvifen.autotrack.TrackUtils
import com.lanvifen.race.R
import com.lanvifen.race.base.BaseNoLoginAct
import com.lanvifen.race.entity.LoginStuEntity
import com.lanvifen.race.entity.Overname
import com.lanvifen.race.entity.StuLoginSameNameEntity
import com.lanvifen.race.http.NetErrorUtils
import com.lanvifen.race.utils.BinaryFile
import com.gyf.immersionbar.ImmersionBar

/**
 * pkg:com.lanvifen.race.activity.thirdpartylogin
 * description：选择同名用户
 */
class SelectSameNameAct : BaseNoLoginAct(), View.OnClickListener {

    /**
     * The intent's list replaces this field, and the adapter receives that same list instance, so
     * it must be assigned before initProgressDialog runs.
     */
    private var overnames = arrayListOf<Overname>()
    /**
     * One password is shared by every listed account; it is null when the extra is absent.
     */
    private var psw: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_same_name)
        initNetwork()
        initProgressDialog()
    }

    private fun initNetwork() {
        val intent = intent
        if (intent != null) {
            // The cast throws if "sameName" is missing or holds another type, because null cannot
            // be cast to the non-null StuLoginSameNameEntity.
            overnames = (intent.getSerializableExtra("sameName") as StuLoginSameNameEntity).overname
            psw = intent.getStringExtra("psw")
        }
    }

    private fun initProgressDialog() {
        val adapter = SelectAdapter(this, this.overnames)
        findViewById<RecyclerView>(R.id.rvSelect).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvSelect).adapter = adapter
        // The row click lambda reads listener at click time, so assigning it after the adapter is
        // attached still reaches doLogin.
        adapter.listener = object : SelectAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                doLogin(position)
            }
        }
        findViewById<ImageView>(R.id.title_iv_left).setOnClickListener(this)
        initToolbar()
    }

    private fun initToolbar() {
        setTitleText(true, "选择您的账号")
        setTitleIcon(true, R.drawable.back_selector)
        ImmersionBar.with(this)
            .titleBar(R.id.top_bar)
            .statusBarDarkFont(true, 0.5F)
            .statusBarColor(R.color.white)
            .navigationBarColor(R.color.white)
            .init()
    }

    /**
     * Only the back icon finishes the screen; every click that arrives here is reported to
     * TrackUtils.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.title_iv_left) {
            finish()
        }
        TrackUtils.trackViewOnClick(v)
    }

    override fun onReqSuccess(result: String?, where: Int) {
        super.onReqSuccess(result, where)
        // 151 is the request code that doLogin passes to reqPost.
        if (where == 151) {
            fastLogin(result, "11")
        }
    }

    override fun onReqFailure(errorCode: Int, result: String?, where: Int) {
        super.onReqFailure(errorCode, result, where)
        // The error is shown for any request code, not only 151.
        NetErrorUtils.showFailureResult(errorCode, mContext, result, true)
    }

    /**
     * 填充同名账号选项列表
     */
    class SelectAdapter(private val context: Context, private val items: ArrayList<Overname>) :
        RecyclerView.Adapter<SelectAdapter.ViewHolder>() {

        /**
         * Nullable: a row tap does nothing while no listener is set.
         */
        var listener: ItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_select_adapter, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.gradeView.text = items[position].classname
            holder.userNameView.text = items[position].username

            // Each bind sets a new listener that captures the bind-time position and replaces the
            // previous listener on a recycled holder.
            holder.mainLayout.setOnClickListener {
                listener?.onItemClick(position)
                TrackUtils.trackViewOnClick(it)
            }
        }

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The !! makes a view missing from layout_select_adapter fail when the holder is
             * created.
             */
            val gradeView = view.findViewById<TextView>(R.id.tvGrade)!!
            val userNameView = view.findViewById<TextView>(R.id.tvUserName)!!
            val mainLayout = view.findViewById<RelativeLayout>(R.id.rlSelectMain)!!
        }

        interface ItemClickListener {
            fun onItemClick(position: Int)
        }
    }

    fun doLogin(position: Int) {
        // position indexes the list the adapter shows; for example, tapping the second row sends
        // overnames[1].username together with psw.
        val username = overnames[position].username;
        this@SelectSameNameAct.reqPost(
            "https://api.service.example/user/fastlogin",
            arrayOf("username", "password"),
            arrayOf(username, psw),
            151,
            this@SelectSameNameAct,
            true
        )
        // The password is saved right after the request is queued, before any reply arrives and
        // whatever the outcome; only psw is set on the new LoginStuEntity, as an empty string when
        // psw is null.
        BinaryFile.saveObject(
            mContext,
            LoginStuEntity().apply {
                this.psw = this@SelectSameNameAct.psw ?: ""
            }
        )
    }
}
