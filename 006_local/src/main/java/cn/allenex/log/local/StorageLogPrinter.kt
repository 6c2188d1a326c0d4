/*
 * Buffers log lines in memory and writes them to size-capped text files in a log folder, deleting
 * the oldest files once the folder's total size exceeds its cap. The logging methods format each
 * line and hand it to an unlimited channel without waiting. One coroutine, started in init, runs
 * writeLoop and is the channel's only reader, so the open sink, the file queue and the size
 * counters are touched by that coroutine alone. flush queues a marker behind earlier lines and
 * waits for the writer to reach it. close flushes, then cancels the scope and waits for the writer
 * to stop.
 */
package cn.allenex.log.local

import android.content.Context
import android.util.Log
import cn.allenex.log.api.ILogPrinter
import cn.allenex.log.api.LogLevelEnum
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime
import kotlinx.io.Sink
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * 轻量级日志写入组件，作为 [ILogPrinter] 的实现
 */
class StorageLogPrinter(
    /**
     * 用于获取日志目录
     */
    private val context: Context,
    /**
     * 日志目录路径的延迟读取方法
     */
    private val logFolderPath: suspend () -> Path = {
        val applicationContext = context.applicationContext
        val rootFile = applicationContext.getExternalFilesDir("log") ?: File(applicationContext.filesDir, "log")
        Path(rootFile.path)
    },
    /**
     * 单个日志文件的最大字节数
     * 超过此大小时会创建新的日志文件
     */
    private val maxSingleLogFileSize: Long = 10 * 1024 * 1024,
    /**
     * 所有日志文件的总大小上限
     * 超过时会删除最早的日志文件
     */
    private val maxTotalLogSize: Long = 100 * 1024 * 1024,
    /**
     * 用于自定义前缀，在log的tag前面
     */
    private val dataPrefix: (LogLevelEnum) -> String = { "" },
    /**
     * 用于自定义中缀，在log的tag和msg之间
     */
    private val dataInfix: (LogLevelEnum) -> String = { "" },
    /**
     * 用于自定义后缀，在log的msg后面
     */
    private val dataSuffix: (LogLevelEnum) -> String = { "" },
    //是否需要写入日志
    private val needWriteLog: (LogLevelEnum) -> Boolean = { true },
    private val batchLineLimit: Int = 200,
    private val batchFlushInterval: Duration = 1_000.milliseconds,
) : ILogPrinter {
    /**
     * 生命周期协程作用域
     * 在 [close] 时取消
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Unlimited capacity means trySend never fails for lack of room; it fails only once writeLoop
    // has closed the channel.
    private val logChannel = Channel<LogCommand>(capacity = Channel.UNLIMITED)
    private val fileSystem: FileSystem = SystemFileSystem
    // Without this launch nothing reads the channel, so lines would pile up and flush would wait
    // forever.
    init {
        scope.launch {
            writeLoop()
        }
    }

    /**
     * 获取当前日志目录路径
     */
    suspend fun getCurrentLogFolder(): Path = withContext(Dispatchers.IO) {
        // This calls the same lambda that writeLoop calls once at startup, so it matches the
        // folder being written only if the lambda returns the same path every time.
        logFolderPath()
    }

    /**
     * 刷新缓冲，并等待此前提交的日志写入完成
     */
    suspend fun flush() = withContext(Dispatchers.IO) {
        // writeLoop completes this deferred when it reaches the command; if the channel is already
        // closed, send throws instead.
        val completion = CompletableDeferred<Unit>()
        logChannel.send(LogCommand.Flush(completion))
        completion.await()
    }

    /**
     * 释放日志组件
     */
    suspend fun close() {
        // Flushing first makes sure every line queued before close reaches the file; cancelling on
        // its own would stop the loop with lines still waiting in the channel.
        flush()
        scope.cancel()
        // Waits for the write loop to end, which closes the channel: later lines and flushes fail.
        scope.coroutineContext.job.join()
    }

    // Each level method only picks its LogLevelEnum and forwards to println, which formats the
    // line and queues it on the caller's thread.
    override fun d(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.DEBUG, tag, msg, tr)
    }

    override fun i(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.INFO, tag, msg, tr)
    }

    override fun e(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.ERROR, tag, msg, tr)
    }

    override fun wtf(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.ASSERT, tag, msg, tr)
    }

    override fun w(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.WARN, tag, msg, tr)
    }

    override fun v(
        tag: String,
        msg: String,
        tr: Throwable?
    ) {
        println(LogLevelEnum.VERBOSE, tag, msg, tr)
    }

    override fun println(
        level: LogLevelEnum,
        tag: String,
        message: String,
        throwable: Throwable?,
    ) {
        sendToChannel(level,tag,message,throwable)
    }

    /**
     * 拼接日志内容并投递到写入管道
     */
    private fun sendToChannel(
        logLevel: LogLevelEnum,
        tag: String,
        msg: String,
        throwable: Throwable?,
    ) {
        // The filter runs before any formatting, so lines at rejected levels cost neither string
        // building nor channel traffic.
        if (!needWriteLog(logLevel)) return
        // With empty prefix, infix and suffix, tag "T" and msg "hi", the line is " T  hi "
        // followed by a newline; with a throwable, its message (the text "null" when absent) and
        // its stack trace follow, each ending in a newline.
        val message = buildString {
            append(dataPrefix(logLevel))
            append(" ")
            append(tag)
            append(" ")
            append(dataInfix(logLevel))
            append(" ")
            append(msg)
            append(" ")
            append(dataSuffix(logLevel))
            append(
                throwable?.let {
                    "\n" +
                            it.message.plus("\n") +
                            it.stackTraceToString().plus("\n")
                } ?: "\n"
            )
        }

        // On failure the line is dropped and only reported to logcat; the caller never sees an
        // error.
        logChannel.trySend(
            LogCommand.Line(message),
        ).onFailure {
            Log.e(TAG, "failed to send log ${it?.message}", it)
        }
    }


    // If a file with this timestamp name already exists, its current size is read so the counters
    // stay right when appending to it.
    private fun newFileEntry(folderPath: Path): FileEntry {
        val path = Path(folderPath, generateLogFileName())
        return FileEntry(path, fileSystem.metadataOrNull(path)?.size ?: 0L)
    }

    private suspend fun writeLoop() {
        var currentSink: Sink? = null
        try {
            // The folder is resolved once per instance, so later changes to what the lambda
            // returns do not move writing.
            val folderPath = logFolderPath()
            if (!fileSystem.exists(folderPath)) {
                fileSystem.createDirectories(folderPath)
            }
            val fileQueue = ArrayDeque<FileEntry>()
            var totalLogFileSize: Long = buildFileQueue(folderPath, fileQueue)
            // The newest file is reused while it is under the single-file limit; for example, a 4
            // MiB newest file under the 10 MiB default gets appended to, and otherwise a new file
            // is started and counted.
            var currentFileEntry: FileEntry = fileQueue.lastOrNull()
                ?.takeIf { it.size < maxSingleLogFileSize }
                ?: newFileEntry(folderPath).also {
                    fileQueue.addLast(it)
                    totalLogFileSize += it.size
                }

            currentSink = fileSystem.sink(currentFileEntry.path, append = true).buffered()
            // Lines written since the last flush are counted here but are not yet added to the
            // file entry or total sizes; flushBuffer moves them over.
            var buffered: Int = 0
            var bufferedNewSize: Long = 0L
            var lastFlushAt: Instant = Clock.System.now()
            val flushBuffer: () -> Unit = {
                if (bufferedNewSize > 0L) {
                    currentFileEntry.size = currentFileEntry.size + bufferedNewSize
                    totalLogFileSize = totalLogFileSize + bufferedNewSize
                    bufferedNewSize = 0L
                    buffered = 0

                }
                currentSink?.flush()
                lastFlushAt = Clock.System.now()
            }
            // With the 10 MiB default (10,485,760 bytes), a file at 10,485,700 bytes with nothing
            // buffered and a 100-byte line gives 10,485,800, so the buffer is flushed and a new
            // file opened before the write; a single line larger than the limit still goes, alone,
            // into the new file.
            val rotateIfNeeded: (Int) -> Unit = { newBytes ->
                if (currentFileEntry.size + bufferedNewSize + newBytes > maxSingleLogFileSize) {
                    flushBuffer()
                    currentSink?.close()
                    currentFileEntry = newFileEntry(folderPath)
                    currentSink = fileSystem.sink(currentFileEntry.path, append = true).buffered()
                    fileQueue.addLast(currentFileEntry)
                    totalLogFileSize = totalLogFileSize + currentFileEntry.size
                    // Trimming runs only after the new file is added, and it skips the file being
                    // written, so the active file is never deleted.
                    totalLogFileSize = trimTotalSize(fileQueue, currentFileEntry, totalLogFileSize)
                }
            }
            while (true) {
                try {
                    // With nothing buffered the loop waits without limit; once lines are pending
                    // it waits at most batchFlushInterval, so a partial batch reaches disk after
                    // the stream goes quiet.
                    val command = if (buffered == 0) {
                        logChannel.receive()
                    } else {
                        withTimeoutOrNull(batchFlushInterval) {
                            logChannel.receive()
                        }
                    }
                    // A null result means the wait timed out with lines pending, so they are
                    // flushed now.
                    if (command == null) {
                        flushBuffer()
                        continue
                    }
                    when (command) {
                        is LogCommand.Line -> {
                            rotateIfNeeded(command.bytes.size)
                            currentSink?.write(command.bytes)
                            buffered = buffered + 1
                            bufferedNewSize += command.bytes.size
                            val now = Clock.System.now()
                            // With the defaults, a flush happens after 200 lines or when a line
                            // arrives a second or more after the last flush, whichever comes
                            // first.
                            if (buffered >= batchLineLimit || now - lastFlushAt >= batchFlushInterval) {
                                flushBuffer()
                            }
                        }

                        is LogCommand.Flush -> {
                            // The channel is FIFO, so completing here means every line sent before
                            // this Flush has been written and flushed; a write error fails it.
                            command.completion.completeWith(runCatching { flushBuffer() })
                        }
                    }
                } catch (e: Exception) {
                    // 作用域取消后不再继续循环
                    if (e is CancellationException) throw e
                    // An error inside one command is logged and the loop goes on with the next
                    // command; only setup errors and cancellation end the loop.
                    Log.e(TAG, "writeLoop inner error ${e.message}", e)
                }
                }

        } catch (e: Exception) {
            // A setup failure ends writing for this instance. The CancellationException rethrown
            // on close also lands here, which closes the sink and the channel.
            Log.e(TAG, "writeLoop error ${e.message}", e)
            try {
                currentSink?.close()
            } catch (e: Exception) {
                Log.e(TAG, "failed to close currentSink: ${e.message}", e)
            }
            // Later sends fail; flushes still queued fail with this error.
            logChannel.close()
            // Line commands still queued at this point are discarded without being written.
            generateSequence { logChannel.tryReceive().getOrNull() }
                .forEach { (it as? LogCommand.Flush)?.completion?.completeExceptionally(e) }

        }
    }

    // Only regular files are queued, oldest first by last-modified time, and the returned value is
    // the sum of their sizes; a file whose metadata cannot be read counts as zero bytes.
    private fun buildFileQueue(folderPath: Path, fileQueue: ArrayDeque<FileEntry>): Long {
        var totalLogFileSize: Long = 0L
        fileSystem.list(folderPath)
            .filter { fileSystem.metadataOrNull(it)?.isRegularFile == true }
            .map { path ->
                Triple(
                    path,
                    fileSystem.metadataOrNull(path)?.size ?: 0L,
                    getFileSortKeyMillis(path),
                )
            }
            .sortedBy { it.third }
            .forEach { (path, size) ->
                fileQueue.addLast(FileEntry(path, size))
                totalLogFileSize += size
            }
        return totalLogFileSize
    }


    private fun trimTotalSize(
        fileQueue: ArrayDeque<FileEntry>,
        currentFileEntry: FileEntry,
        currentTotalSize: Long,
    ): Long {
        var totalLogFileSize: Long = currentTotalSize
        // Deletion starts at the front of the queue; for example, with a 100 MiB cap, 105 MiB
        // total and a 10 MiB oldest file, one deletion brings the total to 95 MiB and stops the
        // loop.
        if (totalLogFileSize <= maxTotalLogSize) return totalLogFileSize
        val iterator = fileQueue.iterator()
        while (iterator.hasNext() && totalLogFileSize > maxTotalLogSize) {
            val oldestFile = iterator.next()
            if (oldestFile.path == currentFileEntry.path) continue
            // If a delete fails, the file stays in the queue and its size stays counted, and the
            // loop moves on to the next file.
            try {
                fileSystem.delete(oldestFile.path)

                totalLogFileSize = totalLogFileSize - oldestFile.size
                iterator.remove()
            } catch (e: Exception) {
                Log.e(TAG, "failed to trim total size: ${e.message}", e)
            }
        }
        return totalLogFileSize
    }

    private fun getFileSortKeyMillis(path: Path): Long {
        // File.lastModified returns 0 for a missing or unreadable file, which sorts it as the
        // oldest.
        return File(path.toString()).lastModified()
    }

    // size changes only in writeLoop, when a flush folds buffered bytes into it.
    private data class FileEntry(
        val path: Path,
        var size: Long,
    )

    /**
     * 日志写入命令
     */
    private sealed interface LogCommand {
        /**
         * 写入日志
         */
        data class Line(
            /**
             * 日志文本
             */
            val content: String,
        ) : LogCommand {
            /**
             * Encoding happens once, on the writer coroutine, and the same bytes serve the
             * rotation check, the write and the size count.
             */
            val bytes: ByteArray by lazy {
                content.toByteArray(Charsets.UTF_8)
            }
        }

        /**
         * 刷新缓冲指令
         * 管道消费者收到后刷新缓冲并完成 completion
         */
        data class Flush(val completion: CompletableDeferred<Unit>) : LogCommand
    }


    companion object {
        private const val TAG = "StorageLogPrinter"
        /**
         * 生成日志文件名的方法
         * 按照时间戳生成
         */
        fun generateLogFileName(): String {
            // The name uses the device's default time zone. Two files started in the same
            // millisecond get the same name, and file order is taken from last-modified time, not
            // from the name.
            return Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault())
                .format(LocalDateTime.Format {
                    year(); monthNumber(); day()   // 包含年、月、日
                    char('_')                       // 分隔日期和时间
                    hour(); minute(); second()      // 包含时、分、秒
                    char('_')                       // 分隔时间和毫秒
                    secondFraction(3)
                }) + ".txt"
        }
    }
}
