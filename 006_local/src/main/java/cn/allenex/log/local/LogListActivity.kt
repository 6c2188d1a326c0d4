/*
 * Lists the log files of the registered StorageLogPrinter in a Compose list, newest first, and
 * opens a tapped file as plain text in another app. onCreate looks up the printer and closes the
 * activity if there is none. Otherwise it reads the folder listing once in a LaunchedEffect and
 * keeps it in remembered state that drives the list. openTextFile shares the chosen file through a
 * content URI with a read grant.
 */
package cn.allenex.log.local

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import cn.allenex.log.api.logPrinter
import java.io.File
import kotlinx.io.files.Path

class LogListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the lookup gives null or any other type, the activity finishes before any content is
        // set.
        val printer = logPrinter.findLogPrinter(StorageLogPrinter::class.java)
        if (printer !is StorageLogPrinter) {
            finish()
            return
        }
        setContent {
            MaterialTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // 当前日志的目录地址
                    var logFolder: Path? by remember {
                        mutableStateOf(null)
                    }
                    // 日志目录下的所有日志文件
                    val logFileList = remember {
                        mutableStateListOf<File>()
                    }
                    // Whether the log files have been loaded yet
                    var loaded by remember {
                        mutableStateOf(false)
                    }
                    // The Unit key makes this run once when the content first enters composition,
                    // so the folder is read a single time.
                    LaunchedEffect(Unit) {
                        logFolder = printer.getCurrentLogFolder()
                        logFileList.clear()
                        // listFiles gives null when the folder is missing or not a directory,
                        // which becomes an empty list. Files modified at 100 and 200 come out as
                        // 200 then 100.
                        logFileList.addAll(
                            File(logFolder.toString()).listFiles()?.toList()
                                ?.sortedByDescending { it.lastModified() } ?: emptyList()
                        )
                        // This flag is set only after the list is filled, so the empty check below
                        // cannot close the activity before loading finishes.
                        loaded = true
                        Toast.makeText(
                            this@LogListActivity,
                            "本地存有 ${logFileList.size} 条日志", Toast.LENGTH_SHORT
                        ).show()
                    }

                    // An empty list before loading shows nothing. Once loading has found zero
                    // files, the activity finishes after the toast reports 0.
                    if (logFileList.isEmpty()) {
                        if (loaded) {
                            finish()
                        }
                    } else {
                        LogFileList(logFileList) {
                            openTextFile(it)
                        }
                    }
                }
            }
        }
    }


    private fun openTextFile(file: File) {
        if (file.exists()) {
            // 生成文件的 Uri
            try {
                // The authority must match the one the provider is registered under. getUriForFile
                // throws for files outside its configured paths, and the catch below handles that.
                val fileUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.log.file.provider", // FileProvider 的权限声明
                    file
                )

                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, "text/plain") // 设置文件类型为纯文本
                    // The read grant lets the receiving app open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // 授权读取权限
                }

                // A null result means no installed app handles viewing text/plain.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "没有应用可以打开此文件", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "打开文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // The file may have been deleted after the list was built.
            Toast.makeText(this, "${file} 文件不存在", Toast.LENGTH_SHORT).show()
        }
    }
}
