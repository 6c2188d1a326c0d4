/*
 * Lists the entries of the storage printer's log folder and opens a tapped one in another app's
 * text viewer. initActivityData reads the folder only when AlleNexLogUtils.printer is a
 * StorageLogPrinter, and finishes the activity when it is not or the folder is empty.
 * initActivityView attaches the adapter to the list. Taps come back through itemClick to
 * openTextFile, which turns the file into a content URI and starts ACTION_VIEW.
 */
package cn.allenex.log.local

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.android.base.view.ToastUtil
import cn.allenex.base.BaseActivity
import cn.allenex.base.list.adapter.BaseRecyclerViewAdapter
import cn.allenex.base.list.adapter.IRecycleViewClickListener
import cn.allenex.log.api.AlleNexLogUtils
import java.io.File

class LogListActivity : BaseActivity(), IRecycleViewClickListener<File> {

    /**
     * Built lazily with this activity as its click listener, so both init methods share the same
     * instance whichever touches it first.
     */
    private val mLogListAdapter: LogListAdapter by lazy {
        LogListAdapter(clickListener = this)
    }

    override fun getActivityLayoutResId(): Int {
        return R.layout.log_list_activity
    }

    override fun initActivityData() {
        super.initActivityData()
        val printer = AlleNexLogUtils.printer
        (printer as? StorageLogPrinter)?.let { storagePrinter ->
            val logFileList = storagePrinter.getCurrentLogFolder().listFiles()?.toList()
                ?: emptyList()
            // The count toast also shows when it is zero, just before the activity finishes.
            ToastUtil.toastShort(this, "本地存有 ${logFileList.size} 条日志")
            if (logFileList.isEmpty()) {
                finish()
                return
            }
            mLogListAdapter.setData(logFileList)
        } ?: run {
            finish()
        }
    }

    private var rvLogFileList: RecyclerView? = null

    override fun initActivityView() {
        super.initActivityView()
        rvLogFileList = findViewById(R.id.rvLogFileList)
        rvLogFileList?.adapter = mLogListAdapter
        rvLogFileList?.layoutManager = LinearLayoutManager(this)
    }

    override fun itemClick(
        adapter: BaseRecyclerViewAdapter<File, *>,
        view: View?,
        position: Int,
        target: File
    ) {
        openTextFile(target)
    }

    private fun openTextFile(file: File) {
        if (file.exists()) {
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the file, and the catch below only prints it.
            try {
                // 1. 将文件转换为 content:// URI
                val fileUri: Uri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.log.file.provider",
                    file
                )

                // 2. 创建 Intent
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, "text/plain") // 设置为文本文件
                    // Lets the receiving app read the content URI without holding storage
                    // permission itself.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // 3. 检查是否有应用可以处理
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    ToastUtil.toastShort(this, "没有应用可以打开此文件")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // The file can be gone if it was deleted after the list was loaded.
            ToastUtil.toastShort(this, "$file 文件不存在")
        }
    }
}
